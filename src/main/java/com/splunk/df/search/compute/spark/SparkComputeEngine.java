/*
 * Runs search command trees on Spark by handing each command node to the Transformer registered
 * for it. setContext must be called first. It derives ExecutionHints from the context and stores
 * them back, takes the JavaSparkContext from the context, rejects unsupported Spark versions,
 * fills the transformer registry and attaches a listener. In elastic mode that listener asks for
 * more executors whenever a stage is submitted. It sizes each request from the stage's task count,
 * tasks per core and coresPerWorker, and tracks the running total in a static counter that is
 * shared by all engines until close resets it.
 */
package com.splunk.df.search.compute.spark;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.search.compute.ComputeEngine;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.ExecutionHints;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.util.Utils;
import com.splunk.df.visitors.DfsSplFormatter;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerApplicationEnd;
import org.apache.spark.scheduler.SparkListenerApplicationStart;
import org.apache.spark.scheduler.SparkListenerBlockManagerAdded;
import org.apache.spark.scheduler.SparkListenerBlockManagerRemoved;
import org.apache.spark.scheduler.SparkListenerBlockUpdated;
import org.apache.spark.scheduler.SparkListenerEnvironmentUpdate;
import org.apache.spark.scheduler.SparkListenerExecutorAdded;
import org.apache.spark.scheduler.SparkListenerExecutorMetricsUpdate;
import org.apache.spark.scheduler.SparkListenerExecutorRemoved;
import org.apache.spark.scheduler.SparkListenerJobEnd;
import org.apache.spark.scheduler.SparkListenerJobStart;
import org.apache.spark.scheduler.SparkListenerStageCompleted;
import org.apache.spark.scheduler.SparkListenerStageSubmitted;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.SparkListenerTaskGettingResult;
import org.apache.spark.scheduler.SparkListenerTaskStart;
import org.apache.spark.scheduler.SparkListenerUnpersistRDD;

