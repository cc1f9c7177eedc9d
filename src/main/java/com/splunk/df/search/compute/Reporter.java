/*
 * Operator contract that receives one aggregated result along with an int sid.
 */
package com.splunk.df.search.compute;

public interface Reporter extends DistributedOperator {
	public void report(int sid, SearchResult aggregatedSr);
}
