package com.splunk.df.util;

/**
 * Injectable access to environment variables, so callers can be given another source.
 */
public class Environment {
	/**
	 * Returns the variable's value, or null when it is not set.
	 */
	public String getenv(String name) {
		// The class is not final, so a subclass can override getenv to supply other values.
		return System.getenv(name);
	}
}
