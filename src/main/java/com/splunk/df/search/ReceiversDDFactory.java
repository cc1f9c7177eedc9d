/*
 * Builds a distributed dataset of receiver endpoints and the list of their addresses. It sizes a
 * placeholder dataset from the root and maps each partition to one call on
 * NIOSearchResultsReceiverManager that returns a record holding a receiver host and port. It then
 * caches that dataset and collects the distinct host/port pairs back at the caller.
 * createReceiversDD is the entry point. getReceiversDD reads tuning values from environment
 * variables through the small getter methods and ships them to every partition in a map keyed by
 * the variable names. Most getters fall back to a constant from the implemented constants
 * interfaces when their variable is absent or does not parse.
 */
package com.splunk.df.search;

import com.splunk.commons.search.HostPort;
import com.splunk.df.search.compute.ComputeEngine;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.MapPartitioner;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor;
import com.splunk.df.security.SSLConfig;
import com.splunk.df.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ReceiversDDFactory implements DFSSearchConstants, ComputeEngineConstants {
    static final Logger logger = Logger.getLogger(ReceiversDDFactory.class);

    /**
     * Returns the cached receivers dataset together with the host/port list read from it. numPars
     * may be raised in fast-startup mode before it sizes the dataset. The timing values only feed
     * the job description and the log.
     */
    public static Pair<DistributedDataset, List<HostPort>> createReceiversDD(DistributedDataset root, int startPort,
            int portCount, int numPars, int keyStoreProviderPort, String host, int numCores,
            boolean isFSHExecution, int numCoresPerExecutor, int numExecutors,
            ComputeEngine engine, long estimatedEventCount, boolean lowLatencyMode, int dfcDriverCores,
            int dfwToDfcAuthRetryTimes, int rdinServerSocketBacklogSize) {
        long start = System.currentTimeMillis();
        // Both system properties must hold parseable longs; if either is missing, Long.valueOf
        // throws NumberFormatException before any dataset work starts.
        long dfcStartTimeMillis = Long.valueOf(System.getProperty("DFC_START_TIME_MILLIS"));
        long dfcLaunchTimeMillis = Long.valueOf(System.getProperty("DFC_LAUNCH_TIME_MILLIS"));
        long durationSinceStart = start - dfcStartTimeMillis;
        long durationSinceLaunch = start - dfcLaunchTimeMillis;
        String message = String.format("rdin -> pars: %d, event count: %d since DFM's dispatcher: %d millis, since DFC start: %d millis",
                numPars, estimatedEventCount, durationSinceLaunch, durationSinceStart);
        engine.setCurrentJobDescription(message);
        logger.info(message);
        DistributedDataset placeholdersdd = root;
        boolean repartition = false;
        
        logger.info(String.format("DFS worker info before construction of receivers dd ->"));
        logger.info(String.format("number of workers before constructing receivers: %d", engine.numActiveWorkers()));
        // In normal startup the placeholders number numCores * tasksPerCore. For example, 4 cores
        // and 2 tasks per core give 8 placeholders, and with numPars 12 the dataset is
        // repartitioned up to 12. In fast startup the root's records are kept and the dataset is
        // always repartitioned. Outside low latency mode numPars becomes the larger of numCores *
        // tasksPerCore and numPars, so 4 * 2 = 8 against 6 gives 8.
        if (!Utils.isFastStartup()) {
            List<SearchResult> placeholders = getReceiverPlaceholders(startPort, numPars, numCores);
            // The placeholders' contents are never read by the mapping in getReceiversDD. Only the
            // partition count they produce matters, because each partition yields one receiver
            // record.
            placeholdersdd = placeholdersdd.resetSearchResults(placeholders, placeholders.size());
            if (placeholders.size() < numPars) {
                repartition = true;
                logger.info(String.format("placeholders size: %d, num pars: %d - hence partition count of dd "
                                + "will be increased to num pars: %d", placeholders.size(), numPars, numPars));
            }
        } else {
            if (!lowLatencyMode) {
                int tasksPerCore = Utils.getTasksPerCore();
                logger.info(String.format("fast mode execution - will use the num pars: %d or num cores: %d * tasks per core: %d"
                        + " whichever is higher", numPars, numCores, tasksPerCore));
                numPars = Math.max(numCores * tasksPerCore, numPars);
            }
            repartition = true;
        }
        if (repartition) {
            int oldPars = placeholdersdd.partitions();
            // The partition count set here is the number of mapPartitions calls, and so the number
            // of receiver requests made.
            placeholdersdd = placeholdersdd.repartition(numPars);
            logger.info(String.format("repartitioned placeholders dd from: %d, to: %d", oldPars, placeholdersdd.partitions()));
        }
        logger.info(String.format("constructed placeholders dataset with %d partitions", placeholdersdd.partitions()));
        // get host port of the receivers per partition of the placeholder
        // dataset
        DistributedDataset receiversdd = getReceiversDD(placeholdersdd, startPort, portCount, keyStoreProviderPort, 
                Utils.getLocalHostAddress(), SSLConfig.getInstance().getTlsProtocol(), isFSHExecution, numCoresPerExecutor,
                lowLatencyMode, dfcDriverCores, dfwToDfcAuthRetryTimes, rdinServerSocketBacklogSize);
        // The cached dataset is the one read by the optional count and by getHostPorts, and it is
        // also the dataset returned to the caller.
        receiversdd = receiversdd.cacheDisk();
        // The count runs only when debug logging is on, because counting evaluates the whole
        // dataset; its result is still logged at info level.
        if(logger.isDebugEnabled()){
            long numReceivers = receiversdd.count();
            logger.info(String.format("number of rdin receivers: %d, number of partitions: %d", numReceivers, receiversdd.partitions()));
        }
        List<HostPort> hostPorts = getHostPorts(receiversdd, numCores);
        logger.info(String.format("time taken to read the host ports {%s}, is %d millis; total host ports: %d", hostPorts.toString(),
                System.currentTimeMillis() - start, hostPorts.size()));
        logger.info(String.format("number of workers post construction of receivers: %d", engine.numActiveWorkers()));
        return new Pair<DistributedDataset, List<HostPort>>(receiversdd, hostPorts);
    }

    /**
     * Caps the partition count at numCores before retrieving. For example, 16 partitions with 4
     * cores are fetched as 4. The method then reads every record to the caller, skips empty ones
     * and gathers the pairs in a HashSet, so the returned list has set order, not partition order.
     * Any failure, including a malformed record, is logged and rethrown as a RuntimeException that
     * carries the cause.
     */
    private static List<HostPort> getHostPorts(DistributedDataset receiversdd, int numCores) {
        try {
            int fetchPars = receiversdd.partitions();
            if (fetchPars > numCores) {
                fetchPars = numCores;
            }
            receiversdd = receiversdd.repartition(fetchPars);
            Iterator<SearchResult> srs = receiversdd.retrieve();
            HashSet<HostPort> hostPorts = new HashSet<HostPort>();
            while (srs.hasNext()) {
                SearchResult sr = srs.next();
                if (sr.isEmpty()) {
                    continue;
                }
                // Each non-empty record must carry both the host and the port key. If either is
                // missing, toString throws NullPointerException, and a non-numeric port throws
                // NumberFormatException; both reach the catch below.
                String host = sr.getDataMap().get(DFC_RECEIVER_HOST).toString();
                int port = Integer.valueOf(sr.getDataMap().get(DFC_RECEIVER_PORT).toString());
                HostPort hp = new HostPort(host, port);
                hostPorts.add(hp);
            }
            return new ArrayList<HostPort>(hostPorts);
        } catch (Throwable t) {
            logger.error(String.format("Error creating receivers for rdins: %s", t.getMessage()), t);
            throw new RuntimeException(String.format("error creating receivers for rdin: %s", t.getMessage()), t);
        }
    }

    /**
     * Creates numCores * tasksPerCore records that each map DFS_PORT to the same port. numPars is
     * only logged. With zero cores the list is empty, so the caller sees fewer placeholders than
     * numPars and repartitions.
     */
    private static List<SearchResult> getReceiverPlaceholders(int port, int numPars, int numCores) {
        int boost = Utils.getTasksPerCore();
        int numHolders = numCores * boost;
        List<SearchResult> placeholders = new ArrayList<>(numHolders);
        for (int i = 0; i < numHolders; i++) {
            SearchResult portSr = SearchResultFactory.getInstance().createSearchResult(DFS_PORT, Integer.valueOf(port));
            placeholders.add(portSr);
        }
        logger.info(String.format("number of placeholders created: %d, number of partitons: %d", placeholders.size(), numPars));
        return placeholders;
    }
    
    /**
     * Boolean.valueOf does not throw; it returns true only for "true" in any letter case. Any
     * other value, such as "yes" or "1", turns tracking off, and the warning branch is not
     * reached.
     */
    public static boolean enableIpToQFTracking() {
        boolean enable = false;
        String enableStr = System.getenv("DFS_RECORD_IP_QF_MAPPING");
        if (enableStr != null) {
            try {
                enable = Boolean.valueOf(enableStr);
                logger.info(String.format("enable tracking of QF ip addresses overridden via envvar: %s: %b", "DFS_RECORD_IP_QF_MAPPING", enable));
            } catch (Throwable t) {
                logger.warn(String.format("could not parse %s envvar value %s to boolean", "DFS_RECORD_IP_QF_MAPPING", enableStr));
            }
        }
        logger.info(String.format("using enable tracking of QF ip addresses: %b", enable));
        return enable;
    }

    /**
     * Only null is tested before parsing. An empty or non-integer value throws in parseInt, is
     * logged as a warning and leaves the constant in place. The next three getters follow the same
     * pattern.
     */
    private static int getNumChunksPerConn12gExecutor() {
        int numChunks = NUM_CHUNKS_PER_CONNECTION_12G;
        String numChunksStr = System.getenv("NUM_CHUNKS_PER_CONN_12G_EXEC");
        if (numChunksStr != null) {
            try {
                numChunks = Integer.parseInt(numChunksStr);
                logger.info(String.format("number of simultaneously processed remote connection chunks for 12g "
                        + "dfs worker set through envvar: %d", numChunks));
            } catch (Throwable t) {
                logger.warn(String.format("%s envvar not set properly, it should be an int, but the value is: %s",
                        "NUM_CHUNKS_PER_CONN_12G_EXEC", numChunksStr));
            }
        }
        logger.info(String.format("number of rdin chunks per remote connections processed simultaneously: %d", numChunks));
        return numChunks;
    }
    
    private static int getMaxNumChunksPerConn() {
        int maxChunks = MAX_NUM_CHUNKS_PER_CONN;
        String maxChunksStr = System.getenv("MAX_NUM_CHUNKS_PER_CONN");
        if (maxChunksStr != null) {
            try {
                maxChunks = Integer.parseInt(maxChunksStr);
                logger.info(String.format("max chunks per remote connections set to: %d through envar", maxChunks));
            } catch (Throwable t) {
                logger.warn(String.format("%s envvar not set properly, needs to be an int - but the value is: %s", 
                                "MAX_NUM_CHUNKS_PER_CONN", maxChunksStr));
            }
        }
        return maxChunks;
    }

    private static int getSearchResultQSize12gExecutor() {
        int qSize = SEARCH_RESULT_QUEUE_SIZE_12G;
        String qSizeStr = System.getenv("SEARCH_RESULT_QUEUE_SIZE_12G_EXEC");
        if (qSizeStr != null) {
            try {
                qSize = Integer.parseInt(qSizeStr);
                logger.info(String.format("rdin search result queue size for 12g worker set through envvar: %d", qSize));
            } catch (Throwable t) {
                logger.warn(String.format("%s envvar not set properly, should be an int but is set to: %s",
                        "SEARCH_RESULT_QUEUE_SIZE_12G_EXEC", qSizeStr));
            }
        }
        logger.info(String.format("rdin search result queue size set to: %d", qSize));
        return qSize;
    }

    private static int getCoreBoostForChunkParsing() {
        int coreBoost = DFS_CORE_BOOST_FOR_CHUNK_PARSING;
        String coreBoostStr = System.getenv("DFS_CORE_BOOST_FOR_CHUNK_PARSING");
        if (coreBoostStr != null) {
            try {
                coreBoost = Integer.parseInt(coreBoostStr);
                logger.info(String.format("core boost to increase chunk parsing speed on the dfs workers "
                        + "but would also lead to increased gc pressures: %d", coreBoost));
            } catch (Throwable t) {
                logger.warn(String.format("%s envvar incorrectly set, it needs to be an int but the value is: %s", 
                        "DFS_CORE_BOOST_FOR_CHUNK_PARSING", coreBoostStr));
            }
        }
        logger.info(String.format("core boost set to: %d, which increases the size of the thread pool to proces the "
                + "rdin chunks from remote connections", coreBoost));
        return coreBoost;
    }
    
    private static int getMaxSearchQueueSize() {
        int maxSize = MAX_SEARCH_RESULT_QUEUE_SIZE;
        String maxSizeStr = System.getenv("MAX_SEARCH_RESULT_QUEUE_SIZE");
        if (maxSizeStr != null) {
            try {
                maxSize = Integer.parseInt(maxSizeStr);
                logger.info(String.format("max size of search results queue on the dfs workers set to: %d through envvar", maxSize));
            } catch (Throwable t) {
                logger.warn(String.format("%s envvar not set properly, it needs to be an int but set to: %s",
                        "MAX_SEARCH_RESULT_QUEUE_SIZE", maxSizeStr));
            }
        }
        return maxSize;
    }
    
    /**
     * Unlike the earlier getters, a blank value is skipped before parsing. setViaEnvvar records
     * whether a parsed value replaced the default, and the log reports it.
     */
    private static int getMaxPartialExecutionTimeouts() {
        int max = DEFAULT_MAX_PARTIAL_EXECUTION_TIMEOUTS;
        String maxStr = System.getenv("DFS_MAX_PARTIAL_EXECUTION_TIMEOUTS");
        boolean setViaEnvvar = false;
        if (maxStr != null && !maxStr.trim().isEmpty()) {
            try {
                max = Integer.valueOf(maxStr);
                setViaEnvvar = true;
            } catch (Throwable t) {
                logger.warn(String.format("could not parse max partial execution timeouts: %s", maxStr));
            }
        }
        logger.info(String.format("max partital execution timeouts set to: %d, via envvar: %b", max, setViaEnvvar));
        return max;
    }
    
    private static int blockQueryFinished() {
        // Defaults to -1 when the variable is unset, blank or not an integer; there is no constant
        // for this one.
        int block = -1;
        String blockStr = System.getenv("DFS_BLOCK_QUERY_FINISHED_COMMIT");
        boolean setViaEnvvar = false;
        if (blockStr != null && !blockStr.trim().isEmpty()) {
            try {
                block = Integer.valueOf(blockStr);
                setViaEnvvar = true;
            } catch (Throwable t) {
                logger.warn(String.format("could not parse %s to int block query finished value", blockStr));
            }
        }
        logger.info(String.format("block query finished commit set to: %d, based on envvar: %b", block, setViaEnvvar));
        return block;
    }
    
    private static int getSrMicroChunkSize() {
        int chunk = DEFAULT_SR_MICRO_CHUNK_SIZE;
        String chunkStr = System.getenv("DFS_SR_MICRO_CHUNK_SIZE");
        boolean setViaEnvvar = false;
        if (chunkStr != null && !chunkStr.trim().isEmpty()) {
            try {
                chunk = Integer.valueOf(chunkStr);
                setViaEnvvar = true;
            } catch (Throwable t) {
                logger.warn(String.format("could not format sr micro chunk size to long: %s", chunkStr));
            }
        }
        logger.info(String.format("rdin sr micro chunk size set to: %d, via envvar: %b", chunk, setViaEnvvar));
        return chunk;
    }
    
    
    /**
     * Reads every setting once on the calling side and captures it in final locals, and in the
     * params map, so the anonymous partitioner carries them to each partition. The map keys repeat
     * the environment variable names. The retry count and the backlog size come from the arguments
     * rather than the environment, and IP tracking is stored as 1 or 0 because the map holds only
     * integers.
     */
    private static DistributedDataset getReceiversDD(DistributedDataset placeholdersdd, 
            final int receiverPort, final int receiverPortCount, final int keyStoreProviderPort, final String keyStoreHost,
            final String tlsProtocol, final boolean isFSHExecution, final int numCoresPerExecutor, final boolean lowLatencyMode,
            final int dfcDriverCores, final int dfwToDfcAuthRetryTimes, final int rdinServerSocketBacklogSize) {
        final int numChunksPerConn12gExec = getNumChunksPerConn12gExecutor();
        final int maxNumChunks = getMaxNumChunksPerConn();
        final int searchResultQSize12gExec = getSearchResultQSize12gExecutor();
        final int maxSrQSize = getMaxSearchQueueSize();
        final int coreBoost = getCoreBoostForChunkParsing();
        final int maxPartialExecutionTimeouts = getMaxPartialExecutionTimeouts();
        final int srMicroChunkSize = getSrMicroChunkSize();
        final int blockQFC = blockQueryFinished();
        final boolean enableIpToQFTracking = enableIpToQFTracking();
        final HashMap<String, Integer> params = new HashMap<>();
        params.put("NUM_CHUNKS_PER_CONN_12G_EXEC", numChunksPerConn12gExec);
        params.put("MAX_NUM_CHUNKS_PER_CONN", maxNumChunks);
        params.put("SEARCH_RESULT_QUEUE_SIZE_12G_EXEC", searchResultQSize12gExec);
        params.put("MAX_SEARCH_RESULT_QUEUE_SIZE", maxSrQSize);
        params.put("DFS_CORE_BOOST_FOR_CHUNK_PARSING", coreBoost);
        params.put("DFS_MAX_PARTIAL_EXECUTION_TIMEOUTS", maxPartialExecutionTimeouts);
        params.put("DFW_TO_DFC_AUTH_RETRY_TIMES", dfwToDfcAuthRetryTimes);
        params.put("RDIN_SERVER_SOCKET_BACKLOG_SIZE", rdinServerSocketBacklogSize);
        params.put("DFS_SR_MICRO_CHUNK_SIZE", srMicroChunkSize);
        params.put("DFS_BLOCK_QUERY_FINISHED_COMMIT", blockQFC);
        params.put("DFS_RECORD_IP_QF_MAPPING", enableIpToQFTracking ? 1: 0);
        
        // Parsing threads are sized by executor cores normally. In low latency mode they use the
        // driver core count instead.
        int numCoresForParsing = numCoresPerExecutor;
        if (lowLatencyMode) {
            numCoresForParsing = dfcDriverCores;
            logger.info(String.format("dfc executing in low latency mode hence will use all driver cores for rdin chunk processing: %d",
                    numCoresForParsing));
        }
        // A second, final copy is needed because numCoresForParsing is reassigned above and so
        // cannot be captured by the anonymous class.
        final int numCoresForParsingTemp = numCoresForParsing;
        DistributedDataset receiversDD = placeholdersdd.transform(new MapPartitioner() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean repartition() {
                return false;
            }

            @Override
            public FieldExtractor.ExtractionHint fieldExtractionHint() {
                return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
            }

            @Override
            public Iterator<SearchResult> mapPartitions(int parid, Iterator<SearchResult> srs) {
                SearchResult hostPort = NIOSearchResultsReceiverManager.getInstance().getReceiverPort(
                        receiverPort, receiverPortCount, keyStoreProviderPort, keyStoreHost, tlsProtocol,
                        isFSHExecution, numCoresForParsingTemp, params);
                ArrayList<SearchResult> hostPorts = new ArrayList<SearchResult>(2);
                hostPorts.add(hostPort);
                return hostPorts.iterator();
            }

            @Override
            public String desc() {
                return "receiversDdFactoryReturnNIOReceiverHostPorts";
            }
        });
        return receiversDD;
    }
}
