/*
 * Tuning values for the compute engine: a per-partition sort sample count with a variable name,
 * the retry pause in milliseconds, and a default dataset name.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.ComputeEngineConstants;

public interface SplunkComputeConstants extends ComputeEngineConstants {
    long DEFAULT_SORT_SAMPLE_PER_PARTITION = 10;
    String SORT_SAMPLE_PER_PARTITION = "DFS_SORT_SAMPLE_PER_PARTITION";

    /**
     * pause interval between successive attempts
     */
    long DEFAULT_WAIT = 10;

    String DEFAULT_SPLUNK_DATASET_NAME = "SplunkComputeDataset";
}
