/*
 * Decides how many records a partition should hold and, from that, how many partitions a stage
 * needs. A base size grows with driver memory and shrinks with driver cores and field count. It is
 * then clamped between a maximum and a minimum. The base, maximum and minimum each default to a
 * constant and can be overridden by an environment variable, which is re-read and logged on every
 * call. Every partition-count method delegates to the same ceiling division of record count by
 * that size.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ExecutionHints;

import org.apache.log4j.Logger;

public class SplunkComputeExecutionHints implements ExecutionHints, ComputeEngineConstants {

	final static Logger logger = Logger.getLogger(SplunkComputeExecutionHints.class);

	/**
	 * Kept as doubles so the scaling ratios divide in floating point; 1024 MB over 2048 gives 0.5
	 * rather than integer zero.
	 */
	private final double dfcDriverMemMbs;
	private final double dfcDriverCores;
	
	private static double DEFAULT_PAR_SIZE_2G_16_CORES_6_FIELD = 100000;
	private final String DFS_SPLUNK_COMPUTE_PARSIZE_2G_16_CORES_6_FIELD = "DFS_SPLUNK_COMPUTE_PARSIZE_2G_16_CORES_6_FIELD";

	private static double MAX_PAR_SIZE = 100000;
	private static double MIN_PAR_SIZE = 50000;
	private static double DEFAULT_DFC_MEM_MBS = 2048D;
	private static double DEFAULT_DFC_DRIVER_CORES = 16D;
	private static double DEFAULT_DFC_CORES = 16D;
	private static String DFS_SPLUNK_COMPUTE_MAX_PARTITION_SIZE = "DFS_SPLUNK_COMPUTE_MAX_PARTITION_SIZE";
	private static String DFS_SPLUNK_COMPUTE_MIN_PARTITION_SIZE = "DFS_SPLUNK_COMPUTE_MIN_PARTITION_SIZE";

	SplunkComputeExecutionHints(int dfcDriverMemMbs, int dfcDriverCores) {
		this.dfcDriverMemMbs = dfcDriverMemMbs;
		this.dfcDriverCores = dfcDriverCores;
		logger.info(String.format("splunk compute will use: %d mb memory and %d cores", dfcDriverMemMbs, dfcDriverCores));
	}

	/**
	 * A blank or unparsable override is logged and ignored, keeping the constant; a parsed value
	 * replaces it as an int.
	 */
	private double getDefaultParSizeFor2g16Cores6Field() {
		
		double parSize = DEFAULT_PAR_SIZE_2G_16_CORES_6_FIELD;
		String parSizeStr = System.getenv(DFS_SPLUNK_COMPUTE_PARSIZE_2G_16_CORES_6_FIELD);
		if ((parSizeStr != null) && (!parSizeStr.trim().isEmpty())) {
			try {
				parSize = (int) Integer.valueOf(parSizeStr);
				logger.info(String.format("default partition size for splunk compute with %d mbs %d cores dfc processing %d fields: %d overriden by envvar",
						(int)DEFAULT_DFC_MEM_MBS, (int)DEFAULT_DFC_CORES, 2, (int)parSize));
			} catch (Throwable t) {
				logger.warn(String.format("could not parse %s to int default partition size for %d mbs %d cores dfc processing %d fields",
						parSizeStr, (int)DEFAULT_DFC_MEM_MBS, (int)DEFAULT_DFC_CORES, 2));
			}
		}

		logger.info(String.format("default partition size for splunk compute with %d mbs %d cores dfc processing %d fields: %d",
				(int)DEFAULT_DFC_MEM_MBS, (int)DEFAULT_DFC_CORES, 2, (int)parSize));

		return parSize;
	}

	private double getMaxPartitionSize() {
		double max = MAX_PAR_SIZE;
		String maxStr = System.getenv(DFS_SPLUNK_COMPUTE_MAX_PARTITION_SIZE);
		if ((maxStr != null) && (!maxStr.trim().isEmpty())) {
			try {
				max = (int) Integer.valueOf(maxStr);
				logger.info(String.format("max partition size for splunk compute capped at: %d using envvar", (int)max));
			} catch (Throwable t) {
				logger.warn(String.format("could not parse %s to int max splunk compute partition size", maxStr));
			}

		}

		logger.info(String.format("max partition size for splunk compute capped at: %d", (int)max));
		return max;
	}

	private double getMinPartitionSize() {
		double min = MIN_PAR_SIZE;
		String minStr = System.getenv(DFS_SPLUNK_COMPUTE_MIN_PARTITION_SIZE);
		if ((minStr != null) && (!minStr.trim().isEmpty())) {
			try {
				min = (int) Integer.valueOf(minStr);
				logger.info(String.format("min partition size for splunk compute capped at: %d using envvar", (int)min));
			} catch (Throwable t) {
				logger.warn(String.format("could not parse %s to int min splunk compute partition size", minStr));
			}

		}

		logger.info(String.format("min partition size for splunk compute capped at: %d", (int)min));
		return min;
	}

	private int getPartitionSize(double numFields) {
		double defaultParSize2g16cores6field = getDefaultParSizeFor2g16Cores6Field();
		// scale the default size by driver memory, inverse driver cores and field count, then apply the caps
		double parSize =  ((defaultParSize2g16cores6field) * (dfcDriverMemMbs / DEFAULT_DFC_MEM_MBS) * (DEFAULT_DFC_DRIVER_CORES / dfcDriverCores) * (2 / numFields));
		logger.info(String.format("calculated partition size before applying caps: %d", (int)parSize));

		// Max is applied before min, so the first example above drops to 100000 and the second
		// rises to 50000. If overrides make the minimum larger than the maximum, the minimum wins:
		// max 40000 and min 60000 give 60000.
		parSize = Math.min(getMaxPartitionSize(), parSize);
		parSize = Math.max(getMinPartitionSize(), parSize);
		
		logger.info(String.format("calculated partition size post applying caps: %d", (int)parSize));
		// Truncates toward zero; with the default caps the result lies between 50000 and 100000.
		return (int) parSize;
	}

	@Override
	public int reducePartitionCount(long recsCount, int numFields) {
		double records = (double) recsCount;
		double parSize = getPartitionSize(numFields);

		double numPars = Math.ceil(records / parSize);

		int numParsInt = (int) numPars;
		logger.info(String.format("reduce partition count: %d, num fields: %d, par size: %d, num recs: %d",
				numParsInt, numFields, (int)parSize, recsCount));
		return numParsInt;
	}

	@Override
	public int sortPartitionCount(long recsCount, int numFields) {
		return reducePartitionCount(recsCount, numFields);
	}

	@Override
	public int lightJoinPartitionCount(long recsCount, int numFields) {
		return reducePartitionCount(recsCount, numFields);
	}

	@Override
	public int joinPartitionCount(long recsCount, int numFields) {
		return reducePartitionCount(recsCount, numFields);
	}

	@Override
	public int defaultPartitionCount(long recsCount, int numFields) {
		return reducePartitionCount(recsCount, numFields);
	}

	@Override
	public int maxPartitionSize(int numFields) {
		return getPartitionSize(numFields);
	}

	@Override
	public long maxRecords() {
		// The default is ten billion records. A DFS_MAX_RECORDS_COUNT value that parses as a long
		// replaces it; otherwise the default stays and setViaEnvvar remains false for the log
		// line.
		long max = 10*1000L*1000L*1000L;
		String maxStr = System.getenv("DFS_MAX_RECORDS_COUNT");
		boolean setViaEnvvar = false;
		if ((maxStr != null) && (!maxStr.trim().isEmpty())) {
			try {
				max = (long) Long.valueOf(maxStr);
				setViaEnvvar = true;
			} catch (Throwable t) {
				logger.warn(String.format("could not parse max records count to long: %s", maxStr));
			}
		}
		logger.info(String.format("max computable records count set to: %d via envvar: %b", max, setViaEnvvar));
		return max;
	}
}
