/*
 * Gathers the compute layer's shared constants: engine kinds, memory and partition defaults,
 * setting names, Splunk command names with their transformer class names, prestats field prefixes,
 * port bases and FieldMeta keys. Interface fields are implicitly public, static and final, and the
 * interface extends DFSSearchConstants, so an implementing type sees both sets of names
 * unqualified. Primitives and Strings set from literals or from concatenations of constants are
 * compile-time constants that javac copies into the classes that read them, so a changed value
 * only reaches classes that are recompiled. Fields set by a method call or by new are filled in
 * when the interface is initialized.
 */
package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.df.search.DFSSearchConstants;

public interface ComputeEngineConstants extends DFSSearchConstants {
    /**
     * Four values in declaration order, so ordinal() runs from 0 for SPARK to 3 for OTHER;
     * inserting a value in the middle shifts the ordinals of every value after it.
     */
    enum EngineType {
        SPARK, SPLUNK, FLINK, OTHER
    }

    /**
     * 12 * 1024 is evaluated in int arithmetic to 12288 and then widened, so the field holds
     * 12288.0; DEFAULT_DRIVER_MEMORY_MBS likewise holds 4 * 1024 = 4096.0.
     */
    double DEFAULT_EXECUTOR_MEMORY_MBS = 12 * 1024;
    double DEFAULT_PARTITION_SIZE = 150000;
    double DEFAULT_DRIVER_MEMORY_MBS = 4 * 1024;

    String DFC_EXECUTOR_MEMORY_MBS = "executor.memory.mbs";
    String DFC_DRIVER_MEMORY_MBS = "driver.memory.mbs";
    String DFC_DRIVER_CORES = "driver.cores";
    String EXECUTION_HINTS = "execution.hints";
    String SPARK_APPNAME = "SplunkScalableDataComputeInfrastructure";
    /**
     * The engine classes are named as text, not as class literals, so the compiler does not check
     * that they exist, and moving or renaming a class leaves these strings unchanged.
     */
    String SPARK_COMPUTE_ENGINE_CLASS = "com.splunk.df.search.compute.spark.SparkComputeEngine";
    String SPLUNK_COMPUTE_ENGINE_CLASS = "com.splunk.df.search.compute.splunkcompute.SplunkComputeEngine";
    String TRANSFORMER_REGISTRY = "dfs.dataset.transformer.registry";

    String HEAD_IMPOSED_LIMIT = "headImposedLimit"; // head with this op id is imposed head limit
    /**
     * This 100000 is a separate literal from the equal values of LIGHT_HEAD_MAX, MAX_SEED_RANGE,
     * MAX_BULK_FETCH_SIZE and defaultChunkSize further down, so changing one leaves the others as
     * they are.
     */
    int DEFAULT_MAX_HEAD_LIMIT = 100000;
    String MAX_HEAD_LIMIT = "MAX_HEAD_LIMIT";

    /**
     * Built by SearchResult.FieldMeta.newFieldMeta during interface initialization; unlike the
     * String constants, it is not a compile-time constant, so readers get it through this field
     * rather than as an inlined copy.
     */
    SearchResult.FieldMeta INDEX_FIELD_NAME = SearchResult.FieldMeta.newFieldMeta("index");

    /**
     * Lower-case command names; each of the sixteen names from fields through mvexpand has a
     * matching transformer class-name constant below, while unknown has none.
     */
    String SPLUNK_FIELDS_CMD = "fields";
    String SPLUNK_HEAD_CMD = "head";
    String SPLUNK_JOIN_CMD = "join";
    String SPLUNK_REVERSE_CMD = "reverse";
    String SPLUNK_STATS_CMD = "stats";
    String SPLUNK_SORT_CMD = "sort";
    String SPLUNK_TABLE_CMD = "table";
    String SPLUNK_TAIL_CMD = "tail";
    String SPLUNK_UNION_CMD = "union";
    String SPLUNK_DEDUP_CMD = "dedup";
    String SPLUNK_RENAME_CMD = "rename";
    String SPLUNK_REST_CMD = "rest";
    String SPLUNK_WHERE_CMD = "where";
    String SPLUNK_NOOP_CMD = "noop";
    String SPLUNK_EVAL_CMD = "eval";
    String SPLUNK_MVEXPAND_CMD = "mvexpand";
    SearchResult.FieldMeta BUCKET_NAME = SearchResult.FieldMeta.newFieldMeta("bucket");
    String SPLUNK_UNKNOWN_CMD = "unknown";

