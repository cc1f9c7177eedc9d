/*
 * Operator contract mapping one result to one result, with a repartition flag.
 */
package com.splunk.df.search.compute;

public interface Mapper extends DistributedOperator {
	public SearchResult map(SearchResult sr);
	public boolean repartition();
}
