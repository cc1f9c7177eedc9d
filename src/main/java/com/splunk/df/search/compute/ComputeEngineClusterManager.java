/*
 * Single entry point that yields a snapshot of cluster capacity information.
 */
package com.splunk.df.search.compute;

public interface ComputeEngineClusterManager
{
	public ComputeEngineClusterInfo getClusterInfo();
}
