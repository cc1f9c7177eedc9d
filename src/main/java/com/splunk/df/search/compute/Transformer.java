/*
 * Contract for a transform that applies one parsed command to a distributed dataset, with a flag
 * telling it whether it runs on a worker.
 */
package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.CommandNode;

public interface Transformer extends ComputeEngineConstants {
	public String name();
	public DistributedDataset transform(final DistributedDataset intermediateInput, 
			final CommandNode cmd,
			final boolean isWorker,
			final ComputeEngineContext ctx
			);
	
	
}
