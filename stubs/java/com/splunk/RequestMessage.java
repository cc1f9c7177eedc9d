// Replacement for the outside SDK class com.splunk.RequestMessage: method, headers and body of a
// raw request passed to Service.send (stand-in written from the callers in src/main/java).
package com.splunk;

import java.util.HashMap;
import java.util.Map;

public class RequestMessage {
	private final String method;
	private final Map<String, String> header = new HashMap<>();
	private String content;

	public RequestMessage(String method) {
		this.method = method;
	}

	String getMethod() {
		return method;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
