package com.splunk.df.search;

import com.splunk.df.search.compute.SearchResult.FieldMeta;

/**
 * Constants shared by the search service and DFC code. Classes implementing this interface can
 * refer to them unqualified.
 */
public interface DFSSearchConstants {
    FieldMeta REMOTE_SEARCH_QUERY_FINISHED = FieldMeta.newFieldMeta("_query_finished");

    String SR_FIELD_NAMES = "srFieldNames";
    String SR_FIELD_TYPES = "srFieldTypes";

    String MSG_ERROR = "ERROR";
    String MSG_WARN = "WARN";

    String DFS_HOME = "DFS_HOME";
    /**
     * Compute engine identifiers. They must stay distinct because they are compared as plain ints.
     */
    int SPARK_COMPUTE_ENGINE = 0;
    int SPLUNK_COMPUTE_ENGINE = 1;
    int OPTIMIZED_COMPUTE_ENGINE = 2;
    String DFC_CONSOLE_LOG = "dfcconsolelog.log";
    FieldMeta DFC_RECEIVER_HOST = FieldMeta.newFieldMeta("host");
    /**
     * Uses the same field name, "port", as DFS_PORT below.
     */
    FieldMeta DFC_RECEIVER_PORT = FieldMeta.newFieldMeta("port");
    FieldMeta DFC_EXECUTOR_LOG = FieldMeta.newFieldMeta("executor-log");
    int DFC_CLIENT_ROOT_MARKER_SIZE = 4; // must be the same as in network.BaseMessage.MARKER_SIZE

    /**
     * 15 * 60 * 1000 = 900000 ms, which is 15 minutes.
     */
    long DEFAULT_WAIT_TIME_BEFORE_DFC_EXIT = 15 * 60 * 1000; // how long to wait before exiting a DFC cluster mode app that never got communication from dfs. Set longer than DFC_IDLE_TIMEOUT in case the main dfc_job_0 never finishes, yet reducer tasks have

    int SPLUNK_DEFAULT_VERSION = 345622; // guessing default for when we don't know

