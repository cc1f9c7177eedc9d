/*
 * Process-wide singleton, created in the static initializer, that hands out Spark-backed cluster
 * managers for a given master web URL and connect timeout.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.compute.spark.SparkClusterManager;

public class ComputeEngineClusterManagerFactory
{
	private static ComputeEngineClusterManagerFactory singleton;
	
	static
	{
		singleton = new ComputeEngineClusterManagerFactory();
	}
	
	public static ComputeEngineClusterManagerFactory getInstance()
	{
		return singleton;
	}
	
	/**
	 * Builds a new manager on each call; no instance is cached or reused.
	 */
	public ComputeEngineClusterManager getClusterManager(String masterWebUrl, int sparkMasterConnectTimeout)
	{
		return new SparkClusterManager(masterWebUrl, sparkMasterConnectTimeout);
	}
	
	/** returns the number of active data fabric apps reported by the spark master */
	public int getActiveDataFabricApps(String masterWebUrl, int sparkMasterConnectTimeout)
	{
		// A static lookup, so no manager instance is needed for this count.
		return SparkClusterManager.activeDFSApps(masterWebUrl, sparkMasterConnectTimeout);
	}
}
