/*
 * Adapts the compute-engine contract to a local partitioned-dataset runtime. setContext must run
 * first: it stores the context, reads the core count, puts execution hints under "execution.hints"
 * and fills the transformer registry kept in that same context. Each batch search looks up a
 * transformer for the query's command node in that registry and lets it turn a starting dataset
 * into the result. The one-argument form starts from a fresh empty dataset. Worker-management
 * calls return fixed answers or do nothing, and close shuts the partitioned-dataset factory.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.search.compute.ComputeEngine;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.ExecutionHints;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.visitors.DfsSplFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SplunkComputeEngine implements ComputeEngine {

	final static Logger logger = Logger.getLogger(SplunkComputeEngine.class);
	
	/**
	 * Set only by setContext; every registry and hints lookup below reads it, so calling them
	 * before setContext finds it null.
	 */
	private ComputeEngineContext ctx;
	/**
	 * Each dataset made by emptyDataset or the one-argument executeBatchSearch is appended here;
	 * nothing in this class removes entries.
	 */
	private ArrayList<SplunkComputeDataset> rootScds = new ArrayList<SplunkComputeDataset>();
	private int numCores;
	private boolean isClosed = false;
	
	/**
	 * Reuses a registry already stored under the context key, so transformers registered elsewhere
	 * stay beside these; otherwise creates one and stores it before registering. Each command name
	 * gets its own instance built by reflection. One class that fails to load aborts the rest of
	 * the registration with the exception from createTransformer.
	 */
	private static void registerTransformers(ComputeEngineContext ctx) {

		TransformerRegistry tr = (TransformerRegistry) ctx.get("dfs.dataset.transformer.registry");
		if (tr == null) {
			tr = new TransformerRegistry();
			ctx.addContext("dfs.dataset.transformer.registry", tr);
		}
		
		tr.registerTransformer("stats", SplunkComputeEngine.createTransformer(ctx, "com.splunk.df.search.compute.transformers.StatsTransformer"));
		tr.registerTransformer("sort", SplunkComputeEngine.createTransformer(ctx, "com.splunk.df.search.compute.transformers.SortTransformer"));
		tr.registerTransformer("head", SplunkComputeEngine.createTransformer(ctx, "com.splunk.df.search.compute.transformers.HeadTransformer"));
		tr.registerTransformer("fields", SplunkComputeEngine.createTransformer(ctx, "com.splunk.df.search.compute.transformers.FieldsTransformer"));
		tr.registerTransformer("table", SplunkComputeEngine.createTransformer(ctx, "com.splunk.df.search.compute.transformers.TableTransformer"));
		tr.registerTransformer("unknown", SplunkComputeEngine.createTransformer(ctx, "com.splunk.df.search.compute.transformers.ExternalTransformerImpl"));
		tr.registerTransformer("union", SplunkComputeEngine.createTransformer(ctx, "com.splunk.df.search.compute.transformers.UnionTransformer"));
		tr.registerTransformer("noop", SplunkComputeEngine.createTransformer(ctx, "com.splunk.df.search.compute.transformers.NoopTransformer"));
		tr.registerTransformer("rename", SplunkComputeEngine.createTransformer(ctx, "com.splunk.df.search.compute.transformers.RenameTransformer"));
		tr.registerTransformer("where", SplunkComputeEngine.createTransformer(ctx, "com.splunk.df.search.compute.transformers.WhereTransformer"));
		tr.registerTransformer("eval", SplunkComputeEngine.createTransformer(ctx, "com.splunk.df.search.compute.transformers.EvalTransformer"));
		tr.registerTransformer("mvexpand", SplunkComputeEngine.createTransformer(ctx, "com.splunk.df.search.compute.transformers.MvexpandTransformer"));

		
	}
	
	
	/**
	 * Instantiates through the class's accessible no-argument constructor. Any Throwable,
	 * including a missing class, is logged and rethrown unchecked, so registration fails at once
	 * rather than storing a null entry.
	 */
	private static Transformer createTransformer(ComputeEngineContext ctx, String clazz) {
		Transformer t;
		try {
			t = (Transformer) Class.forName(clazz).newInstance();
		} catch (Throwable e1) {
			logger.error("Could not create trasformer: " + clazz, e1);
			throw new RuntimeException("could not create distributed dataset transformer", e1);
		}
		
		logger.debug("Created transformer: " + clazz);
		return t;
	}
	
	
	@Override
	public void close() throws IOException {
		// isClosed becomes true only after the factory closes without throwing; a failed close
		// leaves it false.
		PartitionedDatasetFactory.getInstance().close();
		isClosed = true;
	}

	@Override
	public DistributedDataset executeBatchSearch(DistributedDataset start, CommandNode query) {

		String cmdName = query.getCommandName();
		logger.info(String.format("executing batch search with starting command name: %s", cmdName));

		TransformerRegistry transformerRegistry = (TransformerRegistry) ctx.get("dfs.dataset.transformer.registry");
		
		Transformer t = transformerRegistry.getTransformer(query);

		// A missing match is fatal: the caller gets a RuntimeException naming the command instead
		// of a null dataset.
		if (t == null) {
			logger.error("could not find transformer for command: " + cmdName);
			throw new RuntimeException("could not find transformer for command: " + cmdName);
		}
		
		logger.info("Found transformer: " + t.name());
		// The transformer's returned dataset replaces start and is what the caller gets; the true
		// flag and the context pass through unchanged.
		start = t.transform(start, query, true, ctx);
		
		return start;
	}

	@Override
	public DistributedDataset executeBatchSearch(CommandNode query) {
		
		logger.info(String.format("splunk compute engine: executing batch search with query: %s", query.accept(new DfsSplFormatter())));
		// The empty root dataset is recorded in rootScds and then used as the input of the
		// two-argument form.
		SplunkComputeDataset scd = new SplunkComputeDataset(this, ctx);
		rootScds.add(scd);
		return executeBatchSearch(scd, query);
	}

	@Override
	public void setContext(ComputeEngineContext ctx) {
		this.ctx = ctx;
		// Unboxed from the context, so "numCores" must hold an Integer; coresPerWorker later
		// returns this value.
		this.numCores = (Integer) ctx.get("numCores");
		// placing execution hints object on context
		ExecutionHints seh = getExecutionHints(ctx);
		ctx.addContext("execution.hints", seh);
		SplunkComputeEngine.registerTransformers(ctx);
		logger.info("registered all transformers");
	}

	@Override
	public DistributedDataset emptyDataset() {
		SplunkComputeDataset scd = new SplunkComputeDataset(this, ctx);
		rootScds.add(scd);
		return scd;
	}

	@Override
	public boolean isClosed() {
		return this.isClosed; 
	}

	@Override
	public List<String> updateWorkers(int requested) {
		// Worker count can't be changed by this engine; every call fails.
		throw new RuntimeException("splunk compute engine: unsupported operation");
	}

	@Override
	public void printWorkerDetails() {
	}

	@Override
	public void unconstrainedParallelism(boolean unconstrained) {
	}

	@Override
	public int numActiveWorkers() {
		return 1;
	}

	@Override
	public void setCurrentJobDescription(String desc) {
	}

	@Override
	public ExecutionHints getExecutionHints(ComputeEngineContext ctx) {
		// Both values are unboxed, so "driver.memory.mbs" and "driver.cores" must hold Integers.
		int dfcMemoryMbs = (Integer) ctx.get("driver.memory.mbs");
		int dfcCores = (Integer) ctx.get("driver.cores");
		SplunkComputeExecutionHints seh = new SplunkComputeExecutionHints(dfcMemoryMbs, dfcCores);
		return seh;
	}

	@Override
	public int coresPerWorker() {
		return numCores;
	}

	@Override
	public ComputeEngineContext getContext() {
		
		return ctx;
	}
}
