// Replacement for the outside SDK class com.splunk.Args: a map of request arguments that encodes
// itself as a URL query or form body (stand-in written from the callers in src/main/java).
package com.splunk;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Args extends HashMap<String, Object> {

	public Args() {
	}

	public Args(String key, Object value) {
		put(key, value);
	}

	/** Encodes the arguments as {@code k1=v1&k2=v2}, keys and values URL-encoded in UTF-8. */
	public static String encode(Map<String, Object> args) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : args.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
