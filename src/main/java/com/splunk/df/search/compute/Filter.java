/*
 * Operator that gives a yes or no decision for each search result.
 */
package com.splunk.df.search.compute;

public interface Filter extends DistributedOperator
{
	public boolean accept(SearchResult s);
}
