/*
 * Sizing advice for execution: partition counts per operation derived from record and host counts,
 * plus a per-host partition size cap and a record limit.
 */
package com.splunk.df.search.compute;

public interface ExecutionHints
{
	public int reducePartitionCount(long records, int currHosts);
	
	public int sortPartitionCount(long records, int currHosts);
	
	public int lightJoinPartitionCount(long records, int currHosts);
	
	public int joinPartitionCount(long records, int currHosts);
	
	public int defaultPartitionCount(long records, int currHosts);
	
	public int maxPartitionSize(int currHosts);
	
	public long maxRecords();
}