    String UNKNOWN_FIELD_VALUE = "{UKNOWN_FIELD_VALUE}";
    String FIELD_DELIM = "{$$$}";
    String EXTERNAL_COMMAND_METADATA_REGISTRY = "externalCommandMetdataRegistry";

    /**
     * Fully qualified transformer class names held as plain text, one for each command above plus
     * ExternalTransformerImpl; as with the engine names, the compiler does not check them against
     * real classes.
     */
    String SPLUNK_EXTERNAL_CMD_TRANSFOMER = "com.splunk.df.search.compute.transformers.ExternalTransformerImpl";
    String SPLUNK_FIELDS_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.FieldsTransformer";
    String SPLUNK_HEAD_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.HeadTransformer";
    String SPLUNK_JOIN_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.JoinTransformer";
    String SPLUNK_REVERSE_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.ReverseTransformer";
    String SPLUNK_STATS_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.StatsTransformer";
    String SPLUNK_SORT_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.SortTransformer";
    String SPLUNK_TABLE_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.TableTransformer";
    String SPLUNK_TAIL_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.TailTransformer";
    String SPLUNK_UNION_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.UnionTransformer";
    String SPLUNK_DEDUP_CMD_TRANSFOMER = "com.splunk.df.search.compute.transformers.DedupTransformer";
    String SPLUNK_RENAME_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.RenameTransformer";
    String SPLUNK_REST_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.RestTransformer";
    String SPLUNK_WHERE_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.WhereTransformer";
    String SPLUNK_NOOP_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.NoopTransformer";
    String SPLUNK_EVAL_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.EvalTransformer";
    String SPLUNK_MVEXPAND_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.MvexpandTransformer";

    /**
     * Short transformer names, written as separate literals rather than taken from the class names
     * above. Some, such as SearchTransformer, NSPTransformer and RdinTransformer, have no
     * class-name constant above, and FSH_TRANSFORMER alone begins with a lower-case letter.
     */
    String EVAL_TRANSFORMER = "EvalTransformer";
    String FIELDS_TRANSFORMER = "FieldsTransformer";
    String HEAD_TRANSFORMER = "HeadTransformer";
    String JOIN_TRANSFORMER = "JoinTransformer";
    String REVERSE_TRANSFORMER = "ReverseTransformer";
    String SEARCH_TRANSFORMER = "SearchTransformer";
    String SORT_TRANSFORMER = "SortTransformer";
    String STATS_TRANSFORMER = "StatsTransformer";
    String TABLE_TRANSFORMER = "TableTransformer";
    String TAIL_TRANSFORMER = "TailTransformer";
    String UNION_TRANSFORMER = "UnionTransformer";
    String WHERE_TRANSFORMER = "WhereTransformer";
    String RENAME_TRANSFORMER = "RenameTransformer";
    String NOOP_TRANSFORMER = "NoopTransformer";
    String NSP_TRANSFORMER = "NSPTransformer";
    String SPLUNK_RDIN_TRANSFORMER = "RdinTransformer";
    String SPLUNK_REST_TRANSFORMER = "SplunkRestTransformer";
    String EXTERNAL_TRANSFORMER = "ExternalTransformer";
    String DEDUP_TRANSFORMER = "DedupTransformer";
    String REST_TRANSFORMER = "RestTransformer";
    String MVEXPAND_TRANSFORMER = "MvexpandTransformer";
    String FSH_TRANSFORMER = "fshTransformer";

