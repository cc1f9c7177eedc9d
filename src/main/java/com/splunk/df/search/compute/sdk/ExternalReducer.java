package com.splunk.df.search.compute.sdk;

import com.splunk.df.search.compute.SearchResult;

import java.util.HashSet;

/**
 * Reduction runs as split, then reduce per record into a state, then merge of partial states.
 */
public interface ExternalReducer extends ExternalDistributedOperator {
	/**
	 * splits entry to states ands records
	 * 
	 * @param input
	 *            ExternalSearchResult
	 * @param params
	 *            Hash Map of parameters by name
	 * @return a pair of state (first) a record (second)
	 */
	Pair<ExternalSearchResult, ExternalSearchResult> split(ExternalSearchResult input, ExternalOperatorParams params);

	/**
	 * update a state with a record
	 * 
	 * @param state
	 *            the aggregated state
	 * @param record
	 *            the record to update state with
	 * @return updated state
	 */
	ExternalSearchResult reduce(ExternalSearchResult state, ExternalSearchResult record, ExternalOperatorParams params);

	/**
	 * merge two states into one
	 * 
	 * @param state1
	 * @param state2
	 * @param params
	 * @return merged state
	 */
	ExternalSearchResult merge(ExternalSearchResult state1, ExternalSearchResult state2, ExternalOperatorParams params);

	/**
	 * reducer changes the schema of records. This method specified LogicalField that the duplicate functions depend on.
	 * We allow reducer to decide what this field so it can pick a LogicalField that represent its distinct functionality
	 * 
	 * @param params
	 *            same ExternalOperatorParams as to split or reduce
	 * @return the field that reducer uses to decided on duplicates
	 */
	HashSet<SearchResult.FieldMeta> reduceByFields(ExternalOperatorParams params);
}
