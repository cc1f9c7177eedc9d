/*
 * Builds and configures the Spark context for a DFC run and reports on its executors.
 * createJavaSparkContext reads a series of environment variables through small private getters,
 * most of which log and fall back to a DEFAULT_ constant when the variable is absent or cannot be
 * parsed. It writes all results into one SparkConf and only then constructs the JavaSparkContext,
 * because Spark copies the conf at construction and later changes are not picked up. The executor
 * helpers read the driver's block manager memory status map, so counts and address lists come from
 * the same source. getSparkHome separately parses a JSON configuration string and caches the
 * result in a public static field.
 */
package com.splunk.df.search.compute.spark;

import com.splunk.df.search.DFCParams;
import com.splunk.df.search.DFSSearchConstants;
import com.splunk.df.util.Utils;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.SparkExecutorInfo;
import org.apache.spark.SparkStatusTracker;
import org.apache.spark.api.java.JavaSparkContext;
import org.json.JSONObject;

import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.Map;

/**
 * Implements DFSSearchConstants only so the DEFAULT_ and POOR_NETWORK constants used below can be
 * named without qualification.
 */
public class SparkUtils implements DFSSearchConstants {
	final static Logger logger = Logger.getLogger(SparkUtils.class);
	/**
	 * Tops the executor pool up to the clamped request and returns the addresses registered at the
	 * moment of the final read, which may not yet include executors still starting up.
	 */
	static List<String> updateExecutors(SparkContext sc, int requested) {
		logger.debug(String.format("received request for %d executors", requested));
		// Clamps the request into 1..max supported workers; for example, 0 becomes 1, and 10
		// becomes 8 when the maximum is 8.
		int required = Math.max(1,requested);
		required = Math.min(Utils.getMaxSupportedWorkers(), required);
		int currExecutors = numExecutors(sc);
		// The pool never shrinks here: a request at or below the current count just returns the
		// existing addresses.
		if (required <= currExecutors) {
			logger.debug(String.format("requested num executors: %d, already present: %d", required, currExecutors)); 
			return getExecutorAddresses(sc);
		} else {
			// Only the shortfall is asked for; for example, 8 required with 3 present asks for 5
			// more.
			required = required - currExecutors;
		}
		// The boolean only reports whether the cluster manager acknowledged the request, not that
		// executors are running, so it is logged rather than acted on.
		boolean ret = sc.requestExecutors(required);
		logger.info(String.format("requested spark cluster manager for additional executors: %d, request accepted: %b, actual requested: %d", required, ret, requested));
		return getExecutorAddresses(sc);
	}

	/**
	 * Counts entries in the block manager memory status map, which is the same source
	 * getExecutorAddresses lists, less one for the driver's own block manager.
	 */
	static int numExecutors(SparkContext sc) {
		return sc.getExecutorMemoryStatus().size() - 1;
	}

	/**
	 * Lists every key of the memory status map, which includes the driver's own block manager, so
	 * the list is one longer than numExecutors reports.
	 */
	static List<String> getExecutorAddresses(SparkContext sc) {
		Map<String, Tuple2<Object, Object>> executorStats = sc.getExecutorMemoryStatus();
		Iterator<String> executorAddrs = executorStats.keysIterator();
		ArrayList<String> ret = new ArrayList<>();
		while (executorAddrs.hasNext()) {
			String executorAddr = executorAddrs.next();
			ret.add(executorAddr);
		}
		return ret;
	}
	
	/**
	 * Logs per-block-manager cache usage; the logged count includes the driver entry.
	 */
	static void printExecutorDetails(SparkContext sc) {
		Map<String, Tuple2<Object, Object>> executorStats = sc.getExecutorMemoryStatus();
		Iterator<String> executorAddrs = executorStats.keysIterator();
		logger.info(String.format("print details 1: number of executors: %d", executorStats.size()));
		while (executorAddrs.hasNext()) {
			String executorAddr = executorAddrs.next();
			// The key comes from the same map being iterated, so the Option returned by get is
			// always defined here.
			Tuple2<Object, Object> info = executorStats.get(executorAddr).get();
			// The tuple holds boxed values, maximum memory first and remaining memory second; the
			// casts unbox them to long.
			long maxCacheMem = (long) info._1();
			long remainingCacheMem = (long) info._2();
			// Used memory is derived; for example, a 1000-byte maximum with 400 remaining logs 600
			// used.
			long usedCacheMem = maxCacheMem - remainingCacheMem;
			logger.info(String.format("executor: %s, max cache size: %d bytes, remaining cache size: %d bytes, used cache size: %d bytes", executorAddr, maxCacheMem, remainingCacheMem, usedCacheMem));
		}
	}
	