public class SparkComputeEngine 
	implements ComputeEngine, SparkComputeEngineConstants 
{
    static final Logger logger = Logger.getLogger(SparkComputeEngine.class);
    /**
     * Null until setContext runs; close, isClosed and every delegating method below dereference
     * it.
     */
    private JavaSparkContext jsc;
    private ComputeEngineContext ctx;
    /**
     * One-shot switch: in elastic mode the listener applies it to the next submitted stage and
     * then clears it.
     */
    private boolean unconstrainedParallelism = false;
    /**
     * Copied from cores.per.executor by getExecutionHints; it is zero before that runs.
     */
    private int coresPerWorker;
    /**
     * Static, so the running total of executors asked for is shared by every engine in the JVM; it
     * is reset when an engine is closed. It is also used as the lock object while being reassigned, so each += swaps
     * in a different Integer and threads can end up locking on different objects.
     */
    private static Integer executorsAlreadyRequested = 0;
    
    /**
     * Reuses the registry already stored in the context, or creates and stores one. It then
     * registers a new instance of each transformer under its command key. The unknown key maps to
     * the external transformer implementation. Calling this again with the same context registers
     * the same keys again, and the outcome depends on TransformerRegistry.
     */
    private static void registerTransformers(ComputeEngineContext ctx) {
        TransformerRegistry tr = (TransformerRegistry)ctx.get("dfs.dataset.transformer.registry");
        if(tr == null) {
            tr = new TransformerRegistry();
            ctx.addContext("dfs.dataset.transformer.registry", tr);
        }
        
        tr.registerTransformer("stats", createTransformer(ctx, "com.splunk.df.search.compute.transformers.StatsTransformer"));
        tr.registerTransformer("sort", createTransformer(ctx, "com.splunk.df.search.compute.transformers.SortTransformer"));
        tr.registerTransformer("head", createTransformer(ctx, "com.splunk.df.search.compute.transformers.HeadTransformer"));
        tr.registerTransformer("join", createTransformer(ctx, "com.splunk.df.search.compute.transformers.JoinTransformer"));
        tr.registerTransformer("fields", createTransformer(ctx, "com.splunk.df.search.compute.transformers.FieldsTransformer"));
        tr.registerTransformer("reverse", createTransformer(ctx, "com.splunk.df.search.compute.transformers.ReverseTransformer"));
        tr.registerTransformer("table", createTransformer(ctx, "com.splunk.df.search.compute.transformers.TableTransformer"));
        tr.registerTransformer("tail", createTransformer(ctx, "com.splunk.df.search.compute.transformers.TailTransformer"));
        tr.registerTransformer("unknown", createTransformer(ctx, "com.splunk.df.search.compute.transformers.ExternalTransformerImpl"));
        tr.registerTransformer("union", createTransformer(ctx, "com.splunk.df.search.compute.transformers.UnionTransformer"));
        tr.registerTransformer("dedup", createTransformer(ctx, "com.splunk.df.search.compute.transformers.DedupTransformer"));
        tr.registerTransformer("noop", createTransformer(ctx, "com.splunk.df.search.compute.transformers.NoopTransformer"));
        tr.registerTransformer("rename", createTransformer(ctx, "com.splunk.df.search.compute.transformers.RenameTransformer"));
        tr.registerTransformer("rest", createTransformer(ctx, "com.splunk.df.search.compute.transformers.RestTransformer"));
        tr.registerTransformer("where", createTransformer(ctx, "com.splunk.df.search.compute.transformers.WhereTransformer"));
        tr.registerTransformer("eval", createTransformer(ctx, "com.splunk.df.search.compute.transformers.EvalTransformer"));
        tr.registerTransformer("mvexpand", createTransformer(ctx, "com.splunk.df.search.compute.transformers.MvexpandTransformer"));

    }
    
    /**
     * Loads the class by name and calls its no-argument constructor reflectively. A missing class,
     * an inaccessible constructor or a class that is not a Transformer all end as a
     * RuntimeException, so one bad entry aborts the whole registration.
     */
    private static Transformer createTransformer(ComputeEngineContext ctx, String clazz) {
        try {
            Transformer transformer = (Transformer)Class.forName(clazz).newInstance();
            logger.debug("Created transformer: " + clazz);
            return transformer;
        } catch (Throwable t) {
            logger.error("Could not create trasformer: " + clazz, t);
            throw new RuntimeException("could not create distributed dataset transformer", t);
        } 
    }
    
	/**
	 * Resetting the static counter lets the next engine start its executor accounting from zero.
	 * It also resets the count for any other engine still open in the same JVM.
	 */
	@Override
	public void close() {
		logger.debug("Closing spark compute engine");
		this.jsc.close();
		executorsAlreadyRequested = 0;
	}
	
    /**
     * Applies only the transformer chosen for this top-level query node, passing the flag true and
     * this engine's context. The returned dataset replaces the incoming one. Throws if the
     * registry has no match.
     */
    @Override
    public DistributedDataset executeBatchSearch(DistributedDataset dd, CommandNode query) {
        String cmdName = query.getCommandName();
        logger.debug("Executing batch search with starting command name: " + cmdName);
        Transformer t = ((TransformerRegistry)ctx.get("dfs.dataset.transformer.registry")).getTransformer(query);
        if(t == null) {
            logger.error("Could not find transformer for command: " + cmdName);
            throw new RuntimeException("could not find transformer for command: " + cmdName);
        }
        
        logger.debug("Found transformer: " + t.name());
        dd = t.transform(dd, query, true, this.ctx);
        return dd;
    }

    /**
     * Order matters. getExecutionHints also sets coresPerWorker, which the listener later reads.
     * The Spark context must be taken from the context before checkVersion and listener
     * registration use it.
     */
    @Override
    public void setContext(ComputeEngineContext ctx) {
          this.ctx = ctx;
          ExecutionHints seh = this.getExecutionHints(ctx);
          ctx.addContext("execution.hints", seh);
          this.jsc = (JavaSparkContext)ctx.get("java.spark.context");
          checkVersion(jsc);
          registerTransformers(ctx);
          SparkComputeEngine.registerExecutionListener(jsc.sc(), this);
          logger.debug("Registered all transformers");
     }

	/**
	 * Static, but bound to one engine through sce, whose coresPerWorker and
	 * unconstrainedParallelism drive the executor requests. Only job start and end, stage
	 * completion and stage submission do anything; the other callbacks are empty.
	 */
	private static void registerExecutionListener(SparkContext sc, final SparkComputeEngine sce) {
		sc.addSparkListener(new SparkListener() {
			@Override
			public void onApplicationEnd(SparkListenerApplicationEnd event) {
			}

			@Override
			public void onApplicationStart(SparkListenerApplicationStart event) {
			}

			@Override
			public void onBlockManagerAdded(SparkListenerBlockManagerAdded event) {
			}

			@Override
			public void onBlockManagerRemoved(SparkListenerBlockManagerRemoved event) {
			}

			@Override
			public void onBlockUpdated(SparkListenerBlockUpdated event) {
			}

			@Override
			public void onEnvironmentUpdate(SparkListenerEnvironmentUpdate event) {
			}

			@Override
			public void onExecutorAdded(SparkListenerExecutorAdded event) {
			}

			@Override
			public void onExecutorMetricsUpdate(SparkListenerExecutorMetricsUpdate event) {
			}

			@Override
			public void onExecutorRemoved(SparkListenerExecutorRemoved event) {
			}

			@Override
			public void onJobEnd(SparkListenerJobEnd event) {
				logger.debug(String.format("Spark job ended: id: %d, details: %s", event.jobId(), event.toString()));
			}

			@Override
			public void onJobStart(SparkListenerJobStart event) {
				logger.debug(String.format("Spark job started: id: %d, details: %s", event.jobId(), event.toString()));
			}

			@Override
			public void onStageCompleted(SparkListenerStageCompleted event) {
				logger.debug(String.format("Spark job stage completed: stage id: %d, stage name: %s, num tasks: %d, status: %s", 
						event.stageInfo().stageId(), event.stageInfo().name(), event.stageInfo().numTasks(), event.stageInfo().getStatusString()));
			}

			@Override
			public void onStageSubmitted(SparkListenerStageSubmitted event) {
				logger.debug(String.format("Spark job stage submitted: stage id: %d, stage name: %s, num tasks: %d, properties: %s, stage info details: \nTHIS IS NOT AN ERROR, IT IS A STACK TRACE OF THE DAG-NODE BEING EXECUTED AS PART OF THIS STAGE!!!!! >>>>>\n%s\n<<<<<", 
						event.stageInfo().stageId(), event.stageInfo().name(), event.stageInfo().numTasks(), event.properties().toString(), event.stageInfo().details()));
				// Example: 40 tasks with 2 tasks per core and 4 cores per worker give a constraint
				// of 8 and 5 required executors. If 3 were already requested, 2 more are asked for
				// and the total becomes 5. A small stage, such as 6 tasks against a constraint of
				// 8, rounds down to 0 and requests nothing.
				if(Utils.isDfsElasticModeEnabled()) {
					int numTasks = event.stageInfo().numTasks();
					int constraint = Utils.getTasksPerCore() * sce.coresPerWorker();
					// Unconstrained mode asks for one executor per task, so 40 tasks give 40. The
					// flag is cleared at once, so later stages return to the constrained ratio.
					if(sce.unconstrainedParallelism) {
						constraint = 1;
						logger.info(String.format("in unconstrained parallelism mode hence num tasks is same as num executors: %d", numTasks));
						sce.unconstrainedParallelism(false);
					}
					else {
						logger.debug(String.format("in constrained parallelism mode hence num executors will %d times less than num tasks", constraint));
					}
					int requiredExecutors = (numTasks / constraint);
					if(requiredExecutors <= 0) {
						return;
					}
					else {
						// The counter only grows until close, so a stage is compared against the
						// highest total reached so far, and only the shortfall is ever requested.
						if(requiredExecutors <= executorsAlreadyRequested) {
							logger.info(String.format("required executors is less than or equal to what is already requested: required: %d, already requested: %d", requiredExecutors, executorsAlreadyRequested));
							return;
						}
						else {
							synchronized (executorsAlreadyRequested) {
								// Checked again inside the block because another stage's callback
								// may have raised the counter between the first test and this
								// point.
								if(requiredExecutors > executorsAlreadyRequested) {
									requiredExecutors = requiredExecutors - executorsAlreadyRequested;
									executorsAlreadyRequested += requiredExecutors;
									logger.info(String.format("requesting additional executors: %d tasks, stage name: %s, stage id: %d, requested executors: %d, total requested till now: %d", 
										numTasks, event.stageInfo().name(), event.stageInfo().stageId(), requiredExecutors, executorsAlreadyRequested));
									// Passes only the additional count, not the new total.
									SparkUtils.updateExecutors(sc, requiredExecutors);	
								}
								else {
									logger.info(String.format("required executors just requested: required: %d, already requested: %d", requiredExecutors, executorsAlreadyRequested));
								}
							}
						}
					}
				}
			}

			@Override
			public void onTaskEnd(SparkListenerTaskEnd event) {
			}

			@Override
			public void onTaskGettingResult(SparkListenerTaskGettingResult event) {
			}

			@Override
			public void onTaskStart(SparkListenerTaskStart event) {
			}

			@Override
			public void onUnpersistRDD(SparkListenerUnpersistRDD event) {
			}
		});
	}

    
    /**
     * Compares the running Spark version against each supportedVersions entry, trimming the entry
     * and ignoring case. If nothing matches, including when the array is empty, it throws.
     */
    private static void checkVersion(JavaSparkContext ctx) {
        String version = ctx.version();
        for(int i = 0; i < supportedVersions.length; i++) {
            String ver = supportedVersions[i];
            if(ver.trim().equalsIgnoreCase(version)) {
                return;
            }
        }
        throw new RuntimeException(String.format("Unsupported spark core version: %s", version));
    }

	/**
	 * Creates a new dataset bound to this engine, its context and its Spark context; setContext
	 * must have run first, or both are null.
	 */
	@Override
	public DistributedDataset emptyDataset() {
		return new SparkDistributedDataset(this, ctx, jsc);
	}

	/**
	 * The query is formatted back to search text only for the log line; it then runs on a new
	 * empty dataset.
	 */
	@Override
	public DistributedDataset executeBatchSearch(CommandNode query) {
		logger.info(String.format("Spark compute engine: executing batch search with query: %s", (query.accept(new DfsSplFormatter()))));
		DistributedDataset dd = new SparkDistributedDataset(this, ctx, jsc);
		return this.executeBatchSearch(dd, query);
	}

	@Override
	public void finalize() {
		logger.debug(String.format("Compute engine objct is destroyed"));
    }

	/**
	 * Reports whether the underlying SparkContext is stopped, so it becomes true once close has
	 * stopped it.
	 */
	@Override
	public boolean isClosed() {
		return this.jsc.sc().isStopped();
	}

	/**
	 * Passes the requested count straight through; unlike the listener, it leaves
	 * executorsAlreadyRequested untouched.
	 */
	@Override
	public List<String> updateWorkers(int requested) {
		return SparkUtils.updateExecutors(jsc.sc(), requested);
	}

	@Override
	public void printWorkerDetails() {
		SparkUtils.printExecutorDetails(jsc.sc());
	}

	@Override
	public void unconstrainedParallelism(boolean unconstrained) {
		this.unconstrainedParallelism = unconstrained;
	}

	@Override
	public int numActiveWorkers() {
		return SparkUtils.numExecutors(jsc.sc());
	}

	/**
	 * Spark keeps the job description per thread, so it labels jobs submitted afterwards from the
	 * calling thread.
	 */
	@Override
	public void setCurrentJobDescription(String desc) {
		this.jsc.sc().setJobDescription(desc);
	}

	/**
	 * Reads four required settings from the context; only the maximum reduce partition size falls
	 * back to a default. As a side effect it records cores.per.executor as coresPerWorker, which
	 * the stage listener uses to size executor requests.
	 */
	@Override
	public ExecutionHints getExecutionHints(ComputeEngineContext ctx) {
		int dfcExecutorMemMbs = (int)ctx.get("executor.memory.mbs");
		int dfcDriverMemMbs = (int)ctx.get("driver.memory.mbs");
		int numCores = (int)ctx.get("numCores");
		int coresPerExecutor = (int)ctx.get("cores.per.executor");
		this.coresPerWorker = coresPerExecutor;
		long maxReducePartitionSize = (long)ctx.getOrDefault("MAX_REDUCE_PARTITION_SIZE", DEFAULT_MAX_REDUCE_PARTITION_SIZE);
		SparkExecutionHints seh = new SparkExecutionHints(dfcExecutorMemMbs, dfcDriverMemMbs, numCores, coresPerExecutor, maxReducePartitionSize);
		return seh;
	}

	@Override
	public int coresPerWorker() {
		return this.coresPerWorker;
	}

	@Override
	public ComputeEngineContext getContext() {
		return this.ctx;
	}
}
