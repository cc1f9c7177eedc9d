// Replacement for the outside SDK class com.splunk.modularinput.Event: an event a modular input
// writes through EventWriter (stand-in written from the callers in src/main/java).
package com.splunk.modularinput;

public class Event {
	private String data;

	public void setData(String data) {
		this.data = data;
	}

	String getData() {
		return data;
	}
}
