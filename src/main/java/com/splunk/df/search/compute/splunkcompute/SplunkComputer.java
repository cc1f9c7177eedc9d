/*
 * Contract for a task runner: reports its thread count, turns submitted Runnables into Futures,
 * and shuts down.
 */
package com.splunk.df.search.compute.splunkcompute;

import java.util.concurrent.Future;

public interface SplunkComputer {

	public int numThreads();
	public Future<?> submit(Runnable r);
	public void shutdown();
	public boolean isShutdown();
	
}
