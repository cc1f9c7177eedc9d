// Replacement for the outside SDK class com.splunk.Event: one search result, field name to value,
// keeping all values of multi-valued fields (stand-in written from the callers in src/main/java).
package com.splunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Event extends HashMap<String, String> {
	private final Map<String, String[]> values = new HashMap<>();

	/** Sets a field: {@code get} gives its first value, {@code getArray} all of them. */
	void putValues(String key, List<String> fieldValues) {
		put(key, fieldValues.get(0));
		values.put(key, fieldValues.toArray(new String[0]));
	}

	/** All values of the field (one element for a single-valued field), or null when absent. */
	public String[] getArray(String key) {
		return values.get(key);
	}
}
