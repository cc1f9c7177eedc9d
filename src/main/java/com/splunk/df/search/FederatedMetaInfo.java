/*
 * Interface exposing a version string and an approximate event count.
 */
package com.splunk.df.search;

public interface FederatedMetaInfo {
	public String getVersion();

	public long getApproximateEventCount();
}
