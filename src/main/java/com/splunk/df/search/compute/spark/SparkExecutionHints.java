/*
 * Turns a record count and a by-field count into Spark partition counts and per-partition record
 * limits, scaled by executor memory and cores per executor. reducePartitionCount is the core path:
 * it caps records with maxRecords, gets a partition size from maxPartitionSize, divides, and
 * checks the result against a driver-memory ceiling in checkAllowedPartitions. Sort and join
 * counts start from that reduce count and scale it. Sizing fields are fixed at construction, but
 * the environment overrides are read again on every call.
 */
package com.splunk.df.search.compute.spark;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ExecutionHints;

import org.apache.log4j.Logger;

public class SparkExecutionHints implements ExecutionHints, ComputeEngineConstants {
	static final Logger logger = Logger.getLogger(SparkExecutionHints.class);

	private final double dfcExecutorMemMbs;
	private final double dfcDriverMemMbs;
	private final int dfcNumCores;
	private final double dfcCoresPerExecutor;
	private final double factor;
	private final long maxReducePartitionSize;

	public SparkExecutionHints(double dfcExecutorMemMbs, double dfcDriverMemMbs, int dfcNumCores, double dfcCoresPerExecutor, long maxReducePartitionSize) {
		this.dfcExecutorMemMbs = dfcExecutorMemMbs;
		this.dfcDriverMemMbs = dfcDriverMemMbs;
		this.dfcNumCores = dfcNumCores;
		this.dfcCoresPerExecutor = dfcCoresPerExecutor;
		// Scales partition size by memory per core, relative to 12288 MB and 4 cores: 12288 MB
		// with 4 cores gives 1.0, 24576 MB with 4 cores gives 2.0, and 12288 MB with 8 cores gives
		// 0.5.
		this.factor = (dfcExecutorMemMbs / 12288.0) * (4.0 / dfcCoresPerExecutor);
		this.maxReducePartitionSize = maxReducePartitionSize;
	}

	/**
	 * Only getMaxReducePartitionSize reads through this hook; the other overrides call
	 * System.getenv directly.
	 */
	protected String getEnv(String name) {
		return System.getenv(name);
	}

	public long getMaxReducePartitionSize() {
		long parSize = this.maxReducePartitionSize;
		String parSizeStr = getEnv("MAX_REDUCE_PARTITION_SIZE");
		if ((parSizeStr != null) && !parSizeStr.trim().isEmpty()) {
			// Unlike the other overrides, a non-numeric value here is not caught, so the parse
			// exception reaches the caller.
			parSize = Long.valueOf(parSizeStr);
			logger.info(String.format("Getting maximum reduce partition size from env variables: MAX_REDUCE_PARTITION_SIZE=%d", parSize));
		}

		logger.info(String.format("Max overall reduce partition size capped at: %d", parSize));
		return parSize;
	}

	private static int getShrinkRatio() {
		int ratio = DEFAULT_SHRINK_RATIO;
		String ratioStr = System.getenv("DFS_PARTITION_SHRINK_RATIO_FOR_INTERMEDIARIES");
		if (ratioStr != null) {
			try {
				// An unparseable value leaves DEFAULT_SHRINK_RATIO in place.
				ratio = Integer.valueOf(ratioStr);
				logger.info(String.format("changed default shrink ratio to: %d based on envvar", ratio));
			}
			catch (Throwable t) {
				logger.warn(String.format("could not parse %s value: %s into int", "DFS_PARTITION_SHRINK_RATIO_FOR_INTERMEDIARIES", ratioStr));
			}
		}
		logger.info(String.format("setting partition shrink ratio for absorbing intermediaries: %s", ratio));
		return ratio;
	}

	private long getAllowedRecsCount(long recsCount) {
		long max = maxRecords();
		if (max < recsCount) {
			logger.warn(String.format("max number of records to be processed in compute: %d, total number of records: %d - " +
					"rest of the records might be read and ignored if there are not enough tasks available", max, recsCount));
		}

		// Records beyond maxRecords are left out of the partition math.
		long ret = Math.min(recsCount, max);
		return ret;
	}

	@Override
	public int reducePartitionCount(long recsCount, int numFields) {
		recsCount = getAllowedRecsCount(recsCount);

		// to have fewer groups, and absorb more intermediaries...
		int shrinkRatio = 1;
		// Zero or negative field counts are also forced to 1, which gives fieldFactor 2.0 in
		// maxPartitionSize; only this no-by-field case applies the shrink ratio.
		if (numFields <= 1) {
			numFields = 1; // to make sure we do not shrink size due to fields
			shrinkRatio = getShrinkRatio();
			logger.info(String.format("will be using shrink ratio of: %d since there are no by-fields", shrinkRatio));
		}

		int reduceParSize = maxPartitionSize(numFields);
		reduceParSize = reduceParSize / shrinkRatio;

		// Example: factor 1.0, one field and shrink ratio 1 give a size of 300000, so 1,000,000
		// records make 3, then 4 after the increment. An exact multiple such as 600000 still gets
		// one extra partition (3).
		int numPars = (int)(recsCount / reduceParSize);
		// take the ceiling
		numPars++;

		// Keeps at least one partition even when recsCount is zero or negative.
		numPars = Math.max(1, numPars);

		checkAllowedPartitions(numPars);
		logger.info(String.format("Record count: %d, reduce partition count: %d, reduce par size: %d, cores per exec: %.2f, executor memory in mbs: %.2f, " +
						"num fields: %d, shrink ratio: %d, max possible par size: %d",
				recsCount, numPars, reduceParSize, dfcCoresPerExecutor, dfcExecutorMemMbs, numFields, shrinkRatio, (int) getMaxReducePartitionSize()));
		return numPars;
	}