	/**
	 * Gives a second view of executors through the status tracker, which adds host, port and
	 * running task counts; the logged index is only the array position, not a Spark executor id.
	 */
	static void printExecutorDetails1(SparkContext sc) {
		SparkStatusTracker sst = sc.statusTracker();
		SparkExecutorInfo[] seis = sst.getExecutorInfos();
		logger.info(String.format("print details 2: number of executors: %d", seis.length));
		for(int i=0; i< seis.length; i++) {
			SparkExecutorInfo sei = seis[i];
			logger.info(String.format("executor: %d, cache size: %d bytes, host: %s, port: %d, running tasks: %d", i, sei.cacheSize(), sei.host(), sei.port(), sei.numRunningTasks()));
		}
	}
	
	/**
	 * Missing or non-integer values keep the default; a parse failure is logged and swallowed, and
	 * the caller later raises any value below 1 to 1.
	 */
	private static int getLocalityWaitTimeSecs() {
		int localityWaitSecs = DEFAULT_TASK_LOCALITY_WAIT_SECS;
		String localityWaitSecsStr = System.getenv("DFS_TASK_LOCALITY_WAIT_SECS");
		if (localityWaitSecsStr != null) {
			try {
				localityWaitSecs = Integer.parseInt(localityWaitSecsStr);
				logger.info(String.format("task locality wait time set based on envvar: %d seconds", localityWaitSecs));
			} catch (Throwable t) {
				logger.warn(String.format("could not set task locality wait timeout seconds: %s, reason: %s", localityWaitSecsStr, t.getMessage()));
			}
		}
		logger.info(String.format("task locality timeout set to: %d seconds", localityWaitSecs));
		return localityWaitSecs;
	}

	/**
	 * Boolean.valueOf never throws and yields true only for "true" in any letter case, so any
	 * other text turns history off.
	 */
	private static boolean getEnableHistory() {
		boolean enable = false;
		String enableStr = System.getenv("ENABLE_HISTORY");
		if (enableStr != null) {
			try {
				enable = Boolean.valueOf(enableStr);
				logger.info(String.format("enable history overridden via envvar: %b", enable));
			} catch(Throwable t) { 
				logger.warn(String.format("error parsing envvar: %s, value: %s into boolean", "ENABLE_HISTORY", enableStr));
			}
		}
		logger.info(String.format("enable history set to: %b", enable));
		return enable;
	}

	/**
	 * A non-numeric value keeps the default ratio; values above 1.0 are capped by the caller,
	 * while values below zero pass through unchanged.
	 */
	private static double getMinStartupExecutorRatio() {
		double ratio = DEFAULT_MIN_STARTUP_EXECUTOR_RATIO;
		String ratioStr = System.getenv("DFS_MIN_STARTUP_EXECUTOR_RATIO");
		if (ratioStr != null) {
			try {
				ratio = Double.valueOf(ratioStr);
				logger.info(String.format("min startup executor ratio set to %.2f using envvar", ratio));
			} catch (Throwable t) {
				logger.warn(String.format("could not parse %s envvar to double", "DFS_MIN_STARTUP_EXECUTOR_RATIO"));
			}
		}
		logger.info(String.format("min startup executor ratio set to: %.2f", ratio));
		return ratio;
	}
	
	/**
	 * Blank values are skipped before parsing; the result is in megabytes and only used when Kryo
	 * is the serializer and fast serdes is off.
	 */
	private static int getKryoSerializerMaxBufferSize() {
		int maxBuffMb = DEFAULT_MAX_KRYO_BUFFER_SIZE;
		String maxBuffStr = System.getenv("MAX_KRYO_BUFFER_SIZE_MB");
		if (maxBuffStr != null && !maxBuffStr.trim().isEmpty()) {
			try {
				maxBuffMb = Integer.parseInt(maxBuffStr);
				logger.info(String.format("kryo serializer max buffer size set to: %d mbs through envvar", maxBuffMb));
			} catch (Throwable t) {
				logger.warn(String.format("could not parse kryo serializer max buffer size to int: %s", maxBuffStr));
			}
		}	
		logger.info(String.format("max kryo buffer size set at: %d mbs", maxBuffMb));
		return maxBuffMb ;
	}
	
