/*
 * Turns the Splunk configuration JSON held in a compute engine context under the key splunkConf
 * into a map with a single entry, the stats list size limit.
 */
package com.splunk.df.search.compute;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/** Reads the stats list_maxsize limit from the Splunk configuration in the compute engine context. **/
public class SplunkConfExtractor implements ComputeEngineConstants{
    
    final static Logger logger = Logger.getLogger(SplunkConfExtractor.class);
    
    public static HashMap<SearchResult.FieldMeta, Object> extract(ComputeEngineContext ctx) {
        HashMap<SearchResult.FieldMeta, Object> executorContext = new HashMap<>();
        Integer listSize;
        
        try {
            Object x = ctx.get("splunkConf");
            JSONObject jsonObject = new JSONObject((String) x);
            // The limit is read as a string under limits, then stats, then the LIST_MAX_SIZE field
            // name; for example "250" parses to 250.
            String value = jsonObject.getJSONObject("limits").getJSONObject("stats").getString(LIST_MAX_SIZE.fieldName());
            listSize =  Integer.parseInt(value);
        }  catch (NumberFormatException|NullPointerException e) {
            logger.warn("List_maxsize configuration from splunk has NOT been parsed successfully, using default list_maxsize=100");
            // A non-numeric value or a NullPointerException while reading falls back to
            // DEFAULT_LIST_SIZE, so the limit entry is still written.
            listSize = DEFAULT_LIST_SIZE;
        }
        executorContext.put(LIST_MAX_SIZE, listSize);
    
        return executorContext;
    }

}
