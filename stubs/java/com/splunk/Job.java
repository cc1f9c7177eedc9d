// Replacement for the outside SDK class com.splunk.Job: a search job on the server, its state,
// counters and result pages (stand-in written from the callers in src/main/java).
package com.splunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.json.JSONObject;

public class Job {
	/** Callers poll every 10-500 ms; the status is re-read at most this often. */
	private static final long STATUS_MAX_AGE_MS = 100;

	private final Service service;
	private final String sid;
	private JSONObject status;
	private long statusReadAt;

	Job(Service service, String sid) {
		this.service = service;
		this.sid = sid;
	}

	public String getSid() {
		return sid;
	}

	/** The job's status content (GET search/jobs/&lt;sid&gt;), re-read when older than 100 ms. */
	private synchronized JSONObject status() {
		long now = System.currentTimeMillis();
		if (status == null || now - statusReadAt > STATUS_MAX_AGE_MS) {
			try {
				status = service.json("GET", "search/jobs/" + sid, new Args()).getJSONArray("entry").getJSONObject(0)
						.getJSONObject("content");
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read the status of job " + sid, e);
			}
			statusReadAt = now;
		}
		return status;
	}

	/** True once the server knows the job and it is past QUEUED and PARSING. */
	public boolean isReady() {
		try {
			String state = status().getString("dispatchState");
			return !state.equals("QUEUED") && !state.equals("PARSING");
		} catch (UncheckedIOException e) {
			return false;
		}
	}

	public boolean isDone() {
		return status().getBoolean("isDone");
	}

	public boolean isFailed() {
		return status().getBoolean("isFailed");
	}

	public int getScanCount() {
		return status().getInt("scanCount");
	}

	public int getEventCount() {
		return status().getInt("eventCount");
	}

	public int getResultCount() {
		return status().getInt("resultCount");
	}

	public float getRunDuration() {
		return (float) status().getDouble("runDuration");
	}

	/** All results so far, as XML for ResultsReaderXml. */
	public InputStream getResults() throws IOException {
		return getResults(new CollectionArgs());
	}

	/** One page of results (count/offset), as XML for ResultsReaderXml. */
	public InputStream getResults(CollectionArgs args) throws IOException {
		String query = args.isEmpty() ? "" : "&" + Args.encode(args);
		return service.send("search/jobs/" + sid + "/results?output_mode=xml" + query, new RequestMessage("GET"))
				.getContent();
	}

	public void cancel() {
		try {
			service.json("POST", "search/jobs/" + sid + "/control", new Args("action", "cancel"));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot cancel job " + sid, e);
		}
	}
}