	private static boolean isShuffleCompressed() {
		boolean compress = true;
		String compressStr = System.getenv("DFS_SHUFFLE_COMPRESS");
		if (compressStr != null && !compressStr.trim().isEmpty()) {
			try {
				compress = Boolean.valueOf(compressStr);
				logger.info(String.format("shuffle compress set to: %b based on envvar", compress));
			} catch (Throwable t) {
				logger.warn(String.format("shuffle compress envvar value could not be parsed to boolean: %s", compressStr));
			}
		}
		logger.info(String.format("shuffle compress set to: %b", compress));
		return compress;
	}

	/**
	 * Defaults to true when the variable is unset; any set value other than "true" in any case
	 * turns the progress bar off.
	 */
	private static boolean showConsoleProgress() {
		return (System.getenv("SHOW_DFC_CONSOLE_PROGRESS") != null ? Boolean.valueOf(System.getenv("SHOW_DFC_CONSOLE_PROGRESS")) : true);
	}
	
	/**
	 * The timeout is in seconds and only used when elastic mode enables dynamic allocation.
	 */
	private static long getWorkerIdleTimeoutSecs() {
		long timeout = DEFAULT_WORKER_IDLE_TIMEOUT; //seconds
		String timeoutStr = System.getenv("DFS_WORKER_IDLE_TIMEOUT");
		if (timeoutStr != null && !timeoutStr.trim().isEmpty()) {
			try {
				timeout = Long.valueOf(timeoutStr);
				logger.info(String.format("worker idle timeout updated through envvar: %d secs", timeout));
			} catch (Throwable t) {
				logger.warn(String.format("could not parse worker timeout %s into long", timeoutStr));
			}
		}
		logger.info(String.format("worker idle timeout set to: %d secs", timeout));
		return timeout;
	}

	/**
	 * Order matters: every conf.set and configure call must run before the JavaSparkContext
	 * constructor, which takes its own copy of the configuration.
	 */
	public static JavaSparkContext createJavaSparkContext(DFCParams dfcParamsObj) {
		String dfcAppName = dfcParamsObj.getDfcTitle();
		String extraKryoClasses = dfcParamsObj.getExtraKryoClasses();
		SparkConf conf =  new SparkConf().setAppName(dfcAppName);
		if (showConsoleProgress()) {
			conf.set("spark.ui.showConsoleProgress", "true");
		} else {
			conf.set("spark.ui.showConsoleProgress", "false");
		}
		// With one allowed attempt, the first failure of any task fails its job instead of being
		// retried.
		conf.set("spark.task.maxFailures", "1");
		logger.info(String.format("is execution elastic: %s", String.valueOf(Utils.isDfsElasticModeEnabled())));
		// Dynamic allocation needs the external shuffle service so shuffle files outlive executors
		// that are released after the idle timeout.
		if (Utils.isDfsElasticModeEnabled()) {
			conf.set("spark.shuffle.service.enabled", "true");
			conf.set("spark.dynamicAllocation.enabled", "true");			
			conf.set("spark.dynamicAllocation.executorIdleTimeout", String.format("%ds", getWorkerIdleTimeoutSecs()));
			conf.set("spark.dynamicAllocation.minExecutors", String.valueOf(Utils.getElasticStartNumWorkers()));
			conf.set("spark.dynamicAllocation.maxExecutors", String.valueOf(Utils.getElasticStartNumWorkers()));
		}
		int localityWaitSecs = getLocalityWaitTimeSecs();
		// Guarantees at least one second; for example, an environment value of 0 or -5 becomes
		// "1s".
		localityWaitSecs = Math.max(1, localityWaitSecs);
		conf.set("spark.locality.wait", String.format("%ds",localityWaitSecs));
		double mrrr = getMinStartupExecutorRatio();
		// Only the upper bound is enforced; for example, 1.5 becomes "1.00" and 0.8 is written as
		// "0.80".
		mrrr = Math.min(1.0, mrrr);
		conf.set("spark.scheduler.minRegisteredResourcesRatio", String.format("%.2f", mrrr));
		conf.set("spark.driver.maxResultSize", String.format("%dg", getMaxDriverResultsSize()));
		// Spark's scratch space for shuffle and spill files is pointed at a directory created per
		// context by Utils.
		String sparkLocalDir = Utils.createScratchDirectory();
		conf.set("spark.local.dir", sparkLocalDir);
		configureHistory(conf);
		configureSerdes(conf, extraKryoClasses);
		configureNetworkSettings(conf);
		configureShuffle(conf, dfcParamsObj);
		long start = System.currentTimeMillis();
		// The constructor starts the driver and may wait for the registered resources ratio set
		// above, which is what the elapsed time measures.
		JavaSparkContext sc = new JavaSparkContext(conf);
		logger.info(String.format("time taken to start spark context: %d millis", System.currentTimeMillis() - start));
		printSparkConfWithoutSecurityInfo(sc);
		return sc;
	}

