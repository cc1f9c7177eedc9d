/*
 * Holds two public flags telling whether a search has finished and whether it failed; the
 * no-argument constructor clears both.
 */
package com.splunk.df.search;

public class SplunkSearchStatus {
	
	public boolean finished;
	public boolean failed;

	public SplunkSearchStatus() {
		this.finished = false;
		this.failed = false;
	}
	public SplunkSearchStatus(boolean finished, boolean failed) {
		this.finished = finished;
		this.failed  = failed;
	}
	public boolean isFinished() {
		return finished;
	}

	public boolean hasFailed() {
		return failed;
	}
}