    /**
     * The prestats names are built by compile-time concatenation onto psrsvd_. For example,
     * PRESTATS_COUNT_FIELD is psrsvd_gc and PRESTATS_FIELD_SUM_PREFIX is psrsvd_sm_. Min and max
     * each have a plain prefix (nn_, nx_) and a _STR prefix (sn_, sx_).
     */
    String PRESTATS_PREFIX = "psrsvd_";
    String PRESTATS_COUNT_FIELD = PRESTATS_PREFIX + "gc";
    String COUNT_FIELD = "count";
    String PRESTATS_FIELD_COUNT_PREFIX = PRESTATS_PREFIX + "ct_";
    String PRESTATS_FIELD_VALID_COUNT_PREFIX = PRESTATS_PREFIX + "nc_";
    String PRESTATS_FIELD_EARLIEST_PREFIX = PRESTATS_PREFIX + "et_";
    String PRESTATS_FIELD_FIRST_PREFIX = PRESTATS_PREFIX + "fi_";
    String PRESTATS_FIELD_LAST_PREFIX = PRESTATS_PREFIX + "la_";
    String PRESTATS_FIELD_LIST_PREFIX = PRESTATS_PREFIX + "li_";
    String PRESTATS_FIELD_LATEST_PREFIX = PRESTATS_PREFIX + "lt_";
    String PRESTATS_FIELD_MIN_PREFIX = PRESTATS_PREFIX + "nn_";
    String PRESTATS_FIELD_MIN_PREFIX_STR = PRESTATS_PREFIX + "sn_";
    String PRESTATS_FIELD_MAX_PREFIX = PRESTATS_PREFIX + "nx_";
    String PRESTATS_FIELD_MAX_PREFIX_STR = PRESTATS_PREFIX + "sx_";
    String PRESTATS_FIELD_PERC_PREFIX = PRESTATS_PREFIX + "rd_";
    String PRESTATS_FIELD_SPARKLINE_PREFIX = PRESTATS_PREFIX + "sl_";
    String PRESTATS_FIELD_SUM_PREFIX = PRESTATS_PREFIX + "sm_";
    String PRESTATS_FIELD_SUMSQ_PREFIX = PRESTATS_PREFIX + "ss_";
    /**
     * The sparkline names c, nc, s, ss, min, max and v are written without the psrsvd_ prefix.
     */
    String PRESTATS_SPARKLINE_COUNT_FIELD = "c";
    String PRESTATS_SPARKLINE_VALID_COUNT_FIELD = "nc";
    String PRESTATS_SPARKLINE_SUM_FIELD = "s";
    String PRESTATS_SPARKLINE_SUMSQ_FIELD = "ss";
    String PRESTATS_SPARKLINE_MIN_FIELD = "min";
    String PRESTATS_SPARKLINE_MAX_FIELD = "max";
    String PRESTATS_SPARKLINE_VALUE_FIELD = "v";
    String MULTI_VALUED_FIELD_PREFIX = "__mv_";
    String STATS_SPARKLINE_MARKER = "##__SPARKLINE__##";

    String NUM_CORES = "numCores";
    String SPLUNK_SEARCH_HEADS = "splunkSearchHeads"; // Note.  This prop is not defined as a DS. This is defined as a
                                                      // Collection<String> in jobProperties
    SearchResult.FieldMeta SPLUNK_SEARCH_HEAD = SearchResult.FieldMeta.newFieldMeta("splunkSearchHead");

