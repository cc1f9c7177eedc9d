package com.splunk.df.search.compute.transformers;

/**
 * Produces the input dataset as output.
 */
public class RestTransformer extends PassThroughTransformer {
    /**
     * Passes its source output through unchanged.
     */
    @Override
    public String name() {
        return "RestTransformer";
    }
}
