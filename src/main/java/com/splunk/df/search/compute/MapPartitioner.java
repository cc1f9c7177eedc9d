/*
 * Operator contract mapping a whole iterator of results at once, plus a repartition flag.
 */
package com.splunk.df.search.compute;

import java.util.Iterator;

public interface MapPartitioner extends DistributedOperator {
	public Iterator<SearchResult> mapPartitions(int searchContextHashCode, Iterator<SearchResult> searchResults);
	boolean repartition();
}
