// Replacement for the outside SDK class com.splunk.JobArgs: the form arguments of a job-creation
// request (stand-in written from the callers in src/main/java).
package com.splunk;

public class JobArgs extends Args {

	public enum ExecutionMode {
		/**
		 * Unlike the SDK, there is no BLOCKING or ONESHOT mode here.
		 */
		NORMAL
	}

	/** The sid the new job must get. */
	public void setId(String id) {
		put("id", id);
	}

	public void setExecutionMode(ExecutionMode mode) {
		put("exec_mode", mode.name().toLowerCase());
	}

	public void setMaximumCount(int maximumCount) {
		put("max_count", maximumCount);
	}

	public void setEarliestTime(String earliestTime) {
		put("earliest_time", earliestTime);
	}

	public void setLatestTime(String latestTime) {
		put("latest_time", latestTime);
	}

	public void setAutoCancel(int seconds) {
		put("auto_cancel", seconds);
	}
}
