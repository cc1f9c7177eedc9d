// Replacement for the outside SDK class com.splunk.Entity: the settings of one REST entry, values as
// strings (stand-in written from the callers in src/main/java).
package com.splunk;

import java.util.HashMap;

import org.json.JSONObject;

public class Entity extends HashMap<String, String> {

	Entity(JSONObject content) {
		for (String key : content.keySet())
			put(key, String.valueOf(content.get(key)));
	}
}