    /**
     * 600 seconds is ten minutes.
     */
    int SPLUNK_REST_SEARCH_TIMEOUT_SECS = 600;
    String DFS_REMOTE_SEARCH_TIMEOUT_SECS = "DFS_REMOTE_SEARCH_TIMEOUT_SECS";
    SearchResult.FieldMeta EARLIEST_TIME_SEEN = SearchResult.FieldMeta.newFieldMeta("earliestTimeSeen");
    SearchResult.FieldMeta LATEST_TIME_SEEN = SearchResult.FieldMeta.newFieldMeta("latestTimeSeen");
    String AGGREGATE_NODE = "aggregateNode";
    SearchResult.FieldMeta AGGREGATOR_FUNCTION = SearchResult.FieldMeta.newFieldMeta("aggregatorFunction");
    SearchResult.FieldMeta SPARKLINE_INTERVAL = SearchResult.FieldMeta.newFieldMeta("sparklineInterval");
    SearchResult.FieldMeta PERC_VALUE = SearchResult.FieldMeta.newFieldMeta("percValue");
    String EVENT_RECEIVERS_MAP_DD = "eventReceiversMapDD";
    String NUM_SPLUNK_INDEXERS = "numSplunkIndexers";
    String BASE_INPUT_DD = "baseInputDD";
    String NUM_REMOTE_SEARCHES = "numRemoteSearches";
    String DEFAULT_CUSTOM_TRANSFORMER = "externalSource";

    /**
     * Written out in full rather than as PRESTATS_PREFIX + "vm_". It has the same leading text
     * today, but it would not follow a change to PRESTATS_PREFIX.
     */
    String PRESTATS_MULTIVALUED_FIELD_PREFIX = "psrsvd_vm_";

    /**
     * SPLUNK_TIME_FIELD wraps this name. The default dedup sort field near the end spells "_time"
     * out again instead of using this constant.
     */
    String SPLUNK_TIME_FIELD_NAME = "_time";
    SearchResult.FieldMeta SPLUNK_TIME_FIELD = SearchResult.FieldMeta.newFieldMeta(SPLUNK_TIME_FIELD_NAME);
    /**
     * Computed once, during interface initialization, from the FieldMeta object above. Because it
     * comes from a method call, it is not inlined, and it matches a later
     * SPLUNK_TIME_FIELD.hashCode() call only while that object's hash code stays the same.
     */
    int SPLUNK_TIME_FIELD_HASHCODE = SPLUNK_TIME_FIELD.hashCode();

    // DFC may add this field to fields meta
    SearchResult.FieldMeta SPLUNK_INDEX_TIME_FIELD = SearchResult.FieldMeta.newFieldMeta("_indextime");
    /**
     * Same pattern as SPLUNK_TIME_FIELD_HASHCODE, taken once from the _indextime FieldMeta.
     */
    int SPLUNK_INDEX_TIME_FIELD_HASHCODE = SPLUNK_INDEX_TIME_FIELD.hashCode();

    String NUM_BUCKETS = "maxNumberOfBuckets";
    String BUCKET_REPEATS = "numBucketRepeats";
    SearchResult.FieldMeta SEED_VALUE_KEY = SearchResult.FieldMeta.newFieldMeta("__internal_seedValueKey");
    String SEED_REPEAT_KEY = "__internal_seedRepeatKey";

    int MAX_UNCACHED_SEED = 10;

    long ALLOWED_MEMORY_USAGE_PCTG = 80;

    /**
     * Made with new String, so each is a distinct object from the interned literal of the same
     * text. A == test against it is true only for this very object, while equals matches any
     * string with the same characters. Because of new, neither is a compile-time constant, and
     * neither is inlined into callers.
     */
    String LHS_VALUE_NOTFOUND = new String("join.lhs.key.value.notfound");
    String RHS_VALUE_NOTFOUND = new String("join.rhs.key.value.notfound");

    String USE_SPLIT_INDEXES = "useSplitIndexes";
    long SPLUNK_CHILD_PROCESS_BUFFER_READ_WAIT_TIME_MAX = 120000;
    long LIGHT_HEAD_MAX = 100000;
    long MAX_JOIN_CARTESIAN_ALLOWED = 10000000;
    String MAX_JOIN_CARTESIAN_ALLOWED_NAME = "MAX_JOIN_CARTESIAN_ALLOWED";