	private static int getMaxDriverResultsSize() {
		int size = DEFAULT_MAX_DRIVER_RESULTS_SIZE_GIGS;
		String sizeStr = System.getenv("DFS_MAX_DRIVER_RESULTS_SIZE_GIGS");
		if (sizeStr != null && !sizeStr.trim().isEmpty()) {
			try {
				size = Integer.valueOf(sizeStr);
				logger.info(String.format("max driver results size set to: %d gigs by envvar", size));			
			} catch (Throwable t) {
				logger.warn(String.format("could not parse max driver results size to int: %s", sizeStr));
			}
		}
		logger.info(String.format("max driver results size set to: %d gigs", size));		
		return size;
	}
	
	/**
	 * The result is multiplied by the executor count in configureShuffle, so it is a per-executor
	 * share of in-flight fetch requests.
	 */
	private static int getMaxShuffleRequestsPerExecutor() {
		int requests = DEFAULT_MAX_SHUFFLE_REQUESTS_PER_EXECUTOR;
		String requestsStr = System.getenv("DFS_MAX_SHUFFLE_REQUESTS_PER_EXECUTOR");
		if (requestsStr != null && !requestsStr.trim().isEmpty()) {
			try {
				requests = Integer.valueOf(requestsStr);
				logger.info(String.format("max shuffle requests per executor set at: %d through envvar", requests));			
			} catch (Throwable t) {
				logger.warn(String.format("could not parse max shuffle requests per executor to int: %s", requestsStr));
			}
		}
		logger.info(String.format("max shuffle requests per executor set at: %d", requests));
		return requests;
	}
	
	private static void configureShuffle(SparkConf conf, DFCParams params) {
		conf.set("spark.shuffle.io.preferDirectBufs", "true");
		// Both shuffle output and spills follow the same environment setting, which is read and
		// logged once per key.
		conf.set("spark.shuffle.spill.compress", String.format("%b", isShuffleCompressed()));
		conf.set("spark.shuffle.compress", String.format("%b", isShuffleCompressed()));
		int numExecutors = params.getDfcNumExecutors();
		// Zero or negative executor counts are treated as one so the in-flight limit stays
		// positive.
		numExecutors = Math.max(1, numExecutors);
		// For example, 4 executors with 16 requests each give spark.reducer.maxReqsInFlight of 64.
		int numReqsInFlight = numExecutors * getMaxShuffleRequestsPerExecutor();
		conf.set("spark.reducer.maxReqsInFlight", String.format("%d",numReqsInFlight));
	}
	

	/**
	 * Only "true" in any letter case enables the poor network settings; any other non-blank text
	 * disables them.
	 */
	private static boolean supportPoorNetwork() {
		boolean poor = false;
		String poorStr = System.getenv("DFS_SUPPORT_POOR_NETWORK");
		if (poorStr != null && !poorStr.trim().isEmpty()) {
			try {
				poor = Boolean.valueOf(poorStr);
				logger.info(String.format("support for poor network set to: %b via envvar", poor));
			} catch (Throwable t) {
				logger.warn(String.format("could not parse support poor network envar to boolean: %s", poorStr));
			}
		}
		logger.info(String.format("support for poor network set to: %b", poor));		
		return poor;
	}

	/**
	 * The timeout is in seconds and becomes the base for spark.network.timeout, scaled in poor
	 * network mode.
	 */
	private static int getNetworkTimeoutSecs() {
		int timeout = DEFAULT_NETWORK_TIMEOUT_SECS;
		String timeoutStr = System.getenv("DFS_NETWORK_TIMEOUT_SECS");
		if (timeoutStr != null && !timeoutStr.trim().isEmpty()) {
			try {
				timeout = Integer.valueOf(timeoutStr);
				logger.info(String.format("network timeout set to: %d secs based on envvar", timeout));
			} catch (Throwable t) {
				logger.warn(String.format("could not parse network timeout secs from %s", timeoutStr));
			}
		}
		logger.info(String.format("network timeout set to: %d secs", timeout));		
		return timeout;
	}

