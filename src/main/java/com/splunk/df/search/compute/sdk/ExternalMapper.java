/*
 * Operator that turns one record into one record, given its params.
 */
package com.splunk.df.search.compute.sdk;

public interface ExternalMapper extends ExternalDistributedOperator {
	ExternalSearchResult map(ExternalSearchResult input, ExternalOperatorParams params);
}
