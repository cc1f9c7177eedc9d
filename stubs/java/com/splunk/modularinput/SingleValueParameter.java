// Replacement for the outside SDK class com.splunk.modularinput.SingleValueParameter: a configuration
// parameter with one value (stand-in written from the callers in src/main/java).
package com.splunk.modularinput;

public class SingleValueParameter extends Parameter {
	private final String value;

	SingleValueParameter(String value) {
		this.value = value;
	}

	/** The value as an int; a non-numeric value throws NumberFormatException. */
	public int getInt() {
		return Integer.parseInt(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
