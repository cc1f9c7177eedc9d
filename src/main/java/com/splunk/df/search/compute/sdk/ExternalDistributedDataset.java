/*
 * Chainable dataset contract: map, reduce and explode each take an operator name and its params
 * and return a dataset.
 */
package com.splunk.df.search.compute.sdk;

public interface ExternalDistributedDataset {
	public ExternalDistributedDataset map(String mapperName, ExternalOperatorParams params);

	public ExternalDistributedDataset reduce(String reducerName, ExternalOperatorParams params);

	public ExternalDistributedDataset explode(String exploderName, ExternalOperatorParams params);
}