	private static void configureNetworkSettings(SparkConf conf) {
		// The RPC limit is written as a bare number, which Spark reads as megabytes.
		conf.set("spark.rpc.message.maxSize", String.format("%d", getRpcMessageMaxSize()));
		int networkTimeout = getNetworkTimeoutSecs();
		if (supportPoorNetwork()) {
			// Poor network mode stretches the base timeout; for example, 120 seconds with a
			// multiplier of 3 gives "360s", and it also sets heartbeat and retry values from
			// constants.
			conf.set("spark.network.timeout", String.format("%ds", POOR_NETWORK_TIMEOUT_MULTIPLIER * networkTimeout));
			conf.set("spark.executor.heartbeatInterval", String.format("%ds", DEFAULT_POOR_NETWORK_HEARTBEAT_SECS));
			conf.set("spark.rpc.retry.wait", String.format("%ds", DEFAULT_POOR_NETWORK_RETRY_WAIT_SECS));
			conf.set("spark.rpc.numRetries", String.format("%d", DEFAULT_POOR_NETWORK_RETRIES));
		} else {
			conf.set("spark.network.timeout", String.format("%ds", networkTimeout));
		}
	}
	
	/**
	 * Maps the tag "javaser" or "kryoser" to a Spark serializer class name; an unset variable or
	 * any other tag yields the Kryo serializer.
	 */
	private static String getDefaultSerializer() {
		String ser = "kryoser";
		String serStr = System.getenv("DFS_EXECUTION_SERIALIZER");
		boolean setViaEnvvar = false;
		if (serStr != null) { ser = serStr;  setViaEnvvar = true; }
		String ret = "org.apache.spark.serializer.KryoSerializer";
		if (ser.equals("javaser")) {
			ret = "org.apache.spark.serializer.JavaSerializer";
		} else if (ser.equals("kryoser")) {
			ret = "org.apache.spark.serializer.KryoSerializer";
		} else {
			logger.info(String.format("unsupported execution serializer tag: %s, will default to: %s", ser, ret));
		}
		logger.info(String.format("default execution serializer set to: %s, set via envvar: %b", ret, setViaEnvvar));
		return ret;
	}
	
	/**
	 * Installs the serializer and then either the project registrator or an explicit strict Kryo
	 * class list, never both.
	 */
	private static void configureSerdes(SparkConf conf, String extraKryoClasses) {
		String serializer = getDefaultSerializer();
		conf.set("spark.serializer", serializer);
		if (useFastSerdes()) {
			// The extra class list is passed through a static field before the context exists, so
			// the registrator it names can see it when Spark instantiates it.
			DFSKryoRegistrator.extraKryoClasses = extraKryoClasses;
			conf.set("spark.kryo.registrator", "com.splunk.df.search.compute.spark.DFSKryoRegistrator");
		} else if (serializer.equals("org.apache.spark.serializer.KryoSerializer")) {
			int maxBuffMb = getKryoSerializerMaxBufferSize();
			conf.set("spark.kryoserializer.buffer.max", String.format("%dm",maxBuffMb));
			conf.set("spark.kryo.referenceTracking", "false");
			conf.set("spark.kryo.unsafe", "true");
			// With registration required, Kryo fails on any class not in the list from
			// KryoRegisteredClassHolder, so new types sent through Spark must be added there or
			// via extraKryoClasses.
			conf.set("spark.kryo.registrationRequired", "true");
			conf.registerKryoClasses(KryoRegisteredClassHolder.getClasses(extraKryoClasses));			
		}
	}
	
	/**
	 * The size is in megabytes; blank or non-integer values keep the default.
	 */
	private static int getRpcMessageMaxSize() {
		int size = DEFAULT_RPC_MESSAGE_MAX_SIZE_MBS;
		String sizeStr = System.getenv("DFS_RPC_MESSAGE_MAX_SIZE_MBS");
		if (sizeStr != null && !sizeStr.trim().isEmpty()) {
			try {
				size = Integer.valueOf(sizeStr);
				logger.info(String.format("rpc message max size set to: %d mbs by envvar", size)); 
			} catch(Throwable t) {
				logger.warn(String.format("could not parse rpc message max size to int: %s", sizeStr));
			}
		}
		logger.info(String.format("rpc message max size set to: %d mbs", size));		
		return size;
	}
	
