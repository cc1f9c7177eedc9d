/*
 * Operator that turns one search result into an iterator of results.
 */
package com.splunk.df.search.compute;

import java.util.Iterator;

public interface Exploder extends DistributedOperator
{
	public Iterator<SearchResult> explode(SearchResult sr);
}