    long APPROX_1G_BUCKET_EVENTS = 5000000;
    long REDUCE_PARTITION_SIZE_1G_BUCKET = 40000;
    long LIGHT_JOIN_PARTITION_SIZE = 800;
    long SORT_PARTITION_SIZE = 13333;
    long JOIN_PARTITION_SIZE = 2000;
    long MAP_PARTITION_SIZE = 200000;
    long HEAVY_JOIN_PARTITION_SIZE = 80;
    int DEFAULT_PARTITION_BOOST = 10;

    String SOFT_CONTAINER_SERVICE = "softContainerService";
    String FELIX_SOFT_CONTAINER_SERVICE = "felixSoftContainerService";
    String DFS_COMPUTE_SDK_PACKAGE = "com.splunk.df.search.compute.sdk";

    double MAX_PARTITIONS_POSSIBLE_ON_4G_DRIVER = 300000;
    double DEFAULT_SORT_PARTITION_RATIO_TO_REDUCE = 1.0;
    String SORT_PARTITION_TO_REDUCE_RATIO = "SORT_PARTITION_TO_REDUCE_RATIO";
    String DFC_CONCURRENT_SEARCHES = "dfc.concurrent.searches";

    String SPLUNK_CONF = "splunkConf";
    String SPLUNK_PEERS = "splunkpeers";
    String COMMAND_NODE = "command.node";
    String RETAIN_MULTI_VALUE_FIELDS = "retain.multi.value.fields";

    /**
     * The final modifier adds nothing here, since every interface field is already public, static
     * and final.
     */
    final String NUM_FIELDS = "numfields";
    long DEFAULT_MAX_REDUCE_PARTITION_SIZE = 500000;
    String MAX_REDUCE_PARTITION_SIZE = "MAX_REDUCE_PARTITION_SIZE";
    double DEFAULT_NUM_FIELDS = 2;

    int DEFAULT_SHRINK_RATIO = 1; // == NO SHRINK
    String DFS_PARTITION_SHRINK_RATIO_FOR_INTERMEDIARIES = "DFS_PARTITION_SHRINK_RATIO_FOR_INTERMEDIARIES";

    // Default list_maxsize is 100
    SearchResult.FieldMeta LIST_MAX_SIZE = SearchResult.FieldMeta.newFieldMeta("list_maxsize");
    int SR_HASH_MAP_SIZE = 100;
    String LIMITS = "limits";
    String STATS = "stats";
    /**
     * Holds 100, the same number as the list_maxsize note above; the LIST_MAX_SIZE FieldMeta
     * carries only the name, not this value.
     */
    int DEFAULT_LIST_SIZE = 100;

    SearchResult.FieldMeta SRI_START_TIME = SearchResult.FieldMeta.newFieldMeta("_startTime");
    SearchResult.FieldMeta SRI_END_TIME = SearchResult.FieldMeta.newFieldMeta("_endTime");
    String DEFAULT_ZERO_SEARCH_TIME = "0";

    String SRS_META_INFO = "srsMetaInfo";
    String SID = "sid";

    int SEARCH_RESULT_QUEUE_SIZE_12G = 500;
    String SEARCH_RESULT_QUEUE_SIZE_12G_EXEC = "SEARCH_RESULT_QUEUE_SIZE_12G_EXEC";
    int defaultChunkSize = 100000;
    String CHUNK_FILE_EXTN = "chunk";
    long NIO_SELECTOR_TIMEOUT_MILLIS = 1000; //1 sec
    int NUM_CHUNKS_PER_CONNECTION_12G = 3;
    /**
     * Set from NUM_CHUNKS_PER_CONNECTION_12G, which is itself a compile-time constant, so this is
     * also 3 and is inlined as 3; changing the 12G value changes both.
     */
    int MAX_NUM_CHUNKS_PER_CONN = NUM_CHUNKS_PER_CONNECTION_12G;
    String NUM_CHUNKS_PER_CONN_12G_EXEC = "NUM_CHUNKS_PER_CONN_12G_EXEC";
    String MAX_NUM_CHUNKS_PER_CONN_ENV = "MAX_NUM_CHUNKS_PER_CONN";