    String DFS_TEMP = "dfstmp";
    /**
     * 60 * 1000 = 60000 ms, which is one minute.
     */
    long SPLUNKD_WAIT_TIME = 60 * 1000; // Assuming Splunkd responds back within this time
    FieldMeta SRI_SID_KEY = FieldMeta.newFieldMeta("_sid");
    int SR_CHUNK_SIZE = 100; //This value determines the partition size within RDIN.
    int DFS_CORE_BOOST_FOR_CHUNK_PARSING = 1; // To boost chunk parsing cores by default
    int MAX_SEARCH_RESULT_QUEUE_SIZE = 500; // Controls search result queue size within WrappedSearchResultInputStream
    String DFS_CORE_BOOST_FOR_CHUNK_PARSING_ENV = "DFS_CORE_BOOST_FOR_CHUNK_PARSING";
    String MAX_SEARCH_RESULT_QUEUE_SIZE_ENV = "MAX_SEARCH_RESULT_QUEUE_SIZE";
    FieldMeta DFS_PORT = FieldMeta.newFieldMeta("port");
    String RDIN_PAR_ID = "RDIN_PAR_ID";
    String DFC_RUNNING = "dfc.running";
    String DFC_STOPPED = "dfc.stopped";
    int DFC_IDLE_TIMEOUT_SECS = 2; // check once every period
    int IDLE_TIMEOUT_MONITORING_PERIDO_SECS = 2; // wait till 2 checks are done with no DFCs running yet, then shutdown
    int COMPUTE_ENGINE_STATE_MONITORING_INTERVAL_SECS = 10; // once every 10 seconds
    int DFC_DEFAULT_NUM_INSTANCES = 10; // the default number of dfc executors to create
    String DFC_NUM_INSTANCES = "DFC_NUM_INSTANCES"; // override default num dfc executors
    /**
     * For example, 10 allocated cores give 3 cores to rdout.
     */
    double RDOUT_CORE_PCTG = 0.3;   // what percentage of total allocated dfc resources will be used for rdout
    int MIN_DFC_EXECUTOR_MEM_SIZE_MB = 1024;
    int MIN_DFC_EXECUTOR_CORES = 1;
    int MAX_DFC_EXECUTOR_CORES = 4;                // Assumption: 1 GB = 4 cores. Note: in a normal installation, memory overhead is 10%. We only allocate 90% to the executors to reserve room for overhead.
    int DEFAULT_EXECUTOR_LAYERS = 1;
    String DFC_MAX_EXECUTOR_CORES = "DFC_MAX_EXECUTOR_CORES";
    String DFS_WORKER_LAYERS = "DFS_WORKER_LAYERS";
    /**
     * 24 * 1024 = 24576 MB. It is declared as a double, unlike the int minimum above.
     */
    double MAX_DFC_EXECUTOR_MEM_SIZE_MB = 24 * 1024;
    /**
     * 100 * 1024 = 102400 MB.
     */
    double MAX_DFC_DRIVER_MEM_SIZE_MB = 100 * 1024;
    String DFC_MAX_EXECUTOR_MEMORY_MBS = "DFC_MAX_EXECUTOR_MEMORY_MBS";
    String DFC_MAX_DRIVER_MEMORY_MBS = "DFC_MAX_DRIVER_MEMORY_MBS";
    String DFC_CORES_PER_WORKER = "DFC_CORES_PER_WORKER";
    String DFC_WORKER_MEM_RATIO = "DFC_WORKER_MEM_RATIO";
    /**
     * 1 * 1024 = 1024 MB.
     */
    int MIN_DFC_DRIVER_MEM = 1 * 1024;      // 1 GB by default
    int MIN_DFC_DRIVER_CORES = 2;
    int MAX_DFC_DRIVER_CORES = 16;                 // Assumption: 1 GB = 4 cores. Note: in a normal installation, memory overhead is 10%. We only allocate 90% to the executors to reserve room for overhead.
    String DFS_LICENSING_ENABLED = "DFS_LICENSING_ENABLED";
    boolean DFS_LICENSING_ENABLED_DEFAULT_VALUE = true; // set to false to skip dfs and dfc licensing, internal testing only!
    int DFC_DEFAULT_MAX_STARTUP_NUM_WORKERS = 1; // Maximum number of workers to provide resources immediately when application starts
    String DFC_MAX_STARTUP_WORKERS = "DFC_MAX_STARTUP_WORKERS";
    /**
     * Jar name and main class used to start the coordinator. Both must match the built artifact.
     */
    String ARG_DFS_JAR = "dfs-0.0.1.jar";
    String ARG_DFS_MAIN_CLASS = "com.splunk.df.search.DFSSearchCoordinator";
    String DFC_TITLE_PREFIX = "DATA_FABRIC_";
    String DFS_VERSION = "1.1.1";   // must be in sync with seq. number in APP.CONF and DFS_UI.PY
    String DFC_START_TIME_MILLIS = "DFC_START_TIME_MILLIS";
    String DFC_LAUNCH_TIME_MILLIS = "DFC_LAUNCH_TIME_MILLIS";
    String DFC_EXTRA_KRYO_CLASSES = "DFC_EXTRA_KRYO_CLASSES";
    String SEARCH_START_TIME = "_search_et";
    String SEARCH_END_TIME = "_search_lt";
    /**
     * 60 * 1000 * 1 = 60000 ms, which is one minute.
     */
    long DFC_START_TIMEOUT_MILLIS = 60 * 1000 * 1; // how long to wait for DFCLauncher to start after it's container has been allocated
    int DEFAULT_RDIN_PARTITIONS = 1000; // default number of partitions into which to divide RDIN
    /**
     * 150000L is declared as a long, while the partition count above is an int.
     */
    long DEFAULT_RDIN_PARTITION_SIZE = 150000L;
    FieldMeta RDIN_NUM_UNREAD_SRS = FieldMeta.newFieldMeta("rdin.num.unread.search.results");
    FieldMeta RDIN_PARTIAL_EXECUTION_TIMEOUTS = FieldMeta.newFieldMeta("rdin.partial.execution.timeouts");
    FieldMeta RDIN_PARTIAL_EXECUTION_TIMEOUTS_EXECUTOR = FieldMeta.newFieldMeta("rdin.partial.execution.timeouts.executor");
    FieldMeta RDIN_TOTAL_RECS_READ = FieldMeta.newFieldMeta("rdin.total.recs.read");
    FieldMeta RDIN_TOTAL_READ_TIME = FieldMeta.newFieldMeta("rdin.total.read.time");
    FieldMeta RDIN_TOTAL_WRITE_TIME = FieldMeta.newFieldMeta("rdin.total.write.time");
    FieldMeta RDIN_CACHE_READ_STATS = FieldMeta.newFieldMeta("rdin.cache.read.stats");
    String SHOW_DFC_CONSOLE_PROGRESS = "SHOW_DFC_CONSOLE_PROGRESS";
    String SPLUNK_NUM_INDEXERS = "SPLUNK_NUM_INDEXERS";
    String SPLUNK_HOME = "SPLUNK_HOME";
    String DFS_ENABLE_DFC_PROFILING = "DFS_ENABLE_DFC_PROFILING";
    String DFS_ENABLE_REMOTE_PROFILING = "DFS_ENABLE_REMOTE_PROFILING";
    int DEFAULT_REMOTE_PROFILING_PORT = 1098;  // the default port on which remote profiling is enabled for the DFC Driver; a port above 1024 is better for not requiring extra permissions
    String DFS_EXECUTOR_REMOTE_PROFILING_PORT = "DFS_EXECUTOR_REMOTE_PROFILING_PORT";
    int DEFAULT_JMX_PORT = 9010; // the default port at which to expose the jmx port to allow a remote process to connect to this driver/executor
    FieldMeta FSH_REMOTE_METRICS = FieldMeta.newFieldMeta("_fsh_metrics");
    FieldMeta FSH_CONSOLIDATED_METRICS = FieldMeta.newFieldMeta("_fsh_consolidated_metrics");
    String FSH_REMOTE_SEARCH_DURATION = "remote.duration"; // the name of the field within an SR coming back from a remote fsh that identifies the time it took to process the remote search
    String FSH_INFO = "fshServiceAccountInfo";
    String FSH_DATASET_ARRAY = "datasets";
    String FSH_DATASET_NAME = "dataset";
    String FSH_DEPLOYMENT_NAME = "federated.provider";
    String FSH_SEARCH = "search";
    String FSH_MAX_RECORD = "estimatedResultCount";
    String FSH_FIELD_COUNT = "numFields";
    String FSH_HINT = "hint";
    String FSH_DEPLOYMENT_ARRAY = "providers";
    String FSH_SERVER_TYPE = "type";
    String FSH_SERVER_IP = "ip";
    String FSH_SERVER_PORT = "splunk.port";
    String FSH_SERVICE_ACCOUNT = "splunk.serviceAccount";
    String FSH_SERVICE_APP = "splunk.app";
    String FSH_SERVICE_PASSWORD = "password";
    String FSH_MAX_REMOTE_PIPELINE = "scaledfshMaxRemotePipeline";
    String FSH_MAX_SRI_CNTR = "scaledfshMaxSriCntr";
    /**
     * Compared against a count of attached SRIs. The sixth attachment already exceeds this value.
     */
    long DEFAULT_FSH_MAX_SRI_CNTR = 5; // by default, counter fsh as free after 5 SRIs are attached to it
    String FSH_REMOTE_VERSION = "version";
    String FSH_EXECUTION_MODE = "executionMode";
    String FSH_SID = "fsh";
    String FSH_REGULAR_TYPE = "regular";
    /**
     * With the default of 5, a source tree holding 6 datasets goes to remote.
     */
    int FSH_MAX_DATASET_FOR_LOCAL = 5; // one more than this present in source tree means we go to remote
    String DFS_LOG_CONFIG = "log-dfs.cfg";
    String DFS_SEARCH_LOG_CONFIG = "log-dfs-search.cfg";
    String DFS_LOG_NAME = "dfs.log";
    String DFS_REMOTE_LOG_DIR = "phase_dfs";
    String DFS_REMOTE_LOGS = "remote_logs";
    String DISPATCH_DIR = "DISPATCH_DIR";
    String SPARK_HOME = "SPARK_HOME";
    int DEFAULT_TASKS_PER_CORE = 10;
    /**
     * For example, with 20 cores remaining at job start, 10 are used.
     */
    double DEFAULT_REMAINING_CORES_FRACTION = 0.5; // we'll use this ratio of the remaining cores at start of job when calculating dynamic allocation starting stage
    int DEFAULT_ELASTIC_START_NUM_WORKERS = 1;
    int DEFAULT_MAX_CORES_PER_WORKER = 4;
    String DFS_MAX_CORES_PER_WORKER = "DFS_MAX_CORES_PER_WORKER";
    String ELASTIC_START_NUM_WORKERS = "DFS_ELASTIC_START_NUM_WORKERS";
    String REMAINING_CORES_FRACTION = "DFS_REMAINING_CORES_FRACTION";
    String TASKS_PER_CORE = "TASKS_PER_CORE";
    int DEFAULT_MAX_KRYO_BUFFER_SIZE = 256;
    /**
     * 7200 seconds is two hours.
     */
    int DEFAULT_TASK_LOCALITY_WAIT_SECS = 7_200; // we don't want jobs to be killed because they failed to acquire locality preferred spot
    double DEFAULT_MIN_STARTUP_EXECUTOR_RATIO = 1.0; // default ratio of the minimum number of executors we wish to connect to before a spark job begins execution
    long DEFAULT_WORKER_IDLE_TIMEOUT = 60;
    String TASK_LOCALITY_WAIT_SECS = "DFS_TASK_LOCALITY_WAIT_SECS";
    String MAX_KRYO_BUFFER_SIZE_MB = "MAX_KRYO_BUFFER_SIZE_MB";
    String DFC_ENABLE_HISTORY = "ENABLE_HISTORY";
    String MIN_STARTUP_EXECUTOR_RATIO = "DFS_MIN_STARTUP_EXECUTOR_RATIO";
    String DFS_WORKER_IDLE_TIMEOUT = "DFS_WORKER_IDLE_TIMEOUT";
    String DFC_CACHE_BASE_DD = "DFC_CACHE_BASE_DD";
    String DFS_CAN_SHUTDOWN_DFC = "DFS_CAN_SHUTDOWN_DFC"; // a handy parameter to signal DFC cluster to shutdown immediately after last spark job; careful, WorkerHeartBeats then have no chance of executing
    /**
     * For example, an 8 GB worker gives 6 GB to the shuffle executor and 2 GB to the shuffle
     * service.
     */
    double DEFAULT_SH_MEM_RATIO = 0.75; // default ratio of memory in stand-alone Workers to be allocated to each shuffle executor, the rest will be used for JVM shuffle service
    String DFC_SH_MEM_RATIO = "DFC_SH_MEM_RATIO";
    String DFC_WORKER_CORES_RATIO = "DFC_WORKER_CORES_RATIO";
    int DEFAULT_MIN_WORKERS = 4;             // minimum number of workers that must be granted to a DFC app before start
    String DFS_MIN_WORKERS = "DFS_MIN_WORKERS";
    double DEFAULT_SPARSENESS_RATIO = 4.0; // this is a defined to be ratio such that a table is deemed to be sparse if it's partition['s] total size is more than 1/4 of the cache capacity
    String DFS_DATASET_SPARSENESS_RATIO = "DFS_DATASET_SPARSENESS_RATIO";
    /**
     * Environment key that overrides the default span.
     */
    int DEFAULT_DFC_PORT_SPAN = 4;           // this is a security precaution to limit the age of the /tmp/dfc-launch folder by consolidating DFC ports to a more limited span
    String DFS_DFC_PORT_SPAN = "DFS_DFC_PORT_SPAN";
    long DEFAULT_MAX_LIMIT_RECORDS = 100_000L;   // the total max number of transforming and non-transforming RDIN only records below which a non-capped job should finish
    String DFS_MAX_LIMIT_RECORDS = "DFS_MAX_LIMIT_RECORDS";
    String DFS_LOW_LATENCY_ENABLED = "DFS_LOW_LATENCY_ENABLED";
    long DEFAULT_LOW_LATENCY_EXECUTION_CUTOFF = 50_000_000L; // the total max number of records to read below which we'll run this job in standalone mode instead of dispatching to a cluster
    String DFS_LOW_LATENCY_EXECUTION_CUTOFF = "DFS_LOW_LATENCY_EXECUTION_CUTOFF";
    String LOW_LATENCY_SCRATCH_DIR = "low.latency.computation.scratch.directory";
    String ALWAYS_EXECUTE_LOW_LATENCY = "DFS_ALWAYS_EXECUTE_LOW_LATENCY";
    String DFS_SHUFFLE_COMPRESS = "DFS_SHUFFLE_COMPRESS"; // must be given value false or true
    String DFS_ENABLE_FAST_SERDES = "DFS_ENABLE_FAST_SERDES";
    String DFS_SUPPORT_POOR_NETWORK = "DFS_SUPPORT_POOR_NETWORK";
    int POOR_NETWORK_TIMEOUT_MULTIPLIER = 10;   // timeouts will be multiplied by this number
    /**
     * 300 s, 60 s and 10 retries replace the normal values given in each comment when the
     * poor-network option is set.
     */
    int DEFAULT_POOR_NETWORK_HEARTBEAT_SECS = 300; // every 5 minutes (default in normal circumstances is 1 minute)
    int DEFAULT_POOR_NETWORK_RETRY_WAIT_SECS = 60;  // wait 1 minute between retries (default in normal circumstances is 30 seconds)
    int DEFAULT_POOR_NETWORK_RETRIES = 10;   // 10 retries typically (default in normal circumstances is 3)
    /**
     * 1800 seconds is 30 minutes.
     */
    int DEFAULT_NETWORK_TIMEOUT_SECS = 1800;
    String DFS_NETWORK_TIMEOUT_SECS = "DFS_NETWORK_TIMEOUT_SECS"; // timeout on all shuffle actions
    int DEFAULT_MAX_SHUFFLE_REQUESTS_PER_EXECUTOR = 1000; // 1000 is essentially no limit, since spark concurrenecy defaults to 3 and our tasks-per-core is 10, so 30
    String DFS_MAX_SHUFFLE_REQUESTS_PER_EXECUTOR = "DFS_MAX_SHUFFLE_REQUESTS_PER_EXECUTOR";
    int DEFAULT_MAX_DRIVER_RESULTS_SIZE_GIGS = 24;  // a very large number makes this practically unlimited (default in normal circumstances is 1 GB)
    String DFS_MAX_DRIVER_RESULTS_SIZE_GIGS = "DFS_MAX_DRIVER_RESULTS_SIZE_GIGS";
    /**
     * 1280 MB is 1280 * 1048576 = 1342177280 bytes, which is below Integer.MAX_VALUE of
     * 2147483647. Values of 2048 MB or more would overflow an int byte count.
     */
    int DEFAULT_RPC_MESSAGE_MAX_SIZE_MBS = 1280;    // controls the max amount of data exchanged between executors and driver; must be lower than number of BYTES in an int
    String DFS_RPC_MESSAGE_MAX_SIZE_MBS = "DFS_RPC_MESSAGE_MAX_SIZE_MBS";
    int DEFAULT_BEFORE_REDUCE_SHRINK_PARITION_COUNT = 100_000; // wait for this many partitions per executor before performing a partition shrinking if dfc is finished
    String DFS_BEFORE_REDUCE_SHRINK_PARTITION_COUNT_THRESHOLD = "DFS_BEFORE_REDUCE_SHRINK_PARTITION_COUNT_THRESHOLD";
    /**
     * For example, 1000 partitions shrink to 800.
     */
    double DEFAULT_POST_RDIN_PARTITION_COMPACTION_RATIO = 0.8; // the ratio used in shrinking partition count to aid in reducing memory utilization
    String DFS_POST_RDIN_PARTITION_COMPACTION_RATIO = "DFS_POST_RDIN_PARTITION_COMPACTION_RATIO";
    int DEFAULT_MAX_SHUFFLE_TASKS_SUPPORTED = 150_000; // 150K shuffle tasks min of 2000 spark partitions, this value will fit into 1.2 gigs
    String DFS_MAX_SHUFFLE_TASKS_SUPPORTED = "DFS_MAX_SHUFFLE_TASKS_SUPPORTED";
    int DEFAULT_NUM_SEARCH_RESULTS_TO_PRINT = 100;
    double DEFAULT_JVM_MEM_STARTUP_RATIO = 0.4;
    String DFS_JVM_STARTUP_MEM_RATIO = "DFS_JVM_STARTUP_MEM_RATIO";
    String DFS_ALWAYS_SHRINK_PIPELINE_BEFORE_REDUCE = "DFS_ALWAYS_SHRINK_PIPELINE_BEFORE_REDUCE"; // when enabled, here is where we shrink partitions even before we finish rdin
    String DFS_COMPACT_REDUCE_PARTITIONS = "DFS_COMPACT_REDUCE_PARTITIONS"; // when enabled, a custom partitioner with ID compacting is used for the resulting reduce RDD, but it is somewhat risky, not finished
    int DEFAULT_DFS_SERVER_SOCKET_BACKLOG_SIZE = 0;
    String DFW_TO_DFC_AUTH_RETRY_TIMES = "DFW_TO_DFC_AUTH_RETRY_TIMES";
    int DEFAULT_DFW_TO_DFC_AUTH_RETRY_TIMES = 3;
    String SSLCONFIG_SERVER_SOCKET_BACKLOG_SIZE = "SSLCONFIG_SERVER_SOCKET_BACKLOG_SIZE";
    String RDIN_SERVER_SOCKET_BACKLOG_SIZE = "RDIN_SERVER_SOCKET_BACKLOG_SIZE";
    int DEFAULT_MAX_PARTIAL_EXECUTION_TIMEOUTS = 5;
    String DFS_MAX_PARTIAL_EXECUTION_TIMEOUTS = "DFS_MAX_PARTIAL_EXECUTION_TIMEOUTS";
    int DEFAULT_MAX_SRI_PARTITION_COUNT = 100; // limits the number of partitions within a single SRI
    String DFS_USE_TIME_PICKER_FOR_FSH = "DFS_USE_TIME_PICKER_FOR_FSH";
    String DFS_MAX_SRI_PARTITION_COUNT = "DFS_MAX_SRI_PARTITION_COUNT";
    /**
     * The trailing comment swallows the rest of the line, so the terminating semicolon has to sit
     * on the next line.
     */
    int DEFAULT_DFC_MIN_CORES = 2// use this as the min cores a DFC driver must request
    ;
    String DFS_MIN_DFC_CORES = "DFS_MIN_DFC_CORES";
    /**
     * The trailing comment swallows the rest of the line, so the semicolon follows on the next
     * line. This maximum should stay at or above DEFAULT_DFC_MIN_CORES.
     */
    int DEFAULT_DFC_MAX_CORES = 4// use this as the max cores a DFC driver may request
    ;
    String DFS_MAX_DFC_CORES = "DFS_MAX_DFC_CORES";
    int DEFAULT_SR_MICRO_CHUNK_SIZE = 100;
    String DFS_SR_MICRO_CHUNK_SIZE = "DFS_SR_MICRO_CHUNK_SIZE";
    String DFS_BLOCK_QUERY_FINISHED_COMMIT = "DFS_BLOCK_QUERY_FINISHED_COMMIT";
    String DFS_EXECUTION_SERIALIZER = "DFS_EXECUTION_SERIALIZER"; // javaser means JavaSerializer, kryoser means KryoSerializer
    /**
     * These two values are the only ones named for DFS_EXECUTION_SERIALIZER.
     */
    String DFS_EXECUTION_SERIALIZER_JAVA = "javaser";
    String DFS_EXECUTION_SERIALIZER_KRYO = "kryoser";
    /**
     * Kryo is the default whenever no serializer is chosen.
     */
    String DFS_DEFAULT_SERIALIZER = DFS_EXECUTION_SERIALIZER_KRYO;
    String DFS_RECORD_IP_QF_MAPPING = "DFS_RECORD_IP_QF_MAPPING";
    /**
     * The field name is the same string as the DFS_RECORD_IP_QF_MAPPING key.
     */
    FieldMeta DFS_RECORD_IP_QF_MAPPING_FIELD = FieldMeta.newFieldMeta(DFS_RECORD_IP_QF_MAPPING);
    FieldMeta DFS_IP_QF_MAPPING_HOSTKEY_FIELD = FieldMeta.newFieldMeta("DFS_IP_QF_MAPPING_HOSTKEY");
}
