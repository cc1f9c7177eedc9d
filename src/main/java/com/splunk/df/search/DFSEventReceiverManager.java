/*
 * Receives streamed search results from remote senders over TCP and hands them one at a time to a
 * consumer, keyed by remote search id (sid). addListener binds a server socket, registers it in
 * the per-sid DFSEventReceivers, and starts an accept thread. Each accepted connection is parsed
 * on the shared pool into a header SRI plus results, and the results are pushed into that sid's
 * bounded deque. After a sender's stream ends, updateSri counts it toward the expected sender
 * total and rewrites the header's finished flag. getNextSearchResult polls the deque and returns
 * null once the aggregated flag is set and the deque stays empty, so addListener must run for a
 * sid before results are read.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.sdk.Pair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Deprecated
public class DFSEventReceiverManager implements DFSSearchConstants {
    static final Logger logger = Logger.getLogger(DFSEventReceiverManager.class);
    /**
     * Capacity of each sid's result deque; when it is full, reader threads keep retrying the
     * offer, so a slow consumer stalls senders rather than losing results.
     */
    private final static int CHUNK_CACHE_MAX_SIZE = 50000;

    private static DFSEventReceiverManager singleton = null;
    static {
        singleton = new DFSEventReceiverManager();
        // -1 means no port has been bound yet. The declaration below has no initializer, so this
        // value survives class initialization and the first startReceiver call begins at the
        // caller's start port.
        lastBoundPort = -1;
    }
    /**
     * One DFSEventReceivers per remote sid, created on first addListener for that sid under a lock
     * on this map.
     */
    private HashMap<String, DFSEventReceivers> receiverMap = new HashMap<String, DFSEventReceivers>();
    /**
     * Each accepted sender connection is read on this pool (twice the processor count), which caps
     * how many senders are read at once.
     */
    private ScheduledExecutorService ses
        = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    private static Integer lastBoundPort;

    /**
     * Per-sid state shared by the accept thread, the reader tasks and the consumer: the result
     * deque, the open server sockets, expected versus reported finished senders, and the latest
     * header SRI.
     */
    static class DFSEventReceivers {
        private final Object lock;
        private LinkedBlockingDeque<SearchResult> srCache;
        private SearchResult latestSRIForReceiver;
        // lock on receivers while adding and initiating threads to it
        private ArrayList<DFSEventReceiver> receivers;
        private long startTime;
        private String remoteSid;
        /**
         * Total number of senders expected to report completion, summed by updateFinalCount;
         * compared against currentCount in updateSri.
         */
        private int finishedCount;
        /**
         * Number of received headers whose raw finished marker was "1".
         */
        private int currentCount;
        private String currentHost;
        private int currentPort;
        private String[] fieldNames;
        private Object[] values;
        /**
         * Maps the receiver-host field name to the first "host:port" recorded by addHostPort.
         */
        HashMap<String, Object> data = new HashMap<String, Object>();
        /**
         * Written by reader threads and read by the consumer thread, which rethrows it from
         * getNextSearchResult.
         */
        private volatile Throwable senderError;

        DFSEventReceivers(String remoteSid) {
            this.remoteSid = remoteSid;
            this.srCache = new LinkedBlockingDeque<SearchResult>(CHUNK_CACHE_MAX_SIZE);
            this.receivers = new ArrayList<DFSEventReceiver>();
            this.startTime = System.currentTimeMillis();
            this.lock = new Object();
            this.finishedCount = 0;
            this.currentCount = 0;
            this.currentHost = "";
            this.currentPort = -1;
            this.values = new Object[2];
            this.fieldNames = new String[] { DFC_RECEIVER_HOST.fieldName(), DFC_RECEIVER_PORT.fieldName() };
        }

        /**
         * Closes every server socket under the list lock but leaves them in the list; a repeated
         * close is a no-op because close nulls the socket, and a failure on one is logged without
         * stopping the loop.
         */
        public void shutdown()
        {
            // shutdown the listners!!!
            synchronized (this.receivers) {
                Iterator<DFSEventReceiver> ri = receivers.iterator();
                while (ri.hasNext()) {
                    DFSEventReceiver rec = ri.next();
                    try {
                        rec.close();
                    } catch (Throwable t) {
                        logger.error(String.format("error closing receiver: %s",
                                rec.toString()));
                    }
                }
            }
        }

        /**
         * Adds rather than sets, so two addListener calls for one sid with 3 and then 2 indexers
         * expect 5 finished senders.
         */
        public void updateFinalCount(int numberOfSplunkPeers) {
            this.finishedCount += numberOfSplunkPeers;
        }

        /**
         * Reads the sender's raw marker ("1" after trimming), counts it, then overwrites the field
         * with the aggregated flag. With 5 expected senders, the fourth "1" leaves currentCount at
         * 4 and stores false; the fifth stores true. The return value is the sender's own flag,
         * not the aggregate.
         */
        public boolean updateSri(SearchResult sri) {
            boolean queryFinished = "1".equals(sri.getDataMap().get(REMOTE_SEARCH_QUERY_FINISHED).toString().trim());

            synchronized (lock) {
                if (queryFinished)
                    this.currentCount++;

                // set this information in sri
                if (finishedCount <= currentCount)
                    sri.updateField(REMOTE_SEARCH_QUERY_FINISHED, true);
                else
                    sri.updateField(REMOTE_SEARCH_QUERY_FINISHED, false);

                // Whichever sender finishes last overwrites the stored header; consumers only see
                // this most recent one.
                this.latestSRIForReceiver = sri;
            }

            return queryFinished;
        }

        long getStartTime() {
            return this.startTime;
        }

        int getNoOfReceivers() {
            return receivers.size();
        }

        LinkedBlockingDeque<SearchResult> getSrCache() {
            return srCache;
        }

        SearchResult getUpdatedSri() {
            return latestSRIForReceiver;
        }

        /**
         * Registered under the list lock so shutdown and stopReceiving, which iterate under the
         * same lock, see the new socket.
         */
        DFSEventReceiver addReceiver(ServerSocket ss) {
            DFSEventReceiver recv = new DFSEventReceiver(this.remoteSid, ss);

            synchronized (this.receivers) {
                this.receivers.add(recv);
            }

            return recv;
        }

        void removeReceiver(DFSEventReceiver recv) {
            recv.close();
            this.receivers.remove(recv);
        }

        public boolean isEmpty() {
            return this.receivers.isEmpty();
        }

        /**
         * Closes and removes only the first receiver bound to this port; the break right after
         * list.remove avoids advancing the iterator over the modified list, which would throw
         * ConcurrentModificationException.
         */
        public void stopReceiving(int port) {
            synchronized (this.receivers) {
                Iterator<DFSEventReceiver> ri = receivers.iterator();
                while (ri.hasNext()) {
                    DFSEventReceiver receiver = ri.next();
                    if (receiver.port == port) {
                        receiver.close();
                        receivers.remove(receiver);
                        break;
                    }
                }
            }
        }

        public SearchResult getSRI() {
            return latestSRIForReceiver;
        }

        /**
         * The first call fixes host and port; later calls only assert they match, and those checks
         * run only when assertions are enabled.
         */
        public void addHostPort(String currentHost, int port) {
            synchronized (lock) {
                //add only first host/port
                if(this.currentPort==-1) {
                    this.currentPort = port;
                    this.currentHost = currentHost;
                    values[0]=this.currentHost+":" + Integer.toString(this.currentPort);
                    logger.info("Adding host port -->"+values[0]);
                    data.put(fieldNames[0],values[0]);

                } else {
                    // if this assert is violated, include port as a tuple
                    assert(this.currentPort == port);
                    assert(this.currentHost.equalsIgnoreCase(currentHost));
                }
            }
        }
    }

    /**
     * Wraps one server socket; the port is captured at construction so it stays known after the
     * socket is closed and nulled.
     */
    private static class DFSEventReceiver {
        private ServerSocket ss;
        private int port;
        private String remoteSid;

        DFSEventReceiver(String remoteSid, ServerSocket ss) {
            this.remoteSid = remoteSid;
            this.ss = ss;
            this.port = ss.getLocalPort();
        }

        @Override
        public String toString() {
            return String.format("receiver: %s, %d", this.remoteSid, this.port);
        }

        /**
         * ss is nulled only after a successful close, so a failed close leaves it set and a later
         * call tries again.
         */
        void close() {
            if (null == this.ss)
                return;

            try {
                this.ss.close();
                this.ss = null;
            } catch (Throwable t) {
                logger.error("could not close server socket", t);
            }
        }
    }

    private DFSEventReceiverManager() {}

    public static DFSEventReceiverManager getInstance() {
        return singleton;
    }

    /**
     * Unknown sids are only logged; nothing is thrown.
     */
    public void stopReceiver(String remoteSid, int port) {
        DFSEventReceivers receivers = this.receiverMap.get(remoteSid);

        if (null == receivers) {
            logger.error("no receivers found for sid: " + remoteSid);
            return;
        }

        receivers.stopReceiving(port);
    }

    // this method will block until we find a port
    private static ServerSocket startReceiver(int startPort) {
        long start = System.currentTimeMillis();

        synchronized(lastBoundPort) {
            if (lastBoundPort > 0)
                startPort = lastBoundPort + 1;

            while (true) {
                try {
                    ServerSocket ss = new ServerSocket(startPort);
                    lastBoundPort = startPort;
                    return ss;
                } catch (Throwable t) {
                    logger.error(String.format("could not bind to port: %d, will try with: %d",
                            startPort,
                            startPort + 1));
                    ++startPort;
                }
            }
        }
    }

    /**
     * Returns the bound port immediately; accepting and reading continue on a new thread and on
     * the shared pool.
     */
    public int addListener(final String remoteSid, int numberOfIndexers, int startPort) {
        final ServerSocket ss = startReceiver(startPort);
        final int port = ss.getLocalPort();
        final DFSEventReceivers tempRecvs;

        // Lookup and creation happen under one lock so concurrent calls for the same sid share a
        // single DFSEventReceivers.
        synchronized (receiverMap) {
            DFSEventReceivers receivers = this.receiverMap.get(remoteSid);
            if (null == receivers) {
                receivers = new DFSEventReceivers(remoteSid);
                receiverMap.put(remoteSid, receivers);
            }
            receivers.updateFinalCount(numberOfIndexers);
            tempRecvs = receivers;
        }

        tempRecvs.addReceiver(ss);
        final LinkedBlockingDeque<SearchResult> chunkCache = tempRecvs.getSrCache();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket s = null;

                try {
                    while (true) {
                        // Blocks until a sender connects; closing the server socket through
                        // stopReceiver or shutdown makes accept throw, which ends this loop in the
                        // catch below.
                        s = ss.accept();
                        if (null == s)
                            break;

                        // Final copy for the inner class, since s is reassigned on each accept.
                        final Socket s1 = s;

                        ses.schedule(new DFCRunnable() {
                            @Override
                            protected void runInternal() throws Exception {
                                Socket s = s1;
                                String senderHost = s.getInetAddress().getHostName();
                                int senderPort = s.getPort();
                                logger.info("connected to sender: host: " + senderHost + ", port: " + senderPort);
                                InputStream iStream = null;

                                try {
                                    SearchResult sri = null;
                                    BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
                                    Pair<SearchResult, Iterator<SearchResult>> srisrs = SplunkSearchResultsIterator.iterator(br);
                                    sri = srisrs.first();
                                    Iterator<SearchResult> srs = srisrs.second();

                                    // Every result from this sender is queued before updateSri
                                    // runs below, so the aggregated finished flag is never set
                                    // while this sender still has results outside the deque.
                                    while (srs.hasNext()) {
                                        SearchResult sr = srs.next();

                                        // A 1-second timed offer retried until space frees up; a
                                        // full deque blocks this sender, and nothing is dropped.
                                        while (! chunkCache.offer(sr, 1000, TimeUnit.MILLISECONDS)) {
                                        }
                                    }

                                    // this means we *have* reached the end
                                    boolean queryFinished = false;
                                    // update the latest SRI
                                    queryFinished = tempRecvs.updateSri(sri);

                                    logger.info("all events read from sender host: " + senderHost + " port -->" + senderPort);
                                } catch (Throwable t) {
                                    logger.error("error while reading from sender: " + s.getRemoteSocketAddress(), t);
                                    // Reported to the consumer, which rethrows it on its next
                                    // empty poll.
                                    tempRecvs.senderError = t;
                                } finally {
                                    if (null != iStream) {
                                        try {
                                            iStream.close();
                                            logger.info("closed reader for sender: " +s.getRemoteSocketAddress());
                                        } catch (Throwable t) {
                                            logger.error("error while closing sender reader", t);
                                        }
                                    }

                                    try {
                                       // The socket is closed whether reading succeeded or failed.
                                       s.close();
                                    } catch (Throwable t) {
                                        logger.error("error while closing socket", t);
                                    }
                                }
                            }
                        }, 0, TimeUnit.SECONDS);
                    }
                } catch (Throwable t) {
                    // Removes this listener's receiver once accept fails, for example after its
                    // socket was closed.
                    stopReceiver(remoteSid, port);
                }
            }
        }).start();

        return port;
    }

    /**
     * Throws when the sid is unknown and returns null until some sender's stream has ended.
     */
    public SearchResult getUpdatedSri(String remoteSid) {
        DFSEventReceivers receivers = this.receiverMap.get(remoteSid);

        if (null == receivers) {
            throw new RuntimeException(String.format("receivers for found for remote sid: %s", remoteSid));
        }

        return receivers.getSRI();
    }


    /**
     * Returns one result per call, or null once every expected sender has finished and the deque
     * is drained. Each 10 ms poll that finds nothing checks, in order, a finished flag seen on an
     * earlier pass, a stored sender error, then the latest header. After the flag first reads
     * true, one more poll is made before receivers are shut down and null is returned.
     */
    public SearchResult getNextSearchResult(String remoteSid) {
        DFSEventReceivers receivers = this.receiverMap.get(remoteSid);

        if (null == receivers) {
            logger.error("Receivers not found for remoteSid==>"+remoteSid);
            return null;
        }

        // isn't it horrible when we do ugly things?
        // TODO: rewrite it redo design!
        LinkedBlockingDeque<SearchResult> srCache
                = receivers.getSrCache();
        if (null == srCache)
            throw new RuntimeException(String.format("chunk cache not found for remote sid: %s", remoteSid));

        SearchResult sr = null;
        boolean queryFinished = false;
        long lastAlert = 0;

        try {
            lastAlert = System.currentTimeMillis();

            while (true) {
                // poll!!!
                if (null != (sr = srCache.poll(10, TimeUnit.MILLISECONDS)))
                    break;

                if (queryFinished) {
                    receivers.shutdown();
                    break;
                }

                // Checked before the header, so a sender failure surfaces even while other senders
                // are still streaming.
                if (receivers.senderError != null)
                    throw receivers.senderError;

                // don't have a search result, check if query finished values set?
                // I know I know it's very painful find a neater solution!!!
                SearchResult sri = receivers.getUpdatedSri();

                if (null == sri) // it's too early
                    continue;

                // Cast is valid because updateSri always stores a boolean here before publishing
                // the header.
                queryFinished = (boolean) sri.getFieldValue(REMOTE_SEARCH_QUERY_FINISHED);

                if (queryFinished) { // we better stop receiving
                    continue;
                }


                // this means query is not finished, try to poll more
                // check for lag
                long curr = System.currentTimeMillis();
                // Time since the last warning; while waiting, a warning is logged at most once
                // every 10 seconds.
                long elapsed = (curr - lastAlert);

                // this means we are lagging behind!!!
                if (elapsed > (1000 * 10)) {
                    // application is lagging
                    logger.error(String.format("!!!! query finished not received, cache is empty even after %d millis; will wait: remote sid: %s", elapsed, remoteSid));
                    lastAlert = curr;
                }
            }
        } catch (Throwable t) {
            logger.error(String.format("error occurred while reading events from cache: %s", t.getMessage()), t);
            // Every failure, including a rethrown sender error, reaches the caller wrapped in a
            // RuntimeException.
            throw new RuntimeException(t);
        }

        return sr;
    }
}
