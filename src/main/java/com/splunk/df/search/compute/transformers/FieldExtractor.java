package com.splunk.df.search.compute.transformers;

import com.splunk.df.ast.AggregateNode;
import com.splunk.df.search.compute.SearchResult;

public interface FieldExtractor {
    /**
     * Tells a field extractor how the records reaching a MapPartitioner were prepared, so it can
     * choose how to read field values.
     */
    public enum ExtractionHint {
        PRECOMPUTED_PRE_STAGED, // For a given MapPartitioner the input SearchResults have been pre-staged for it (ChunkedStringProcessor)
        PRECOMPUTED_NO_PRE_STAGING, // For a given MapPartitioner the input SearchResults are expected to be precomputed
        NOT_PRECOMPUTED, // For a given MapPartitioner the input SearchResults are not computed
        UNKNOWN, // For a given MapPartitioner the mode cannot be figured out
    }
    
    Object extract(SearchResult sr, AggregateNode agNode, SearchResult.FieldMeta fn, ExtractionHint hint);
}
