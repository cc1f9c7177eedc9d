/*
 * Operator contract for combining results two at a time. Most methods take a left and right
 * SearchResult and return a split list, a processed pair, a reduced or finalized result, or
 * per-field metadata as Scala Tuple2 pairs. merge folds a metadata map into a result, and the
 * boolean methods expose flags for the caller.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.sdk.Pair;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import scala.Tuple2;

public interface Reducer extends DistributedOperator {
	List<Pair<SearchResult, SearchResult>> splits(SearchResult rhs);
	Pair<SearchResult, SearchResult> downProcess(SearchResult lhs, SearchResult rhs);
	boolean downReduce();
	SearchResult reduce(SearchResult lhs, SearchResult rhs);
	Iterator<Tuple2<SearchResult.FieldMeta, SearchResult>> gatherMetadataOnReducedData(SearchResult lhs, SearchResult rhs);
	SearchResult finalizeMetadata(SearchResult lhs, SearchResult rhs);
	SearchResult merge(SearchResult sr, SearchResult mapped, Map<SearchResult.FieldMeta, SearchObject> metamap);
	HashSet<SearchResult.FieldMeta> reduceByFields();
	boolean metadataRequired();
	boolean limitResultset();
	boolean postJoin();
}
