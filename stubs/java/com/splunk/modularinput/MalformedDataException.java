// Replacement for the outside SDK class com.splunk.modularinput.MalformedDataException: an event
// that cannot be written (stand-in written from the callers in src/main/java).
package com.splunk.modularinput;

public class MalformedDataException extends Exception {

	public MalformedDataException(String message) {
		super(message);
	}
}
