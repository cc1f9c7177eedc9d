package com.splunk.df.search;

import java.io.Serializable;

/**
 * Provides an estimated event count.
 * NOTE: Should be immutable as it is used by the compute execution engine. 
 * 
 *
 */
public interface EstimateCounter extends Serializable {

	/**
	 * Returns an estimate count based on the connectionId.
	 * @param connectionId the connectionId to connect to a Splunk instance
	 * @return the estimated count
	 */
	long getEstimatedCount(String connectionId) throws Exception;

}
