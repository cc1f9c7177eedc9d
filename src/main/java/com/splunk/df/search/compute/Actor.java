package com.splunk.df.search.compute;

/**
 * Implemented by operators that run per record purely for side effects; act returns nothing.
 */
public interface Actor extends DistributedOperator
{
	/** act on the record
	 * @param sr the record
	 */
	public void act(SearchResult sr);
}
