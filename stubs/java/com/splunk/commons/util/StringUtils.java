// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: string helpers for query text.
package com.splunk.commons.util;

import java.util.List;

public class StringUtils {
	private StringUtils() {}

	/** Whether a field name must be quoted in query text: anything but ASCII letters, digits and _ . * (or empty). */
	public static boolean isQuoteNeeded(String name) { return !name.matches("[A-Za-z0-9_.*]+"); }

	public static String join(String separator, List<String> parts) { return String.join(separator, parts); }
}
