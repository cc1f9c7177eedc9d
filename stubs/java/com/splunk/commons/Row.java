// Replacement for the AST library's Row (written from the callers in src/main/java): one event as a field -> value map.
package com.splunk.commons;

import java.util.HashMap;
import java.util.Map;

public class Row extends HashMap<String, Object> {
	public Row() {}
	public Row(Map<String, Object> values) { super(values); }
}
