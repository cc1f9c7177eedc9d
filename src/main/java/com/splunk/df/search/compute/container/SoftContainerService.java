/*
 * Supplies external transformers described by command metadata, for either the worker or the
 * master side, and shuts down the container that holds them.
 */
package com.splunk.df.search.compute.container;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.sdk.ExternalTransformer;
import com.splunk.df.search.compute.transformers.ExternalCommandMetadataRegistry;

public interface SoftContainerService extends ComputeEngineConstants {
	public ExternalTransformer getTransformer(ExternalCommandMetadataRegistry.ExternalCommandMetadata md, boolean worker);
	
	public void stopService();
}
