package com.splunk.df.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class overrides the standard toString() method in JSONObject to allow
 * for masking data (with the string "********") for selected fields. This can be
 * used to mask secrets in dumps to logs,etc.
 *
 */
public class JsonObject extends JSONObject {

    /**
     * Names are matched exactly against keys at any depth; "password" is always included even if
     * the caller omits it.
     */
    private List<String> fieldsToMask;

    /**
     * Copies only the listed names from obj; fieldsToMask must be non-null or Arrays.asList
     * throws.
     */
    public JsonObject(JSONObject obj, String[] names,String [] fieldsToMask) {
        super(obj, names);
        this.fieldsToMask = new ArrayList<>(Arrays.asList(fieldsToMask));
        if(!this.fieldsToMask.contains("password"))
            this.fieldsToMask.add("password");
    }

    // Convert existing JSONObject to one that safely removes secrets from toString()
    public static JsonObject fromJSONObject(JSONObject obj,String [] fieldsToMask) {
        // Any failure, including a null obj, yields null rather than an exception, so callers must
        // check the result.
        try{
            Iterator<String> keysIter = obj.keys();
            List<String> keys = new ArrayList();
            while (keysIter.hasNext()) {keys.add(keysIter.next());}
            return new JsonObject(obj, keys.toArray(new String[keys.size()]),fieldsToMask);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Masking by setting value to '********'
     */
    private JSONObject mask(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        // Masking rewrites obj in place, so it must only ever be handed a copy, never this object.
        Iterator iterator = obj.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // Nested objects are searched recursively, so a key holding an object is never itself
            // replaced even if it is listed.
            if (obj.optJSONObject(key) != null) {
                mask(obj.getJSONObject(key));
            } else if (obj.optJSONArray(key) != null) {
                JSONArray jArray = obj.getJSONArray(key);
                for (int i = 0; i < jArray.length(); i++) {
                    // Plain values in an array are skipped. A nested array still makes
                    // getJSONObject throw, which toString turns into an empty string, so objects
                    // inside it are never logged unmasked.
                    mask(jArray.optJSONArray(i) != null ? jArray.getJSONObject(i) : jArray.optJSONObject(i));
                }
            } else {
                if (fieldsToMask.contains(key))
                    obj.put(key, "********");
            }
        }
        return obj;
    }

    /**
     * obfuscate the fields to mask in a copy of this json object
     */
    @Override
    public String toString() {
        try {
            // Round-tripping through text gives a deep copy, so masking never alters the values
            // this object holds.
            JSONObject clone = new JSONObject(super.toString());
            JSONObject masked = this.mask(clone);
            return masked.toString();
        } catch (Exception ex) {
            // Any failure returns "" so that unmasked data can never reach a log through this
            // path.
            return "";
        }
    }
}
