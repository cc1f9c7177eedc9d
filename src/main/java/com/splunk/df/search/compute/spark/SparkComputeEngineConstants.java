package com.splunk.df.search.compute.spark;

import com.splunk.df.search.compute.ComputeEngineConstants;

/**
 * An existing comment already covers this file.
 */
public interface SparkComputeEngineConstants extends ComputeEngineConstants {
    /**
     * Spark versions accepted by SparkComputeEngine.checkVersion; must match the deployed Spark
     * (the build uses 3.5.7).
     */
    String[] supportedVersions = {"3.5.7"};
}