    int DFC_SEARCH_RESULTS_RECEIVER_PORT = 19000;
    int DFC_SEARCH_RESULTS_RECEIVER_PORT_COUNT = 10000;
    /**
     * 29000 equals DFC_SEARCH_RESULTS_RECEIVER_PORT plus DFC_SEARCH_RESULTS_RECEIVER_PORT_COUNT
     * (19000 + 10000), but it is a literal, so changing either of those constants does not move
     * it.
     */
    int DFC_SSL_CONFIG_RECEIVER_PORT = 29000; /* receiver port + 10000*/
    int DFC_SSL_CONFIG_RECEIVER_PORT_COUNT = 500;
    int RECEIVER_QUEUE_WAIT_TIME_MILLIS = 10;  // 10 millis
    String DFC_CORES_PER_EXECUTOR = "cores.per.executor";
    int MAX_SEED_RANGE = 100000;
    double DEFAULT_CORES_PER_EXECUTOR = 4.0;
    int MAX_BULK_FETCH_SIZE = 100000;
    String EXTRAS = "extras";
    SearchResult.FieldMeta SPL = SearchResult.FieldMeta.newFieldMeta("spl");
    /**
     * Made with new String, so it is a distinct object: == against a literal "" is false even
     * though equals is true.
     */
    String EMPTY_STRING_FIELD = new String("");
    int MAX_RECORDS_TO_PRINT_TO_LOG = 1000;

    double QUANTILE_DIGEST_COMPRESSION = 100.0; // Default quantile digest compression.

    long DEFAULT_NEXT_RDOUT_SR_TIMEOUT_MILLIS = 30000; // 30 sec.
    String NEXT_RDOUT_SR_TIMEOUT_MILLIS = "NEXT_RDOUT_SR_TIMEOUT_MILLIS";
    String DFS_ABORT_ON_RDOUT_TIMEOUT = "DFS_ABORT_ON_RDOUT_TIMEOUT";

    int DEFAULT_NUM_PARS_PER_CORE = 100;
    String NUM_RDIN_PARS_PER_CORE = "NUM_RDIN_PARS_PER_CORE";

    /**
     * 1000000000 is below Integer.MAX_VALUE (2147483647), so it compiles as an int literal and is
     * widened to long without an L suffix.
     */
    long DEFAULT_NUM_RDOUT_RECORDS = 1000000000;
    String MAX_NUM_RDOUT_RECORDS = "MAX_NUM_RDOUT_RECORDS";

    /**
     * The fsh settings mix FieldMeta keys with plain String keys such as FSH_REMOTE_SID_MAP and
     * FSH_EXECUTION; the two kinds have different types, so one cannot be passed where the other
     * is expected.
     */
    SearchResult.FieldMeta FSH_LOCAL_SID_FOR_REMOTE = SearchResult.FieldMeta.newFieldMeta("localSidForRemote");
    SearchResult.FieldMeta FSH_REMOTE_SID_FOR_REMOTE = SearchResult.FieldMeta.newFieldMeta("remoteSidForRemote");
    SearchResult.FieldMeta FSH_SID_TO_NUM_PEER_MAP = SearchResult.FieldMeta.newFieldMeta("sidToNumPeerMap");
    SearchResult.FieldMeta FSH_IP_LIST_TO_DISTRIBUTE = SearchResult.FieldMeta.newFieldMeta("fshIPListToDistribute");
    String FSH_REMOTE_SID_MAP = "fshRemoteSidMap";
    SearchResult.FieldMeta FSH_DATASET_LIST = SearchResult.FieldMeta.newFieldMeta("fshDatasetList");
    SearchResult.FieldMeta FSH_DEPLOYMENT = SearchResult.FieldMeta.newFieldMeta("fshDeploymentList");
    SearchResult.FieldMeta FSH_CONNECTION_ID = SearchResult.FieldMeta.newFieldMeta("fshConnnectionID");
    String FSH_REMOTE_FIELDNUM_MAP = "fshRemoteFieldNumMap";
    String FSH_EXECUTION = "fshExecution";
    String FSH_EXECUTION_TYPE = "fshExecutionType";
    String FSH_DFS_WORKERS = "dfsWorkers";
    String FSH_SCALED_INFO = "fshScaledInfo";
    String FSH_PARTITION_POLICY = "partition_method";
    String FSH_ORIGINAL_USER = "original_user";