	private void checkAllowedPartitions(int numPars) {
		boolean check = true;
		String checkStr = System.getenv("DFS_CHECK_MAX_PARS_FOR_DRIVER");
		boolean updatedByEnvVar = false;
		if ((checkStr != null) && !checkStr.trim().isEmpty()) {
			try {
				// Boolean.valueOf never throws; any text other than "true" (in any case) turns the
				// check off.
				check = Boolean.valueOf(checkStr);
				updatedByEnvVar = true;
			}
			catch (Throwable t) {
				logger.warn(String.format("could not parse check allowed max partitions on driver envvar to boolean: %s",
						checkStr));
			}
		}

		logger.info(String.format("check allowed max partitions on driver: %b, updated through envvar: %b",
				check, updatedByEnvVar));
		if (!check) {
			return;
		}

		final int DEFAULT_TASK_COUNT = 300000;
		// Allows 300000 tasks per 4096 MB of driver memory: 8192 MB allows 600000 and 1024 MB
		// allows 75000. The next line never lets the limit fall below the core count.
		int maxPars = (int) (DEFAULT_TASK_COUNT * (dfcDriverMemMbs / 4096.0));
		// at least we can run as many as the cores...
		maxPars = Math.max(dfcNumCores, maxPars);

		if (numPars > maxPars) {
			throw new RuntimeException(String.format("maximum tasks which can be executed by this driver with mem: %.2f mbs is: %d, " +
							"while the requested partitions: %d, pls increase driver memory", dfcDriverMemMbs, maxPars, numPars));
		}
	}

	private static double getSortParRatioToReduce() {
		double ratio = DEFAULT_SORT_PARTITION_RATIO_TO_REDUCE;
		String ratioStr = System.getenv("SORT_PARTITION_TO_REDUCE_RATIO");
		if (ratioStr != null) {
			try {
				ratio = Double.valueOf(ratioStr);
				logger.info(String.format("sort partition ratio to reduce overridden by envvar: %.2f", ratio));
			}
			catch (Throwable t) {
				logger.warn(String.format("could not parse sort partition ratio to reduce: %s as double", ratioStr));
			}
		}

		logger.info(String.format("sort partition to reduce partition to be used: %.2f",
				ratio));
		return ratio;
	}

	@Override
	public int sortPartitionCount(long recsCount, int numfields) {
		// The product is truncated toward zero, then raised to at least the core count before the
		// driver check.
		int numPars = (int)(reducePartitionCount(recsCount,  numfields) * getSortParRatioToReduce());
		// make sure that we have enough sort partitions...
		numPars = Math.max(dfcNumCores, numPars);

		checkAllowedPartitions(numPars);

		logger.info(String.format("sort partition count set to: %d",
				numPars));
		return numPars;
	}

	@Override
	public int lightJoinPartitionCount(long recsCount, int numfields) {
		// Here the driver check sees the value before it is raised to the core count, the reverse
		// of the order in sortPartitionCount.
		int numPars = reducePartitionCount(recsCount,  numfields) * 50;
		checkAllowedPartitions(numPars);
		numPars = Math.max(dfcNumCores, numPars);

		return numPars;
	}

	@Override
	public int joinPartitionCount(long recsCount, int numfields) {
		int numPars = reducePartitionCount(recsCount,  numfields) * 50;
		checkAllowedPartitions(numPars);
		numPars = Math.max(dfcNumCores, numPars);

		return numPars;
	}

	@Override
	public int defaultPartitionCount(long recsCount, int numFields) {
		// Default partitioning is the reduce count, with the same checks and logging.
		return reducePartitionCount(recsCount, numFields);
	}

	@Override
	public int maxPartitionSize(int numFields) {
		double parSizeDbl = 150000.0;
		double numFieldsDbl = (double)numFields;
		// Example: 2 fields give factor 1.0, so 150000 times the memory factor; 4 fields halve
		// that to 75000.
		double fieldFactor = 2.0 / numFieldsDbl;
		int parSize = (int)(parSizeDbl * factor * fieldFactor);

		long maxPossibleParSize = getMaxReducePartitionSize();
		// The long cap is cast to int before the comparison.
		parSize = Math.min(parSize, (int)maxPossibleParSize);
		logger.info(String.format("par size: %d, max possible partition size: %d, num fields: %d, default num fields: %d",
				parSize, maxPossibleParSize, numFields, 2));

		return parSize;
	}

	@Override
	public long maxRecords() {
		long max = DEFAULT_MAX_RECORDS_COUNT;
		// When this is missing, blank or unparseable, DEFAULT_MAX_RECORDS_COUNT is used.
		String maxStr = System.getenv("DFS_MAX_RECORDS_COUNT");
		boolean setViaEnvvar = false;
		if ((maxStr != null) && !maxStr.trim().isEmpty()) {
			try {
				max = Long.valueOf(maxStr);
				setViaEnvvar = true;
			}
			catch (Throwable t) {
				logger.warn(String.format("could not parse max records count to long: %s", maxStr));
			}
		}
		logger.info(String.format("max computable records count set to: %d via envvar: %b", max, setViaEnvvar));
		return max;
	}

}