	/**
	 * History is turned on only when requested, SPARK_HOME is set, and the event log directory
	 * exists or can be created; any failure leaves event logging off.
	 */
	private static void configureHistory(SparkConf conf) {			
		boolean enableHistory = getEnableHistory();
		if (enableHistory) {
			String sparkHome = System.getenv("SPARK_HOME");
			if(sparkHome != null) {
				// Paths.get normalises the path, so the trailing slash is dropped before the
				// directory is checked and created.
				File eventLogDir = new File(Paths.get(String.format("%s/eventlog/",sparkHome)).toString());
				if (!eventLogDir.exists()) {
					// mkdirs also creates missing parents; if it returns false, history is turned
					// off so Spark is not pointed at a missing directory.
					if (eventLogDir.mkdirs()) {
						logger.info(String.format("created event log directory since it did not exist: %s", eventLogDir.getAbsolutePath()));
					} else {
						logger.warn(String.format("could not create event log directory: %s hence disabling history", eventLogDir.getAbsolutePath()));
						enableHistory = false;
					}
				} else {
					logger.info(String.format("event log directory already exists: %s", eventLogDir.getAbsolutePath()));
				}
				if (enableHistory) {
					conf.set("spark.eventLog.dir", "file://" + eventLogDir.toString());
				}
			} else {
				logger.info(String.format("could not enable dfc execution history since SPARK_HOME is not set as envvar hence disabling history"));
				enableHistory = false;
			}
		}
		// The enabled flag is set last so it is only written when the directory setting above was
		// also written.
		if (enableHistory) { 
			conf.set("spark.eventLog.enabled", "true");
			logger.info(String.format("enabled history since all configurations could bet set correctly"));
	    }
	}

	/**
	 * Fast serdes swaps the strict Kryo class list for the project registrator; only "true" in any
	 * case enables it.
	 */
	private static boolean useFastSerdes() {
		boolean fast = false;
		String fastStr = System.getenv("DFS_ENABLE_FAST_SERDES");
		if (fastStr != null && !fastStr.trim().isEmpty()) {
			try {
				fast = Boolean.valueOf(fastStr);
				logger.info(String.format("fast serdes mode set to: %b using envvar", fast));
			} catch (Throwable t) {
				logger.warn(String.format("could not parse fast serdes mode to boolean: %s", fastStr));
			}
		}
		logger.info(String.format("fast serdes mode set to: %b", fast));
		return fast;
	}
	
	/**
	 * Logs the effective configuration from a clone so that authentication and SSL keys, which may
	 * carry secrets, can be removed without altering the live context.
	 */
	private static void printSparkConfWithoutSecurityInfo(JavaSparkContext sc) {
		String version = sc.version();
		SparkConf sparkConfWithoutPassword = sc.getConf().clone();
		// getAllWithPrefix returns keys with the prefix stripped, which is why the prefix is
		// prepended again before each remove.
		Tuple2<String, String>[] authenticateConfs = sparkConfWithoutPassword.getAllWithPrefix("spark.authenticate");
		Tuple2<String, String>[] sslConfs = sparkConfWithoutPassword.getAllWithPrefix("spark.ssl"); 
		if (authenticateConfs != null && authenticateConfs.length != 0) {
			for(Tuple2<String, String> t : authenticateConfs) {
				sparkConfWithoutPassword.remove(String.format("%s%s","spark.authenticate",t._1()));
			}
		}
		if (sslConfs != null && sslConfs.length != 0) {
			for(Tuple2<String, String> t : sslConfs) {
				sparkConfWithoutPassword.remove(String.format("%s%s","spark.ssl",t._1()));
			}
		}
		logger.info(String.format("Created dfs context, with conf: %s\nSpark Core Version: %s", sparkConfWithoutPassword.toDebugString(), version));
	}
	/**
	 * Holds the last value returned by getSparkHome; it stays null until that method succeeds.
	 */
	public static String sparkHome = null;
	
	/**
	 * Expects a JSON object with a "server" object containing a string "spark_home"; org.json
	 * throws JSONException if either is missing, and the static field is then left unchanged.
	 */
	public static String getSparkHome(String splunkConf) {
		sparkHome = new JSONObject(splunkConf).getJSONObject("server").getString("spark_home");
		logger.debug(String.format("Spark Home (spark_home): %s", sparkHome));
		return sparkHome;
	}
}