    /**
     * Key remote_log_download_mode, with the string values enabled and disabledSavedSearches
     * declared below and a boolean default of false.
     */
    SearchResult.FieldMeta FETCH_REMOTE_SEARCH_LOG = SearchResult.FieldMeta.newFieldMeta("remote_log_download_mode");
    boolean DEFAULT_FETCH_REMOTE_SEARCH_LOG = false;
    String FETCH_REMOTE_SEARCH_LOG_ENABLED = "enabled";
    String FETCH_REMOTE_SEARCH_LOG_DISABLED_SS = "disabledSavedSearches";

    SearchResult.FieldMeta IS_SAVED_SEARCH = SearchResult.FieldMeta.newFieldMeta("is_saved_search");

    /**
     * The L suffix is required: 10000000000 exceeds Integer.MAX_VALUE (2147483647), so it would
     * not compile as an int literal. DEFAULT_MAX_RECORDS_COUNT uses the same value with the same
     * suffix.
     */
    long DEFAULT_MAX_JOIN_COUNT = 10000000000L;
    String MAX_JOIN_COUNT = "DFS_MAX_JOIN_COUNT";

    double BOOST_RDIN = 2.0d;
    String RDIN_BOOST = "DFS_RDIN_BOOST";

    long DEFAULT_MAX_SORT_SEED = 1000L;

    /**
     * The int literal 2 is widened, so the field holds 2.0.
     */
    double DEFAULT_PAR_BOOST_POST_JOIN = 2;
    String PAR_BOOST_POST_JOIN = "PAR_BOOST_POST_JOIN";

    // Accepts long string value as parameter and throws exception if the cumulative sum of seed values for sort operator exceeds the value given by this.
    String MAX_SORT_SEED = "DFS_MAX_SORT_SEED";
    String RECORD_JOIN_INPUTS = "DFS_RECORD_JOIN_INPUTS";
    int DEFAULT_UNION_MAX_PAR_BOOST = 1;
    String UNION_MAX_PAR_BOOST = "DFS_UNION_MAX_PARTITION_BOOST";

    SearchResult.FieldMeta FIELD_NAME_FIELD = SearchResult.FieldMeta.newFieldMeta("__field_name_field");

    String DFS_FAST_STARTUP = "DFS_FAST_STARTUP";
    int DFC_DEFAULT_MAX_NUM_WORKERS = 100;
    String DFC_MAX_WORKERS = "DFC_MAX_WORKERS";
    long DFC_DEFAULT_WORKER_START_WAIT_TIME_MILLIS = 2000;  // 2 sec
    String DFC_WORKER_START_WAIT_TIME_MILLIS = "DFC_WORKER_START_WAIT_TIME_MILLIS";

    String DFS_ELASTIC_MODE_ENABLED = "DFS_ELASTIC_MODE_ENABLED";
    String KEY_FORM_PREFIX = "__key__";
    String VAL_FORM_PREFIX = "__val__";
    String TEMP_RECORD_SEPARATOR = "$$EOR$$";
    String SERDES_TYPE = "DFS_SERDES_TYPE";

