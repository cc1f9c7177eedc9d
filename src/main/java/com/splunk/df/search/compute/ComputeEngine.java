package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.CommandNode;

import java.io.Closeable;
import java.util.List;

/** represents a distributed compute engine 
 */
public interface ComputeEngine extends Closeable, ComputeEngineConstants
{	
	/**
	 * Runs the command tree against an existing dataset.
	 */
	public DistributedDataset executeBatchSearch(DistributedDataset dd, CommandNode qcmd);
	
	/**
	 * Runs the command tree with no input dataset supplied.
	 */
	public DistributedDataset executeBatchSearch(CommandNode qcmd);

	public void setContext(ComputeEngineContext context);
	
	public ComputeEngineContext getContext();
	
	public DistributedDataset emptyDataset();
	
	public boolean isClosed();
	
	/** updates the set of workers known to the engine */
	public List<String> updateWorkers(int timeoutSeconds);
	
	public void printWorkerDetails();
	
	/** from this point forward, enable unconstrained parallelism */
	public void unconstrainedParallelism(boolean state);

	/**
	 * Reports how many workers are active at the moment of the call.
	 */
	public int numActiveWorkers();
	
	public void setCurrentJobDescription(String description);
	
	/**
	 * Hints depend on the given context, not only on the engine's own context.
	 */
	public ExecutionHints getExecutionHints(ComputeEngineContext ctx);
	
	public int coresPerWorker(); 
}
