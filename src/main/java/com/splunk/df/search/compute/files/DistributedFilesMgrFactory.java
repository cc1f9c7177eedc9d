/*
 * Holds one Spark-backed files manager created at class load; every getManager call returns that
 * same instance.
 */
package com.splunk.df.search.compute.files;

import com.splunk.df.search.compute.files.spark.SparkDistributedFilesManager;

public class DistributedFilesMgrFactory {
	private static DistributedFilesManager distfm = new SparkDistributedFilesManager();
	
	public static DistributedFilesManager getManager() {
		return distfm;
	}
}