    // The number of attempts to create file or temp file
    int MAX_FILE_CREATION_ATTEMPTS = 10;

    // max parsize multiplier configuration
    double DEFAULT_MAX_PARSIZE_MULTIPLIER = 0.8D;
    String DFS_MAX_PARSIZE_MULTIPLIER = "DFS_MAX_PARSIZE_MULTIPLIER";

    // control partition file location for split calculations
    String PARTITION_FILES_ROOT = "PARTITION_FILES_ROOT";

    // check pars limit when driver of dfs jobs
    String DFS_CHECK_MAX_PARS_FOR_DRIVER = "DFS_CHECK_MAX_PARS_FOR_DRIVER";

    SearchResult.FieldMeta HEAD_N = SearchResult.FieldMeta.newFieldMeta("headn");
    int HEAD_N_DEFAULT = 0; // If no int is associated to head, run all the records.

    long DEFAULT_MAX_RECORDS_COUNT  = 10000000000L; // DFS_MAX_RECORDS_COUNT
    String DFS_MAX_RECORDS_COUNT = "DFS_MAX_RECORDS_COUNT";

    String DFS_PARTIAL_EXECUTION = "DFS_PARTIAL_EXECUTION";

    long DEFAULT_PARTIAL_EXECUTION_TIMEOUT_SECS  = 30L;
    String DFS_PARTIAL_EXECUTION_TIMEOUT_SECS = "DFS_PARTIAL_EXECUTION_TIMEOUT_SECS";

    int DEFAULT_MAX_PARTITION_SIZE_BOOST  = 4;
    String DFS_MAX_PARTITION_SIZE_BOOST = "DFS_MAX_PARTITION_SIZE_BOOST";

    /**
     * Its text, SPARK_LOCAL_IP, differs from the constant's own name, so searching the code for
     * the text will not find this name.
     */
    String DFS_LOCAL_IP_PROPERTY = "SPARK_LOCAL_IP";

    boolean DEFAULT_AUTO_DETECT_JOIN_STATS_CALCULATION  = true;
    String DFS_AUTO_DETECT_JOIN_STATS_CALCULATION = "DFS_AUTO_DETECT_JOIN_STATS_CALCULATION";

    long DEFAULT_RDIN_SAMPLE_SIZE = 10L;
    String DFS_RDIN_SAMPLE_SIZE = "DFS_RDIN_SAMPLE_SIZE";

    String DFS_SORT_FILTER_PRIOR_SHUFFLE = "DFS_SORT_FILTER_PRIOR_SHUFFLE";

    String DFS_USE_NEW_DEDUP_EXECUTION = "DFS_USE_NEW_DEDUP_EXECUTION";

    SearchResult.FieldMeta DFS_MAIN_SEARCH_RESULT_REF  = SearchResult.FieldMeta.newFieldMeta("DFS_MAIN_SEARCH_RESULT_REF");

    /**
     * Built once during interface initialization as an ascending SortNode on "_time", and every
     * reader of this field shares that one instance. The field name is its own literal, not
     * SPLUNK_TIME_FIELD_NAME, so changing that constant's text would leave this sort on _time.
     */
    IOrdering DFS_DEDUP_DEFAULT_TIME_SORT_FIELD = new SortNode("_time", SortOrder.ASC);

    long DFS_SRS_COUNTER_BATCH = 10000;

    /**
     * Slash-separated paths. The first segment of each is the same text as SPLUNK_CONF, and the
     * list_maxsize path ends in the same text as STATS followed by the LIST_MAX_SIZE name. Both
     * are full literals, so none of those constants feeds into them.
     */
    String DFS_CONF_USE_NEW_DEDUP_EXECUTION = "splunkConf/limits.conf/dfs::transformers/enable_new_dedup_execution";
    String DFS_CONF_STATS_LIST_MAX_SIZE = "splunkConf/limits.conf/stats/list_maxsize";
}
