// Replacement for the outside SDK class com.splunk.JobCollection: creates search jobs on the server
// (stand-in written from the callers in src/main/java).
package com.splunk;

import java.io.IOException;
import java.io.UncheckedIOException;

public class JobCollection {
	private final Service service;

	JobCollection(Service service) {
		this.service = service;
	}

	/** POST search/jobs with search=&lt;search&gt; and the job arguments; the reply names the sid. */
	public Job create(String search, JobArgs args) {
		Args form = new Args("search", search);
		form.putAll(args);
		try {
			return new Job(service, service.json("POST", "search/jobs", form).getString("sid"));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create search job for: " + search, e);
		}
	}
}
