/*
 * Operator that turns one record into an iterable of records.
 */
package com.splunk.df.search.compute.sdk;

public interface ExternalExploder extends ExternalDistributedOperator {
	Iterable<ExternalSearchResult> explode(ExternalSearchResult input, ExternalOperatorParams params);
}
