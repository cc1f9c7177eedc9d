/*
 * Receives search results from remote senders over non-blocking sockets, with TLS when a key store
 * provider port is given, and hands them to a consumer as small batches through a bounded deque.
 * getReceiverPort binds a server socket once and starts a selector loop. The loop reads
 * length-prefixed payloads and gives each one to a parsing thread. That thread splits the results
 * into micro-chunks on the shared deque. When a payload carries the query-finished flag, it also
 * schedules a commit that waits for that connection's other parsing tasks before counting it. The
 * consumer calls getNextSearchResultChunk until it returns null, then getLatestSRI to drain the
 * rest and collect the header, metrics and log. Per-sid progress lives in RemoteSearchState
 * entries, and one shared failure field makes the consumer throw.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.DistributedMetrics;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.security.NIOTls;
import com.splunk.df.util.DFSLogger;
import com.splunk.df.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterInputStream;

import javax.net.ssl.SSLEngine;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.spark.SparkEnv;

public class NIOSearchResultsReceiverManager
        implements DFSSearchConstants, ComputeEngineConstants {
    /**
     * Set from the isFSHExecution argument during receiver setup; the check before the assignment
     * keeps it true once it is true.
     */
    private boolean doesFshExecutionExist = false;
    /**
     * Sticky result of isQueryFinished: once every sid with peers has reached its peer count,
     * later checks return true at once without consulting the map.
     */
    private boolean allQueriesFinished = false;
    final static Logger logger = DFSLogger.getLogger(NIOSearchResultsReceiverManager.class);
    /**
     * Latest error from a parsing task or from setErrorDetailsForSearch. It is shared by all sids,
     * so once it is non-null getNextSearchResultChunk throws, and parsing tasks for sids already
     * in the map drop their chunks.
     */
    private Throwable failure;
    /**
     * Eagerly created single instance returned by getInstance; the constructor is private.
     */
    static NIOSearchResultsReceiverManager singleton = new NIOSearchResultsReceiverManager();
    /**
     * Guards the one-time setup in getReceiverPort.
     */
    private Object lock = new Object();
    private Selector selector = null;
    /**
     * Port the server socket actually bound to; it stays -1 until setup reaches the bind, and
     * getNextSearchResultChunk returns null while it is negative.
     */
    private int boundPort = -1;
    /**
     * Host and port result handed back to callers; non-null means setup published the receiver.
     */
    private SearchResult hostPort = null;
    /**
     * Read from DFS_BLOCK_QUERY_FINISHED_COMMIT; only a negative value lets a query-finished
     * commit increment the sid's count.
     */
    private int blockQFC = -1;
    /**
     * Set when the DFS_RECORD_IP_QF_MAPPING parameter equals 1; enables recording each sender
     * address together with whether its query-finished commit has happened.
     */
    private boolean enableIpToQFTracking = false;
    /**
     * Entries are added as false on the first read from a new address and flipped to true on
     * commit, and the whole map is copied out and cleared by getLatestSRI.
     */
    private final HashMap<String, Boolean> ipToQfMapping = new HashMap<>();   // (ip address, ack/confirm query finished)


    /**
     * Per-sid progress keyed by the sid string from each payload header. Entries are created with
     * a double-checked lock on the map itself, and the map's monitor also wakes consumers waiting
     * for the first sid.
     */
    private HashMap<String, RemoteSearchState> remoteSearchStatusMap = new HashMap<>();
    /**
     * Header of the payload that created the most recent new sid entry; getLatestSRI returns a
     * clone of it, and until then it is an empty result.
     */
    private SearchResult lastSri = SearchResultFactory.getInstance().emptyResult();
    /**
     * Runs both the long-lived selector loop and every payload-parsing task.
     */
    private ExecutorService executorService;
    /**
     * Runs query-finished commit tasks on their own threads, so their polling waits do not hold
     * parsing threads.
     */
    private ExecutorService qfExecutorService;
    /**
     * Bounded deque between parsing threads and the consumer. Producers block by retrying offer,
     * and its capacity comes from srCacheSize.
     */
    private LinkedBlockingDeque<SearchResultChunk> cache;
    /**
     * Local address resolved once per class load, used both for binding and in the advertised host
     * field.
     */
    private static String currentHostIP;

    /**
     * Upper bound on consecutive partial-execution timeouts; replaced only by a positive
     * DFS_MAX_PARTIAL_EXECUTION_TIMEOUTS value in getReceiverPort.
     */
    private static int maxPartialExecutionTimeouts = DEFAULT_MAX_PARTIAL_EXECUTION_TIMEOUTS;


    static {
        logger.info("Data Fabric Search (DFS) Version: 1.1.1");
        logger.info(String.format("Created instance of receiver manager"));
        // Resolved from the SPARK_LOCAL_IP environment variable through Utils before any instance
        // method can run.
        currentHostIP = Utils.getIpFromEnv("SPARK_LOCAL_IP", true);
    }

    /**
     * Records the error globally and marks the sid's FSH metrics as arrived and not awaited, so
     * isFshMetricsDone does not hold completion for metrics that will not come. The sid entry is
     * created if absent, using the same double-checked pattern as the parsing tasks.
     */
    public void setErrorDetailsForSearch(String sid, Throwable t) {
        failure = t;
        RemoteSearchState rss = remoteSearchStatusMap.get(sid);
        if (rss == null) {
            synchronized (remoteSearchStatusMap) {
                // check again, concurrent threads can create multiple entries, so fix it
                rss = remoteSearchStatusMap.get(sid);
                if (rss == null) {
                    rss = new RemoteSearchState();
                    remoteSearchStatusMap.put(sid, rss);
                    logger.info(String.format("Added remote fsh search info for sid: %s", sid));
                }
            }
        }

        // no metrics is as good as arrived
        rss.setFshMetricsStatus(false, true);
    }

    /**
     * Stores metrics for the sid, creating its entry if needed. updateFshMetrics also clears the
     * waiting flag and marks metrics as arrived, which lets isFshMetricsDone pass for this sid.
     * The argument must be non-null because it is logged with toString.
     */
    public void setFSHMetrics(String sid, FSHMetricsInfo fshMetricsInfo) {
        RemoteSearchState rss = remoteSearchStatusMap.get(sid);
        if (rss == null) {
            synchronized (remoteSearchStatusMap) {
                // check again, concurrent threads can create multiple entries, so fix it
                rss = remoteSearchStatusMap.get(sid);
                if (rss == null) {
                    rss = new RemoteSearchState();
                    remoteSearchStatusMap.put(sid, rss);
                    logger.info(String.format("Added remote search info for sid: %s", sid));
                }
            }
        }

        rss.updateFshMetrics(fshMetricsInfo);

        logger.debug("Set in NIO ==> " + fshMetricsInfo.toString());
    }

    /**
     * Sets both FSH flags directly. With waitForFSH true the sid counts as not done until
     * setFSHMetrics or setErrorDetailsForSearch overwrites the flags.
     */
    public void setWaitForFSHMetrics(String currentSid, boolean waitForFSH, boolean hasFSHConfigArrived) {
        RemoteSearchState rss = remoteSearchStatusMap.get(currentSid);
        if (rss == null) {
            synchronized (remoteSearchStatusMap) {
                // check again, concurrent threads can create multiple entries, so fix it
                rss = remoteSearchStatusMap.get(currentSid);
                if (rss == null) {
                    rss = new RemoteSearchState();
                    remoteSearchStatusMap.put(currentSid, rss);
                    logger.info(String.format("Added remote search info for sid: %s", currentSid));
                }
            }
        }

        rss.setFshMetricsStatus(waitForFSH, hasFSHConfigArrived);
    }

    /**
     * Maximum heap the JVM may use, in whole megabytes; for example a 6 GiB limit gives 6144.
     */
    private static long totalMemoryMbs() {
        return Runtime.getRuntime().maxMemory()/(1024*1024);
    }

    /**
     * Per-connection chunk allowance for a 12 GiB heap, taken from the compiled default unless
     * params overrides it.
     */
    private static int getNumChunksPerConn12gExec(HashMap<String, Integer> params) {
        int numChunks = NUM_CHUNKS_PER_CONNECTION_12G;
        if(params.containsKey("NUM_CHUNKS_PER_CONN_12G_EXEC")) {
            numChunks = params.get("NUM_CHUNKS_PER_CONN_12G_EXEC");
            logger.info(String.format("overriding the number of concurrent chunks to be processed per remote connection due to params input from the dfc: %d", numChunks));
        }
        logger.info(String.format("number of chunks to be processed from the same remote connection simultaneously: %d", numChunks));
        return numChunks;
    }

    /**
     * Scales the 12 GiB allowance by heap size, with a floor of 1 and a cap from
     * MAX_NUM_CHUNKS_PER_CONN, which must be present since its value is unboxed. For example, a
     * 6144 MB heap gives a ratio of 0.5, so an allowance of 8 becomes 4, and a cap of 3 would
     * lower it to 3.
     */
    private static int getNumChunksAllowedPerConnection(HashMap<String, Integer> params) {
        double totalMemMbs = totalMemoryMbs();
        double base = 12*1024;
        double ratio = totalMemMbs/base;
        double numChunksPerConn12gExec = getNumChunksPerConn12gExec(params);
        // The floor is applied before truncation toward zero, so a scaled value of 2.7 becomes 2
        // and 0.4 becomes 1.
        int numChunks =  (int)Math.max(1, (numChunksPerConn12gExec*ratio));
        int maxChunks = params.get("MAX_NUM_CHUNKS_PER_CONN");
        numChunks = Math.min(numChunks, maxChunks);
        logger.info(String.format("Num chunks per rdout connection set to: %d, total memory: %d, base memory: %d", numChunks, (int)totalMemMbs, (int)base));
        return numChunks;
    }

    /**
     * Queue size for a 12 GiB heap, taken from the compiled default unless params overrides it.
     */
    private static int getSearchResultQSize12gExec(HashMap<String, Integer> params) {
        int qSize = SEARCH_RESULT_QUEUE_SIZE_12G;
        if(params.containsKey("SEARCH_RESULT_QUEUE_SIZE_12G_EXEC")) {
            qSize = params.get("SEARCH_RESULT_QUEUE_SIZE_12G_EXEC");
            logger.info(String.format("search results queue size has been overridden by DFC params: %d", qSize));
        }
        logger.info(String.format("search results queue size on the rdin receiver capped at: %d", qSize));
        return qSize;
    }

    /**
     * Capacity for the chunk deque: the 12 GiB queue size scaled by heap, at least 10000 and at
     * most MAX_SEARCH_RESULT_QUEUE_SIZE. For example, a 24576 MB heap gives a ratio of 2, so 30000
     * becomes 60000; a 3072 MB heap gives 7500, which is raised to 10000. The cap is applied after
     * the floor, so a cap below 10000 wins.
     */
    private static int srCacheSize(HashMap<String, Integer> params) {
        double totalMemMbs = totalMemoryMbs();
        double base = 12*1024;
        double ratio = totalMemMbs/base;
        double searResQSize = getSearchResultQSize12gExec(params);
        int cacheSize =  (int)Math.max(10000, (searResQSize*ratio));
        int maxSize = params.get("MAX_SEARCH_RESULT_QUEUE_SIZE");
        cacheSize = Math.min(cacheSize, maxSize);
        logger.info(String.format("SR cache size set to: %d, total memory: %d, base memory: %d", cacheSize, (int)totalMemMbs, (int)base));
        return cacheSize;
    }

    public static NIOSearchResultsReceiverManager getInstance() {
        return singleton;
    }

    private NIOSearchResultsReceiverManager() {
    }

    /**
     * True only when the header's query-finished field, as trimmed text, is exactly "1". The field
     * must be present, since toString is called on it.
     */
    private static boolean queryFinished(SearchResult sri) {
        return "1".equals(sri.getDataMap().get(REMOTE_SEARCH_QUERY_FINISHED).toString().trim());
    }

    /**
     * Builds the advertised result with two fields, the local IP and the bound port, filling both
     * the data map and the parallel name and value arrays.
     */
    private static SearchResult createHostPort(int boundPort) {
        String host = currentHostIP;
        SearchResult.SRHashMap<SearchResult.FieldMeta, Object> data = new SearchResult.SRHashMap<>(4);
        data.put(DFC_RECEIVER_HOST, host);
        data.put(DFC_RECEIVER_PORT, boundPort);
        SearchResult.FieldMeta[] fieldnames = new SearchResult.FieldMeta[] {
                DFC_RECEIVER_HOST,
                DFC_RECEIVER_PORT,
        };
        Object[] values = new Object[] {
                host,
                boundPort
        };
        SearchResult hostport = SearchResultFactory.getInstance().createSearchResult(data, fieldnames, values);
        return hostport;
    }

    /**
     * Delegates to NIOTls.read and turns any exception into a null return, which the selector loop
     * treats as the end of that read. Otherwise it returns the leftover network and application
     * buffers for the next read on the same channel.
     */
    private Pair<ByteBuffer, ByteBuffer> read(SocketChannel socketChannel, SSLEngine sslEngine, ByteBuffer buff, ByteBuffer peerNetBuffer, ByteBuffer remainingAppBuffer) throws IOException {
        try {
            Pair<ByteBuffer, ByteBuffer> remainingBuffers = NIOTls.read(socketChannel, sslEngine, buff, peerNetBuffer, remainingAppBuffer);
            return remainingBuffers;
        } catch (Exception ex) {
            logger.warn(String.format("read issue: %s", ex.toString()), ex);
        }
        return null;
    }

    /**
     * Multiplier applied to the caller's core count when sizing both thread pools.
     */
    private static int getCoreBoost(HashMap<String, Integer> params) {
        int coreBoost = DFS_CORE_BOOST_FOR_CHUNK_PARSING;
        if(params.containsKey("DFS_CORE_BOOST_FOR_CHUNK_PARSING")) {
            coreBoost = params.get("DFS_CORE_BOOST_FOR_CHUNK_PARSING");
            logger.info(String.format("core boost set to: %d based on params", coreBoost));
        }
        logger.info(String.format("core boost set to: %d", coreBoost));
        return coreBoost;
    }
    /**
     * True once setup has published hostPort, which is assigned only after the server socket is
     * bound and registered.
     */
    public boolean isReceiverStarted() {
        if(hostPort != null)
            return true;
        return false;
    }

    /**
     * Returns -1 when the parameter is absent; the caller keeps the compiled default for any value
     * that is not positive.
     */
    private static int getMaxPartialExecutionTimeout(HashMap<String, Integer> params) {
        if(params.containsKey("DFS_MAX_PARTIAL_EXECUTION_TIMEOUTS")) {
            int timeouts = params.get("DFS_MAX_PARTIAL_EXECUTION_TIMEOUTS");
            return timeouts;
        }
        return -1;
    }

    /**
     * Starts the receiver once per instance and returns its host and port; later calls return the
     * same result without reading their arguments. The unsynchronized check is a fast path, and
     * the second check under the lock prevents a second setup. Setup builds the deque and pools,
     * binds a non-blocking server socket in the port range, publishes hostPort, and then launches
     * the selector loop. Setup errors are rethrown as RuntimeException.
     */
    public SearchResult getReceiverPort(int startPort, int portCount, int keyStoreProviderPort, String keyStoreHost, String tlsProtocol, boolean isFSHExecution, int numCoresForParsing, HashMap<String, Integer> params) {
        if (hostPort != null)
            return hostPort;
        synchronized (lock) {
            if (hostPort != null)
                return hostPort;

            int lmaxPartialExecutionTimeouts = getMaxPartialExecutionTimeout(params);
            if(lmaxPartialExecutionTimeouts > 0) {
                maxPartialExecutionTimeouts = lmaxPartialExecutionTimeouts;
            }

            // Unboxed directly, so this key must be in params; the same holds for the backlog,
            // tracking and micro-chunk keys read below.
            blockQFC = params.get("DFS_BLOCK_QUERY_FINISHED_COMMIT");

            // initialize cache
            cache = new LinkedBlockingDeque<>(srCacheSize(params));

            // Pool size is the caller's core count times the boost, floored at 2. For example, 4
            // cores with a boost of 3 gives 12 threads, and 0 cores gives 2.
            int parsingCores = numCoresForParsing*getCoreBoost(params);
            parsingCores = Math.max(parsingCores, 2);
            logger.info(String.format("number of cores assigned to parsing rdin chunks: %d", parsingCores));
            // The selector loop occupies one thread of this pool for as long as it runs, so the
            // floor of 2 leaves at least one thread for parsing.
            executorService = Executors.newFixedThreadPool(parsingCores);
            qfExecutorService = Executors.newFixedThreadPool(parsingCores);

            if (!doesFshExecutionExist)
                doesFshExecutionExist = isFSHExecution;

            try {
                // TLS is used only when the key store provider port is positive.
                boolean isTlsEnabledLocal = false;
                if (keyStoreProviderPort > 0)
                    isTlsEnabledLocal = true;
                final boolean isTlsEnabled = isTlsEnabledLocal;

                if (isTlsEnabled) {
                    NIOTls.createSSLConfigInfo(keyStoreProviderPort, keyStoreHost, tlsProtocol, params);
                }

                // Opened before binding so the server channel can be registered right after it is
                // bound.
                selector = Selector.open();

                final int rdinServerSocketBacklogSize = params.get("RDIN_SERVER_SOCKET_BACKLOG_SIZE");

                enableIpToQFTracking = params.get("DFS_RECORD_IP_QF_MAPPING") == 1;
                logger.debug(String.format("Rdin server backlog size set to %d", rdinServerSocketBacklogSize));
                // Binds within the range given by startPort and portCount, returning the channel
                // and the port it actually bound.
                Pair<ServerSocketChannel, Integer> socPort  =  NIOTls.bindWithRetries(currentHostIP, startPort, portCount, rdinServerSocketBacklogSize);
                final ServerSocketChannel serverSocketChannel = socPort.first();

                // A channel must be in non-blocking mode before it can be registered with a
                // selector; register throws otherwise.
                serverSocketChannel.configureBlocking(false);

                // register with selector
                int ops = serverSocketChannel.validOps();
                // For a server socket channel validOps is OP_ACCEPT alone, so this key fires only
                // for incoming connections.
                serverSocketChannel.register(selector, ops, null);
                boundPort = socPort.second();

                // Publishing hostPort here marks the receiver as started for isReceiverStarted and
                // for the fast path above, before the loop task is submitted.
                hostPort = createHostPort(boundPort);

                // Captured as finals for the loop and its tasks; both stay fixed for the life of
                // the receiver.
                final int maxChunks = getNumChunksAllowedPerConnection(params);
                final int srMicroChunkSize = params.get("DFS_SR_MICRO_CHUNK_SIZE");
                // The selector loop does not return normally. An error escaping the handling of
                // one key is logged and rethrown, then wrapped, and it ends the loop, after which
                // the server socket is closed.
                executorService.execute(new DFCRunnable(true) {
                    @Override
                    protected void runInternal() throws Exception {
                        try {
                            int[] chunkId = new int[]{
                                    0
                            };

                            // block counts, per remote address, chunks read but not yet finished,
                            // and throttles reading. threadCount counts the same tasks and is what
                            // query-finished commits wait on. Both are local to this loop and
                            // shared with its tasks under their own monitors.
                            HashMap<String, Integer> block = new HashMap<>();
                            HashMap<String, Integer> threadCount = new HashMap<>();

                            // Accepted channels waiting to be registered for reads on this loop's
                            // thread.
                            final LinkedBlockingQueue<Pair<SocketChannel, NIOTls.ChannelAttachment>> acceptQueue = new LinkedBlockingQueue<>();

                            while (true) {
                                // Pending registrations are handled one per pass and before any
                                // select, so every queued channel is registered before the loop
                                // waits again.
                                if(acceptQueue.size() != 0) {
                                    final Pair<SocketChannel, NIOTls.ChannelAttachment> pair = acceptQueue.take();

                                    pair.first().register(selector, SelectionKey.OP_READ, pair.second());
                                    continue;
                                }

                                // Selects a set of keys whose corresponding channels are ready for I/O operations
                                int ready = selector.select(NIO_SELECTOR_TIMEOUT_MILLIS);
                                // A timed select returns zero when nothing is ready, which brings
                                // the loop back to the accept queue within the timeout.
                                if (ready <= 0) {
                                    continue;
                                }

                                // token representing the registration of a
                                // SelectableChannel with a Selector
                                Set<SelectionKey> clientKeys = selector.selectedKeys();

                                // Only the keys reported by the last select are visited.
                                Iterator<SelectionKey> clientKeysIter = clientKeys.iterator();
                                temp:
                                while (clientKeysIter.hasNext()) {

                                    try {
                                        SelectionKey clientKey = clientKeysIter.next();
                                        // The selector does not clear its selected set itself, so
                                        // a key left there would be handled again after the next
                                        // select.
                                        clientKeysIter.remove();

                                        // Keys whose channel was closed or whose key was cancelled
                                        // are skipped.
                                        if (!clientKey.isValid()) {
                                            logger.warn(String.format("Ignoring channel key since it is not valid: %s", clientKey.toString()));
                                            if (true) {
                                                continue;
                                            }
                                        }

                             /*
                             Tests whether this key's channel is ready to accept a new socket connection. Returns: true if, and only if, this key's channel does not have an active peer
                              */
                                        if (clientKey.isAcceptable()) {
                                /*
                                Accepts a connection made to this channel's socket. Returns:The socket channel for the new connection, or null if this channel is in non-blocking mode and no connection is available to be accepted
                                 */

                                            NIOTls.rdinAccept(clientKey, selector, executorService, acceptQueue);
                                        } else if (clientKey.isReadable()) {
                                            // Read events come only from client channels, since
                                            // the server channel is registered for accept only.
                                            SocketChannel clientSocketChannel = (SocketChannel) clientKey.channel();

                                            // The remote address string keys the throttle counts,
                                            // the commit wait and the address tracking for this
                                            // connection.
                                            String remoteAddr = clientSocketChannel.getRemoteAddress().toString();

                                            // Records a sender address the first time it is seen;
                                            // the check is repeated under the lock so concurrent
                                            // threads add it only once.
                                            if(enableIpToQFTracking && !ipToQfMapping.containsKey(remoteAddr)) {
                                                synchronized (ipToQfMapping) {
                                                    if (!ipToQfMapping.containsKey(remoteAddr)) {
                                                        ipToQfMapping.put(remoteAddr, false);
                                                    }
                                                }
                                            }

                                            // When an address already has more than maxChunks
                                            // chunks in flight, the key is skipped without
                                            // reading. The channel stays registered for reads, so
                                            // the next select reports it again while its data
                                            // waits. The check comes before the increment, so up
                                            // to maxChunks + 1 chunks per address can be in
                                            // flight: with maxChunks 4, a fifth is read and the
                                            // sixth waits.
                                            synchronized (block) {
                                                if (block.containsKey(remoteAddr)) {
                                                    int numChunks = block.get(remoteAddr);
                                                    if (numChunks > maxChunks) {
                                                        continue;
                                                    }
                                                }
                                            }


                                            // The attachment given at registration from the accept
                                            // queue carries the TLS engine and the buffers left
                                            // over from the previous read on this channel; when it
                                            // is absent a null engine and null buffers are passed.
                                            NIOTls.ChannelAttachment attachment = ((NIOTls.ChannelAttachment) clientKey.attachment());

                                            final SSLEngine sslEngine;
                                            if (attachment != null) {
                                                sslEngine = attachment.sslEngine;
                                            } else {
                                                sslEngine = null;
                                            }

                                            ByteBuffer intbuff = ByteBuffer.allocate(4); // 4-byte payload length prefix
                                            final ByteBuffer payloadBuff;
                                            ByteBuffer remainingNetBuffer = null;
                                            ByteBuffer remainingAppBuffer = null;

                                            if (attachment != null) {
                                                remainingNetBuffer = attachment.remainingNetBuffer;
                                                remainingAppBuffer = attachment.remainingAppBuffer;
                                            }

                                            Pair<ByteBuffer, ByteBuffer> remainingBuffers;
                                            // A null return means the read failed, for example
                                            // because the sender closed the channel, and the key
                                            // is simply skipped here. A successful read hands back
                                            // leftover buffers that replace those on the
                                            // attachment, so the payload read below resumes from
                                            // them.
                                            if ((remainingBuffers = read(clientSocketChannel, sslEngine, intbuff, remainingNetBuffer, remainingAppBuffer)) == null) {
                                                if (logger.isDebugEnabled())
                                                    logger.info("Rdin done reading ");
                                                continue temp;
                                            } else {
                                                if (sslEngine != null && attachment != null) {
                                                    if (remainingBuffers != null) {
                                                        // keep them around, will be used for next reads
                                                        attachment.remainingNetBuffer = remainingBuffers.first();
                                                        attachment.remainingAppBuffer = remainingBuffers.second();
                                                    } else {
                                                        attachment.remainingNetBuffer.clear();
                                                        attachment.remainingAppBuffer.clear();
                                                        attachment.remainingNetBuffer = null;
                                                        attachment.remainingAppBuffer = null;
                                                    }
                                                }
                                                // Read in ByteBuffer's default big-endian order from
                                                // index 0, so the bytes 00 00 01 00 give 256.
                                                int payloadSize = intbuff.getInt(0);
                                                intbuff.clear();

                                                // A negative length cannot size a buffer, so the key
                                                // is cancelled and the channel closed; other
                                                // connections keep being served.
                                                if (payloadSize < 0) {
                                                    logger.warn(String
                                                            .format("Invalid chunk size %d received from remote address: %s, closing channel", payloadSize, remoteAddr));
                                                    clientKey.cancel();
                                                    clientSocketChannel.close();
                                                    continue temp;
                                                }

                                                // The whole payload is held in memory, sized exactly
                                                // by the prefix; a length of 0 gives an empty
                                                // buffer.
                                                payloadBuff = ByteBuffer.allocate(payloadSize);
                                                // Reloaded because the header read may have replaced
                                                // the attachment's leftover buffers.
                                                if (attachment != null) {
                                                    remainingNetBuffer = attachment.remainingNetBuffer;
                                                    remainingAppBuffer = attachment.remainingAppBuffer;
                                                }

                                                if ((remainingBuffers = read(clientSocketChannel, sslEngine, payloadBuff, remainingNetBuffer, remainingAppBuffer)) == null) {
                                                    logger.warn(String
                                                            .format("Could not read chunk since rdout closed socket channel: remote address: %s", remoteAddr));
                                                    continue temp;
                                                } else {
                                                    if (sslEngine != null && attachment != null) {
                                                        if (remainingBuffers != null) {
                                                            // keep them around, will be used for next reads
                                                            attachment.remainingNetBuffer = remainingBuffers.first();
                                                            attachment.remainingAppBuffer = remainingBuffers.second();
                                                        } else {
                                                            attachment.remainingNetBuffer.clear();
                                                            attachment.remainingAppBuffer.clear();
                                                            attachment.remainingNetBuffer = null;
                                                            attachment.remainingAppBuffer = null;
                                                        }
                                                    }

                                                    // continue reading
                                                    chunkId[0]++;

                                                    // Counts the chunk against this address before the
                                                    // task is queued, so the throttle and the
                                                    // query-finished wait already see it; the parsing
                                                    // task's finally block undoes both counts.
                                                    synchronized (block) {
                                                        int numChunks = 1;
                                                        if (block.containsKey(remoteAddr)) {
                                                            numChunks = block.get(remoteAddr);
                                                            numChunks++;
                                                        }
                                                        block.put(remoteAddr, numChunks);
                                                    }
                                                    synchronized (threadCount) {
                                                        int numThreads = 1;
                                                        if(threadCount.containsKey(remoteAddr)) {
                                                            numThreads = threadCount.get(remoteAddr);
                                                            numThreads++;
                                                        }
                                                        threadCount.put(remoteAddr, numThreads);
                                                    }

                                                    // Parses one payload off the selector thread. It
                                                    // takes the sid from the header, ensures that sid's
                                                    // state entry, splits the results into micro-chunks
                                                    // on the deque, and on a query-finished header
                                                    // schedules the commit.
                                                    executorService.execute(new DFCRunnable(true) {
                                                        @Override
                                                        protected void runInternal() throws Exception {
                                                            RemoteSearchState rss = null;
                                                            try {
                                                                // The payload is decoded as UTF-8 text. The first
                                                                // element of the pair is the header result and the
                                                                // second iterates the data results.
                                                                byte[] payload = payloadBuff.array();
                                                                ByteArrayInputStream bais = new ByteArrayInputStream(payload);
                                                                Pair<SearchResult, Iterator<SearchResult>> sriAndSrsPair =
                                                                        SplunkSearchResultsIterator.iterator(new BufferedReader(new InputStreamReader(bais, StandardCharsets.UTF_8)));

                                                                SearchResult sri = sriAndSrsPair.first();

                                                                // A header without a sid cannot be attributed, so
                                                                // the task throws and the catch block records the
                                                                // error as the shared failure.
                                                                Object sidValue = sri.getFieldValue(SRI_SID_KEY);
                                                                String sid = sidValue == null ? null : sidValue.toString();

                                                                if(sid == null) {
                                                                    String error = String.format("could not find sid: %s", sid);
                                                                    logger.error(error);
                                                                    throw new RuntimeException(error);
                                                                }

                                                                // The first payload for a sid creates its state,
                                                                // stores its header as lastSri and wakes any
                                                                // consumer waiting for the map to become non-empty.
                                                                // For a sid already known, a recorded failure makes
                                                                // this chunk be dropped; the early return still runs
                                                                // the finally block, so the counts stay balanced.
                                                                rss = remoteSearchStatusMap.get(sid);
                                                                if (rss == null) {
                                                                    synchronized (remoteSearchStatusMap) {
                                                                        // check again, concurrent threads can create multiple entries, so fix it
                                                                        rss = remoteSearchStatusMap.get(sid);
                                                                        if (rss == null) {
                                                                            rss = new RemoteSearchState();
                                                                            lastSri = sri;
                                                                            remoteSearchStatusMap.put(sid, rss);
                                                                            remoteSearchStatusMap.notifyAll();
                                                                            logger.debug(String.format("In getReceiverPort Added remote search info for sid: %s", sid));
                                                                        }
                                                                    }
                                                                } else {
                                                                    if (failure != null) {
                                                                        logger.warn(String.format("Remote search already failed: %s, hence ignoring the chunk", sid));
                                                                        return;
                                                                    }
                                                                }

                                                                LinkedBlockingDeque<SearchResultChunk> srcache = cache;
                                                                Iterator<SearchResult> srs = sriAndSrsPair.second();

                                                                // Results are grouped into arrays of
                                                                // DFS_SR_MICRO_CHUNK_SIZE; for example, 250 results
                                                                // with a size of 100 yield two full chunks and one
                                                                // of 50. A new array is allocated per chunk because
                                                                // the previous one now belongs to the queued chunk.
                                                                final int chunkSize = srMicroChunkSize;
                                                                SearchResult[] srarr = null;
                                                                int sridx = 0;
                                                                while (srs.hasNext()) {
                                                                    SearchResult sr = srs.next();
                                                                    if (srarr == null) {
                                                                        srarr = new SearchResult[chunkSize];
                                                                    }
                                                                    // tag each result with the sid of its chunk
                                                                    sr.setSid(sid);
                                                                    srarr[sridx++] = sr;

                                                                    if (sridx >= chunkSize) {
                                                                        SearchResultChunk srChunk = new SearchResultChunk(srarr, chunkSize);
                                                                        // Retrying a 10 ms offer blocks this parsing thread
                                                                        // until the consumer frees space. That keeps this
                                                                        // address's in-flight count up, which in turn
                                                                        // throttles reading from it.
                                                                        while (!srcache.offer(srChunk, 10, TimeUnit.MILLISECONDS)) {

                                                                        }
                                                                        // reset
                                                                        sridx = 0;
                                                                        srarr = null;
                                                                    }
                                                                }
                                                                // The last partial array is queued with its real
                                                                // count, so the consumer never reads the unused
                                                                // slots.
                                                                if (sridx > 0) {
                                                                    // flush out all the remaining search results
                                                                    SearchResultChunk srChunk = new SearchResultChunk(srarr, sridx);
                                                                    while (!srcache.offer(srChunk, 10, TimeUnit.MILLISECONDS)) {
                                                                        // just loop here
                                                                    }
                                                                }
                                                                sridx = 0;
                                                                srarr = null;

                                                                // Checked only after all of this payload's results
                                                                // are queued, so the finish signal follows its own
                                                                // data.
                                                                boolean qf = queryFinished(sri);

                                                                if (qf) {
                                                                    logger.info(String.format("Just received query finished for sid=%s, remote address=%s, will wait for other chunks to be processed before committing it", sid, remoteAddr));
                                                                    final RemoteSearchState frss = rss;

                                                                    // The commit polls every 10 ms until threadCount
                                                                    // holds no entry for this address, that is, until no
                                                                    // parsing task for it is in flight, this one
                                                                    // included, since this task decrements in its
                                                                    // finally block after submitting. Only then is the
                                                                    // sid's finished count raised, so no data from that
                                                                    // connection is still being parsed when completion
                                                                    // is checked.
                                                                    qfExecutorService.submit(new DFCRunnable(true) {
                                                                        @Override
                                                                        protected void runInternal() throws Exception {
                                                                            // wait for the threads to finish
                                                                            while(true) {
                                                                                synchronized (threadCount) {
                                                                                    if(!threadCount.containsKey(remoteAddr))
                                                                                        break;
                                                                                }
                                                                                Thread.sleep(10);
                                                                            }

                                                                            // all parsing threads for this connection have finished
                                                                            synchronized (frss) {
                                                                                // Incrementing under the state's monitor keeps
                                                                                // concurrent commits for the same sid from losing an
                                                                                // update; when blockQFC is zero or more, the count
                                                                                // is left unchanged.
                                                                                if(blockQFC < 0) {
                                                                                    frss.incrementQueryFinishedCount();

                                                                                    if(enableIpToQFTracking) {
                                                                                        synchronized (ipToQfMapping) {
                                                                                            ipToQfMapping.put(remoteAddr, true);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }

                                                                            logger.info(String.format("Committed query finished for sid=%s, remote address=%s", sid, remoteAddr));
                                                                        }
                                                                    });
                                                                }
                                                            } catch (Throwable t) {
                                                                // Any error, including a missing sid or an
                                                                // interrupted offer, becomes the shared failure,
                                                                // which makes the consumer throw on its next pass.
                                                                failure = t;
                                                                logger.error(String.format("Error in search, but sid could not be identified, reason=%s", t.getMessage()), t);
                                                            } finally {
                                                                // Releases this chunk from the throttle; the entry
                                                                // is removed at zero, so the map holds only
                                                                // addresses with work in flight.
                                                                synchronized (block) {
                                                                    int numChunks = 0;
                                                                    if (block.containsKey(remoteAddr)) {
                                                                        numChunks = block.get(remoteAddr);
                                                                        numChunks--;
                                                                    }

                                                                    if (numChunks <= 0)
                                                                        block.remove(remoteAddr);
                                                                    else
                                                                        block.put(remoteAddr, numChunks);
                                                                }

                                                                // Removing the entry at zero is the signal the
                                                                // query-finished commit waits for.
                                                                synchronized (threadCount) {
                                                                    int numThreads = 0;
                                                                    if (threadCount.containsKey(remoteAddr)) {
                                                                        numThreads = threadCount.get(remoteAddr);
                                                                        numThreads--;
                                                                        threadCount.put(remoteAddr, numThreads);
                                                                    }
                                                                    if(numThreads < 1) {
                                                                        threadCount.remove(remoteAddr);
                                                                    }
                                                                }
                                                            }

                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    } catch (Throwable t) {
                                        // Rethrowing ends the selector loop; the outer handler
                                        // wraps the error and the finally block closes the server
                                        // socket.
                                        logger.error(String.format("This is not a good error, the nio base loop should not get any error: %s", t.getMessage()), t);
                                        throw t;
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            logger.error(String.format("This error is fatal, this error should not occur under any circumstances other than dfc shutdown: %s", t));
                            throw new RuntimeException(t);

                        }
                        finally {
                            // Runs however the loop ends, so the bound port is released.
                            serverSocketChannel.close();
                            logger.info(String.format("Closing receiver nio server socket channel: %d", boundPort));
                        }
                    }
                });
            } catch (Throwable t) {
                logger.error(String.format("Error creating nio receiver: %s", t.getMessage()), t);
                throw new RuntimeException(String.format("could not create nio receiver: %s", t.getMessage()), t);
            }

        }
        return hostPort;
    }

    /**
     * Joins the sids with commas for messages: sids a, b and c give "a,b,c", and an empty array
     * gives an empty string.
     */
    private static String remoteSids(RemoteSearchInfo[] searchInfos) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < searchInfos.length; i++) {
            RemoteSearchInfo rsi = searchInfos[i];
            sb.append(rsi.sid());
            if(i < searchInfos.length - 1)
                sb.append(",");
        }
        return sb.toString();
    }
    /**
     * True once this instance's map holds at least as many sids as there are search infos; for
     * example, 3 infos with 3 or more entries give true.
     */
    public boolean areRemoteConnectionsCreated(RemoteSearchInfo[] searchInfos, HashMap<String, RemoteSearchState> remoteSearchMetadataMap) {
        return (searchInfos.length <= remoteSearchStatusMap.size());
    }

    /**
     * Finished only when there are at least as many sid entries as infos with peers, every such
     * sid has reached its peer count, and every such sid has its FSH metrics. Infos with zero
     * peers are left out of all three checks; for example, infos with 2, 0 and 3 peers need at
     * least 2 entries.
     */
    public boolean isExecutionFinished(RemoteSearchInfo[] searchInfos, HashMap<String, RemoteSearchState> remoteSearchMetadataMap) {
        int size = remoteSearchMetadataMap.size();

        int count = 0;
        for(int i = 0; i < searchInfos.length; i++) {
            if(searchInfos[i].numPeers() != 0) {
                count++;
            }
        }

        if(count > size)
            return false;


        if (isQueryFinished(searchInfos, remoteSearchMetadataMap)) {
            if(isFshMetricsDone(searchInfos, remoteSearchMetadataMap))
                return true;
            else {
                return false;
            }
        }
        else
            return false;
    }

    /**
     * Fails on the first sid with peers that has no state or is still waiting for metrics.
     */
    private boolean isFshMetricsDone(RemoteSearchInfo[] searchInfos, HashMap<String, RemoteSearchState> remoteSearchMetadataMap) {

        int size = searchInfos.length;

        for(int i = 0; i < size; i++) {
            RemoteSearchInfo rsi = searchInfos[i];

            if(rsi.numPeers() != 0) {
                String sid = rsi.sid();
                RemoteSearchState rss = remoteSearchMetadataMap.get(sid);
                if (rss == null)
                    return false;

                if (!rss.hasFshMetricsArrived())
                    return false;
            }
        }

        return true;
    }

    /**
     * Each sid with peers needs as many committed query-finished signals as it has peers; for
     * example, a sid with 3 peers is finished after the third commit.
     */
    private boolean isQueryFinished(RemoteSearchInfo[] searchInfos, HashMap<String, RemoteSearchState> remoteSearchMetadataMap) {
        if(allQueriesFinished)
            return true;

        int size = searchInfos.length;

        for(int i = 0; i < size; i++) {
            RemoteSearchInfo rsi = searchInfos[i];
            String sid = rsi.sid();
            int numPeers = rsi.numPeers();
            if(numPeers != 0) {
                RemoteSearchState rss = remoteSearchMetadataMap.get(sid);
                if (rss == null || !rss.isQueryFinished(numPeers)) {
                    return false;
                }
            }
        }

        allQueriesFinished = true;
        return true;
    }


    /**
     * Once set, every later call to getNextSearchResultChunk returns null at once.
     */
    private boolean rdoutTimeoutHappened = false;
    /**
     * Consecutive partial-execution timeouts; reset by any returned chunk and by getLatestSRI.
     */
    private int numPartialTimeouts = 0;
    /**
     * Returns the next micro-chunk, or null when the receiver is not started, the search is done,
     * or a timeout applies. In partial mode it returns null, and counts a timeout, after
     * partialExecutionTimeout without data once all connections exist. Otherwise, after
     * rdoutTimeoutMillis without data, it either throws or records a timeout that makes later
     * calls return null. A recorded failure makes it throw. The timer starts afresh on each call.
     */
    public SearchResultChunk getNextSearchResultChunk(RemoteSearchInfo[] remoteSearchInfos, boolean waitForRsi, long rdoutTimeoutMillis, boolean abortOnRdoutTimeout, boolean partialExecution, long partialExecutionTimeout) {
        if(boundPort < 0)
            return null;

        if(rdoutTimeoutHappened) {
            return null;
        }

        // Computed before polling and refreshed only at the end of a pass, so once it turns true
        // the next passes keep draining the deque until it is empty.
        boolean queryFinished = isExecutionFinished(remoteSearchInfos, remoteSearchStatusMap);
        long start = System.currentTimeMillis();
        // After more than maxPartialExecutionTimeouts consecutive timeouts, partial calls return
        // null without waiting; for example, with a limit of 3, the call after the fourth timeout
        // returns at once.
        if(areRemoteConnectionsCreated(remoteSearchInfos, remoteSearchStatusMap) && partialExecution) {
            if(numPartialTimeouts > maxPartialExecutionTimeouts) {
                return null;
            }
        }
        while(true) {
            long elapsed = System.currentTimeMillis() - start;
            if (partialExecution) {
                // The partial timeout applies only once every expected sid has connected, so slow
                // connection setup is not counted as a timeout.
                if (elapsed > partialExecutionTimeout && areRemoteConnectionsCreated(remoteSearchInfos, remoteSearchStatusMap)) {
                    ++numPartialTimeouts;
                    return null;
                }
            } else {
                if (elapsed > rdoutTimeoutMillis) {
                    if (abortOnRdoutTimeout) {
                        logger.error(String.format("Aborting search since rd out did not send any results for a long time: %d millis, which exceeded timeout: %d secs, expected sids: %s", elapsed, rdoutTimeoutMillis, remoteSids(remoteSearchInfos)));
                        throw new RuntimeException(String.format("waited for rdout to send search results for a long time, bailing out after %d millis, sid: %s", elapsed, remoteSids(remoteSearchInfos)));
                    } else {
                        rdoutTimeoutHappened = true; // for subsequent calls, just quickly return
                        DistributedMetrics.reportRdinTimeout(elapsed);
                        return null;
                    }
                }
            }

            // Until a first payload creates a sid entry there is nothing to read. With waitForRsi
            // the loop waits up to 100 ms on the map's monitor, which the parsing task notifies
            // when it adds a sid, and the timeout checks above still apply during this wait.
            if (remoteSearchStatusMap.isEmpty()) {
                if (!waitForRsi)
                    return null;
                synchronized (remoteSearchStatusMap) {
                    try {
                        remoteSearchStatusMap.wait(100);
                    } catch (Throwable t) {

                    }
                    continue;
                }
            }

            // Checked on every pass, so an error from any parsing task stops the consumer even
            // while chunks remain queued.
            if (failure != null) {
                throw new RuntimeException(String.format("remote search failed: sids: %s, reason: %s", remoteSids(remoteSearchInfos), failure.getMessage()), failure);
            }

            final LinkedBlockingDeque<SearchResultChunk> srcache = cache;
            if (cache.isEmpty() && queryFinished) {
                return null;
            }

            try {
                // Polls for at most 100 ms, so the timeout and completion checks above run
                // regularly.
                SearchResultChunk chunk = srcache.poll(100, TimeUnit.MILLISECONDS);
                if (chunk != null) {
                    if (chunk.hasNext()) {
                        start = System.currentTimeMillis(); // reset since we have made some progress
                        if (numPartialTimeouts > 0) {
                            // we made some progress, time to reset.
                            numPartialTimeouts = 0;
                        }
                        return chunk;
                    }
                }
            } catch (Throwable t) {
                logger.error(String.format("Error reading search result from cache: %s", t.getMessage()), t);
                continue;
            }
            // Reached only after a poll that returned nothing usable.
            if (queryFinished) {
                return null;
            }

            // Refreshes completion after an empty poll; the next pass then returns null only once
            // the deque is also empty.
            if(isExecutionFinished(remoteSearchInfos, remoteSearchStatusMap))
                queryFinished = true;
        }
    }

    /**
     * Set only after a successful read, so the executor log is attached at most once per JVM, and
     * a failed read is tried again on the next call.
     */
    private static boolean logFileRead = false;
    private static String logFileReadLock = new String();
    /**
     * Returns the executor log file compressed with deflate as it is read, or null if it was
     * already returned or cannot be read. The flag is rechecked under the lock, so two threads
     * cannot both attach it.
     */
    private static byte[] getLogContentAsCompressedByteArray() {
        if(logFileRead)
            return null;

        byte[] content = null;

        synchronized (logFileReadLock) {
            if(logFileRead)
                return null;

            try {
                File logFile = Utils.getSparkExecutorLogFile();

                InputStream is = new FileInputStream(logFile);
                DeflaterInputStream dis = new DeflaterInputStream(is);
                content = IOUtils.toByteArray(dis);

                logFileRead = true;
            } catch (Throwable t) {
                logger.error(String.format("Could not read log file: reason: %s", t.getMessage()));
            }

            return content;
        }
    }


    /**
     * Called after the result stream ends. It drains the deque through getNextSearchResultChunk,
     * without waiting for new sids and with partial mode off, counting the results left unread. It
     * returns a copy of lastSri annotated with that count, the partial-timeout count, FSH metrics,
     * the log and the address map, clearing each so it is reported only once.
     */
    public SearchResult getLatestSRI(RemoteSearchInfo[] remoteSearchInfos, SearchResult sr, long rdoutTimeoutMillis, boolean abortOnRdoutTimeout) {
        long unreadRecs = 0L;
        SearchResultChunk chunk = null;
        // drain the cache
        while ((chunk = getNextSearchResultChunk(remoteSearchInfos, false, rdoutTimeoutMillis, abortOnRdoutTimeout, false, -1L)) != null) {
            // Only the result counts are kept; the drained results themselves are discarded.
            unreadRecs += chunk.size();
        }

        SearchResult sri = SearchResultFactory.getInstance().cloneSearchResult(lastSri);
        sri.getDataMap().put(RDIN_NUM_UNREAD_SRS, unreadRecs);
        // Reset so the next search starts counting timeouts from zero.
        int lnumPartialTimeouts = numPartialTimeouts;
        numPartialTimeouts = 0;

        if (lnumPartialTimeouts > 0) {
            sri.getDataMap().put(RDIN_PARTIAL_EXECUTION_TIMEOUTS, lnumPartialTimeouts);
            sri.getDataMap().put(RDIN_PARTIAL_EXECUTION_TIMEOUTS_EXECUTOR, currentHostIP);
        }

        ArrayList<FSHMetricsInfo> fshMetricsInfoArrayList = new ArrayList<>();
        for(int i = 0; i < remoteSearchInfos.length; i++) {
            // Metrics are taken only for FSH or scaled FSH infos whose state exists. They are then
            // cleared under the map lock so a later call does not report them again; clearing
            // through updateFshMetrics also marks metrics as arrived.
            RemoteSearchState rss = remoteSearchStatusMap.get(remoteSearchInfos[i].getSidForFSHMetrics());
            if(rss != null) {
                if (remoteSearchInfos[i].isScaledFSH() || remoteSearchInfos[i].isFSH()) {
                    FSHMetricsInfo fshMetricsInfo = rss.getFshMetricsInfo();
                    if(fshMetricsInfo != null) {
                        fshMetricsInfoArrayList.add(fshMetricsInfo);

                        synchronized (remoteSearchStatusMap) {
                            rss = remoteSearchStatusMap.get(remoteSearchInfos[i].getSidForFSHMetrics());
                            if (rss.getFshMetricsInfo() != null) {
                                rss.updateFshMetrics(null);
                            }
                        }
                    }
                }
            }
            else {
                logger.warn("RemoteSearchState was null");
            }
        }
       if(fshMetricsInfoArrayList.size() > 0) {
           FSHMetricsInfoList fshMetricsInfoList = new FSHMetricsInfoList(fshMetricsInfoArrayList);
           sri.getDataMap().put(FSH_REMOTE_METRICS, fshMetricsInfoList);

           if(logger.isDebugEnabled()) {
           }
       }
        // attach the compressed executor log, only once per executor
        byte[] logFileContent = getLogContentAsCompressedByteArray();
        // The host field from sr names the log entry as host-exec-executorId.log, and the
        // compressed bytes are stored under a field with that same name.
        if (logFileContent != null) {
            String recvHost = (String) sr.getFieldValue(DFC_RECEIVER_HOST);
            sri.getDataMap().put(DFC_RECEIVER_HOST, recvHost);
            String executorLog = recvHost + "-exec-" + SparkEnv.get().executorId() + ".log";
            sri.getDataMap().put(DFC_EXECUTOR_LOG, executorLog);
            sri.getDataMap().put(SearchResult.FieldMeta.newFieldMeta(executorLog), logFileContent);
        }

        // update the metrics info
        DistributedMetrics.updateSri(sri);

        // A copy of the address map is attached under a host-exec-executorId key and the live map
        // cleared, so each address's state is reported once.
        if(enableIpToQFTracking && !ipToQfMapping.isEmpty()) {
            synchronized (ipToQfMapping) {
                if (!ipToQfMapping.isEmpty()) {
                    HashMap<String, Boolean> ipToQFMap = new HashMap<>();

                    ipToQFMap.putAll(ipToQfMapping);

                    String recvHost = (String) sr.getFieldValue(DFC_RECEIVER_HOST);
                    String hostKey = recvHost + "-exec-" + SparkEnv.get().executorId();

                    sri.getDataMap().put(DFS_IP_QF_MAPPING_HOSTKEY_FIELD, hostKey);
                    sri.getDataMap().put(DFS_RECORD_IP_QF_MAPPING_FIELD, ipToQFMap);
                    ipToQfMapping.clear();
                }
            }
        }
        return sri;
    }

    /**
     * Read cursor over a micro-chunk. size counts the filled slots, which can be fewer than the
     * array length for the last chunk of a payload, and next returns null past them.
     */
    public static class SearchResultChunk {
        private final SearchResult[] srs;
        private int idx = 0;
        private final int size;
        private SearchResultChunk(SearchResult[] srs, int size) {
            this.srs = srs;
            this.size = size;
        }
        /**
         * Total filled slots, not the number left to read.
         */
        public int size() {
            return size;
        }
        public SearchResult next() {
            if(idx >= size)
                return null;
            SearchResult ret = srs[idx];
            ++idx;
            return ret;
        }
        public boolean hasNext() {
            return (idx < size);
        }
    }

    /**
     * Progress for one sid: how many connections have committed query finished, plus the sid's FSH
     * metrics state.
     */
    private static class RemoteSearchState {
        private int queryFinishedCount = 0;
        private FSHMetricsInfo fshMetricsInfo = null;

        private boolean waitForFSHMetrics = false;
        /**
         * Starts true, so a sid that never asks to wait for metrics does not hold up completion.
         */
        private boolean fshMetrichasArrived = true;

        RemoteSearchState() {
        }
        public void incrementQueryFinishedCount() {
            ++queryFinishedCount;
        }
        /**
         * A count above the peer count also satisfies it.
         */
        public boolean isQueryFinished(int numIndexers) {
            return queryFinishedCount >= numIndexers;
        }
        /**
         * Storing metrics, or clearing them with null, releases any wait and marks metrics as
         * arrived.
         */
        public void updateFshMetrics(FSHMetricsInfo fshMetricsInfo) {
            this.fshMetricsInfo = fshMetricsInfo;
            this.waitForFSHMetrics = false;
            this.fshMetrichasArrived = true;
        }

        public FSHMetricsInfo getFshMetricsInfo() {
            return fshMetricsInfo;
        }

        public void setFshMetricsStatus(boolean waitNow, boolean hasArrived) {
            this.waitForFSHMetrics = waitNow;
            this.fshMetrichasArrived = hasArrived;
        }

        /**
         * Waiting overrides arrival: the sid counts as done only when it is not waiting and is
         * marked arrived.
         */
        public boolean hasFshMetricsArrived() {
            if(waitForFSHMetrics)
                return false;
            else {
                if (fshMetrichasArrived)
                    return true;
            }
            return false;
        }
    }
}
