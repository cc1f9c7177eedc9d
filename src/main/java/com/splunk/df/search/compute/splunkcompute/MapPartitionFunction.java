/*
 * Contract for mapping one partition's SplunkRecords, given with the partition's index, to new
 * records, plus a description string.
 */
package com.splunk.df.search.compute.splunkcompute;

import java.util.Iterator;

public interface MapPartitionFunction {
	public Iterator<SplunkRecord> call(int partitionIndex, Iterator<SplunkRecord> records);
	public String desc();
}
