/*
 * Contract that merges two SearchResult inputs into a single SearchResult.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.SearchResult;

public interface SplunkReducer {
    SearchResult reduce(SearchResult lhs, SearchResult rhs);
}
