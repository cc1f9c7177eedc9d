/*
 * Singleton that turns an engine type into a compute engine. Engines are loaded by class name
 * through reflection, so their classes must be present at runtime but are not compile-time
 * dependencies of this class. SPARK and SPLUNK engines are built with the caller's context
 * applied. Any other type, or any failure to load or construct, logs an error and throws a
 * RuntimeException.
 */
package com.splunk.df.search.compute;

import org.apache.log4j.Logger;

/** this is the factory to construct compute engine instances
 */
public class ComputeEngineFactory implements ComputeEngineConstants
{
	static final Logger logger = Logger.getLogger(ComputeEngineFactory.class);
	
	private static ComputeEngineFactory singleton;
	
	static {
		singleton = new ComputeEngineFactory();
	}
	
	public static ComputeEngineFactory getInstance()
	{
		return singleton;
	}
	
	public ComputeEngine newInstance(EngineType type, ComputeEngineContext ctx)
	{
		ComputeEngine engine = null;
		if(type.equals(EngineType.SPARK)) {
			try {
				// The context is set right after construction so the returned engine is ready for
				// use; if setContext throws, the same log-and-throw path applies.
				engine = (ComputeEngine) Class.forName("com.splunk.df.search.compute.spark.SparkComputeEngine").newInstance();
				engine.setContext(ctx);
			}
			catch(Throwable t) {
				logger.error("Could not construct compute engine of type: com.splunk.df.search.compute.spark.SparkComputeEngine", t);
				throw new RuntimeException("Error constructing distributed compute engine");
			}
		}
		else if(type.equals(EngineType.SPLUNK)) {
			try {
				engine = (ComputeEngine) Class.forName("com.splunk.df.search.compute.splunkcompute.SplunkComputeEngine").newInstance();
				engine.setContext(ctx);
			}
			catch(Throwable t) {
				logger.error("Could not construct compute engine of type: com.splunk.df.search.compute.splunkcompute.SplunkComputeEngine", t);
				throw new RuntimeException("Error constructing low latency compute engine");
			}
		}
		else {
			logger.error("Compute engine type not supported");
			throw new RuntimeException("Compute engine type not supported");
		}
		return engine;
	}
	
	public ExecutionHints getExecutionHints(EngineType type, ComputeEngineContext ctx)
	{
		ComputeEngine engine = null;
		if(type == EngineType.SPARK) {
			try {
				// Only SPARK is handled here: a fresh engine is built without setting a context,
				// and the hints are computed from the context passed in.
				engine = (ComputeEngine) Class.forName("com.splunk.df.search.compute.spark.SparkComputeEngine").newInstance();
				return engine.getExecutionHints(ctx);
			}
			catch(Throwable t) {
				logger.error("Could not construct compute engine of type: com.splunk.df.search.compute.spark.SparkComputeEngine", t);
				throw new RuntimeException("Error constructing distributed compute engine");
			}
		}
		else {
			logger.error("Compute engine type not supported");
			throw new RuntimeException("Compute engine type not supported");
		}
	}
}
