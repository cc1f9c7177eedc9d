// Replacement for the outside SDK class com.splunk.ResponseMessage: the body of a successful reply
// to Service.send (stand-in written from the callers in src/main/java).
package com.splunk;

import java.io.InputStream;

public class ResponseMessage {
	private final InputStream content;

	ResponseMessage(InputStream content) {
		this.content = content;
	}

	public InputStream getContent() {
		return content;
	}
}
