/*
 * Flattens a JSON configuration string into the compute context, turning each nested leaf into one
 * key built from its object path joined by "/" under a "splunkConf/" root.
 */
package com.splunk.df.search.compute;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SplunkConfSetter {
	static final Logger logger = Logger.getLogger(SplunkConfSetter.class);
	static final String SEPARATOR = "/";
	
	public static void setConfig(String splunkConf, ComputeEngineContext ctx) {
		try {
			JSONObject jsonObject = new JSONObject(splunkConf);
			// For {"a":{"b":1},"c":"x"} this adds "splunkConf/a/b" with 1 and "splunkConf/c" with
			// "x".
			SplunkConfSetter.recursiveSetConfig(ctx, "splunkConf" + SEPARATOR, jsonObject);
		} catch (NumberFormatException | NullPointerException e) {
			logger.warn("Unable to parse splunk configuration: " + splunkConf);
		}

	}

	@SuppressWarnings("rawtypes")
	private static void recursiveSetConfig(ComputeEngineContext ctx, String prefix, JSONObject jsonObject ) {
		for (Iterator it = jsonObject.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			Object value = jsonObject.get(key);
			if (value instanceof JSONObject) {
				recursiveSetConfig(ctx, prefix + key + SEPARATOR, (JSONObject) value);
			} else {
				ctx.addContext(prefix + key, value);
			}
		}
	}

}
