/*
 * Read-only view of a compute cluster's capacity and use: cores, memory in megabytes, per-worker
 * minimums, worker count and hosts, and the master URL.
 */
package com.splunk.df.search.compute;

import java.util.ArrayList;

public interface ComputeEngineClusterInfo
{
	public int totalCores();
	
	public int totalMemoryMbs();
	
	public int usedMemoryMbs();
	
	public String masterUrl();
	
	public int coresUsed();
	
	public int minWorkerMemMbs();
	
	public int minWorkerCores();
	
	public int numWorkers(); 
	
	public ArrayList<String> workerHosts();
}
