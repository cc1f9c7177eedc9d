/*
 * Contract for aggregators: getSeed supplies the starting AggregateValue, one aggregate overload
 * folds a raw value into it, the other merges two AggregateValues, and finalize turns the result
 * into an Object.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.transformers.aggregatevalues.AggregateValue;

/*
 * This is an interface which is to be implemented by various aggregators.
 */
public interface Aggregator extends ComputeEngineConstants {
    AggregateValue aggregate(AggregateValue aggregatedValue, Object currVal);

    AggregateValue aggregate(AggregateValue first, AggregateValue second);

    AggregateValue getSeed();

    Object finalize(AggregateValue agg);

    void addToComputeContext(SearchResult.FieldMeta field, SearchObject currVal);
}
