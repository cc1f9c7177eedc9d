// Replacement for the outside SDK class com.splunk.logging.HttpEventCollectorSender: batches JSON
// events and posts them to an HTTP event collector URL (stand-in written from the callers in
// src/main/java).
package com.splunk.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Events are kept until {@link #flush()} or until a batch is full (maxBatchCount events or
 * maxBatchBytes bytes), then posted synchronously in one request: the event JSON objects one per
 * line, header {@code Authorization: Splunk <token>}. The only caller flushes right after sending,
 * so there is no timer: the channel, type, delay and send-mode arguments are accepted and unused.
 * A failed post is logged and its events dropped, so instrumentation never fails the caller.
 */
public class HttpEventCollectorSender {
	private static final Logger logger = Logger.getLogger(HttpEventCollectorSender.class);

	private final String url;
	private final String token;
	private final long maxBatchCount;
	private final long maxBatchBytes;
	private final Map<String, String> metadata;
	private final List<String> pending = new ArrayList<>();
	private long pendingBytes;

	public HttpEventCollectorSender(String url, String token, String channel, String type, long delayMs,
			long maxBatchCount, long maxBatchBytes, String sendMode, Map<String, String> metadata) {
		this.url = url;
		this.token = token;
		this.maxBatchCount = maxBatchCount;
		this.maxBatchBytes = maxBatchBytes;
		this.metadata = metadata;
	}

	/**
	 * Queues {@code {"time":<s>,<metadata...>,"event":{"message":..,<other non-empty args>},"fields":{..}}}.
	 */
	public synchronized void send(String severity, String message, String loggerName, String threadName,
			Map<String, String> fields, String exceptionMessage, String marker) {
		JSONObject event = new JSONObject().put("message", message);
		putIfNotEmpty(event, "severity", severity);
		putIfNotEmpty(event, "logger", loggerName);
		putIfNotEmpty(event, "thread", threadName);
		putIfNotEmpty(event, "exception", exceptionMessage);
		putIfNotEmpty(event, "marker", marker);
		JSONObject json = new JSONObject(metadata).put("time", BigDecimal.valueOf(System.currentTimeMillis(), 3))
				.put("event", event).put("fields", new JSONObject(fields));
		String line = json.toString();
		pending.add(line);
		pendingBytes += line.length();
		if (pending.size() >= maxBatchCount || pendingBytes >= maxBatchBytes)
			flush();
	}

	private static void putIfNotEmpty(JSONObject json, String key, String value) {
		if (value != null && !value.isEmpty())
			json.put(key, value);
	}

	/** Posts the queued events now. */
	public synchronized void flush() {
		if (pending.isEmpty())
			return;
		String body = String.join("\n", pending);
		pending.clear();
		pendingBytes = 0;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Authorization", "Splunk " + token);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			if (status / 100 != 2)
				logger.warn("HTTP event collector " + url + " replied " + status);
			conn.disconnect();
		} catch (IOException e) {
			logger.warn("Cannot post events to HTTP event collector " + url, e);
		}
	}
}
