/*
 * Collects per-JVM metrics in static fields on executors and passes them to the driver inside
 * search results. reportPartitionCutoff and reportRdinTimeout record events. updateSri drains the
 * pending values into a record's data map and resets them. reportMetrics reads such a record and
 * adds its values into caller-supplied single-element arrays.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResult.SRHashMap;
import com.splunk.df.util.Utils;

import org.apache.log4j.Logger;

/** provides distributed metrics reported by executors
 */
public class DistributedMetrics implements ComputeEngineConstants
{
	static final Logger logger = Logger.getLogger(DistributedMetrics.class);
			
	/** tells you if there was any unconsumed data */
	private static boolean partitionCutOff = false;
	
	/**
	 * Set together with rdinTimeoutMillis and cleared when updateSri drains it.
	 */
	private static boolean rdinTimeout = false;

	/** max wait time in rdin queue in millis */
	private static long rdinTimeoutMillis = 0;
	
	/**
	 * Sum of unread records across cut-offs since the last drain; reports of 100 and then 50 give
	 * 150.
	 */
	private static long cutOffUnreadRecs = 0;
		
	private static FieldMeta PARTITION_CUT_OFF_REPORTED = FieldMeta.newFieldMeta("PARTITION_CUT_OFF_REPORTED");
	private static FieldMeta PARTITION_CUT_OFF_UNREAD_RECORDS = FieldMeta.newFieldMeta("PARTITION_CUT_OFF_UNREAD_RECORDS");
	private static FieldMeta DISTRIBUTED_METRICS_HOST = FieldMeta.newFieldMeta("DISTRIBUTED_METRICS_HOST");
	private static FieldMeta RDIN_TIMEOUT_MILLIS = FieldMeta.newFieldMeta("RDIN_TIMEOUT_MILLIS");
		
	/**
	 * Resolved once at class load and stamped on each drained record so the driver can name the
	 * reporting host.
	 */
	private static String host = Utils.getIpFromEnv("SPARK_LOCAL_IP", true);	
	
	private static String lock = "";
	
	public static void reportPartitionCutoff(long unreadRecs)
	{
		partitionCutOff = true;
		cutOffUnreadRecs += unreadRecs;
	}
	
	public static void reportRdinTimeout(long timeoutMillis)
	{
		rdinTimeout = true;
		rdinTimeoutMillis = Math.max(rdinTimeoutMillis, timeoutMillis);
	}
	
	public static void updateSri(SearchResult sri)
	{
		SRHashMap<FieldMeta, Object> data = sri.getDataMap();
		
		// The flag is checked again under the lock so only one caller drains a pending report. The
		// value is copied and then zeroed inside the lock.
		if(partitionCutOff)
		{
			synchronized(lock)
			{
				if(partitionCutOff)
				{
					partitionCutOff = false;
					long unreadRecs = cutOffUnreadRecs;
					cutOffUnreadRecs = 0;
					data.put(PARTITION_CUT_OFF_REPORTED, true);
					data.put(PARTITION_CUT_OFF_UNREAD_RECORDS, unreadRecs);
					data.put(DISTRIBUTED_METRICS_HOST, host);
				}
			}
		}
		
		if(rdinTimeout)
		{
			synchronized(lock)
			{
				if(rdinTimeout)
				{
					rdinTimeout = false;
					long timeout = rdinTimeoutMillis;
					rdinTimeoutMillis = 0;
					data.put(RDIN_TIMEOUT_MILLIS, timeout);
					data.put(DISTRIBUTED_METRICS_HOST, host);
				}
			}
		}
	}
	
	/**
	 * The arrays act as out parameters using only index 0, so totals build up across calls. Any
	 * record with a report key must also carry the host key, because the host is read first.
	 */
	public static void reportMetrics(SearchResult sri, long[] cutOffUnread, int[] numExecutorsCutOff, long[] maxRdinTimeoutMillis, int[] numExecutorsReportingRdinTimeout)
	{
		SRHashMap<FieldMeta, Object> data = sri.getDataMap();
		
		if(data.containsKey(PARTITION_CUT_OFF_REPORTED))
		{
			String reportingHost = data.get(DISTRIBUTED_METRICS_HOST).toString();
			long unreadRecs = (Long) data.get(PARTITION_CUT_OFF_UNREAD_RECORDS);
			// A zero count is ignored, so it neither increments the executor count nor logs.
			if(unreadRecs > 0)
			{
				cutOffUnread[0] += unreadRecs;
				++numExecutorsCutOff[0];
				logger.warn(String.format("executor host reporting hard partition cut-off: %s, approx unread recs: %d to avoid excessive memory pressures", reportingHost, unreadRecs));
			}			
		}
		
		if(data.containsKey(RDIN_TIMEOUT_MILLIS))
		{
			String reportingHost = data.get(DISTRIBUTED_METRICS_HOST).toString();
			long rdinTimeoutMillis = (Long) data.get(RDIN_TIMEOUT_MILLIS);
			if(rdinTimeoutMillis > 0)
			{
				++numExecutorsReportingRdinTimeout[0];
				maxRdinTimeoutMillis[0] = Math.max(maxRdinTimeoutMillis[0], rdinTimeoutMillis);
				logger.warn(String.format("executor host reporting rdin timeout: %s, max rdin wait time: %d millis", reportingHost, rdinTimeoutMillis));
			}			
		}
	}
}
