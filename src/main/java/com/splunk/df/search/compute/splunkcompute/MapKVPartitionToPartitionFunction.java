/*
 * Contract for turning one partition's key/value SearchResult pairs, given with the partition's
 * index, into plain SearchResults.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.sdk.Pair;

import java.util.Iterator;

public interface MapKVPartitionToPartitionFunction {
	public Iterator<SearchResult> call(int partitionIndex, Iterator<Pair<SearchResult, SearchResult>> records);
}
