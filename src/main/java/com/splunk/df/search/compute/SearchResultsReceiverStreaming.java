/*
 * Collects search results that distributed workers stream back over NIO sockets (optionally TLS,
 * via NIOTls) and hands them to a single consumer as an Iterator. The constructor binds a server
 * socket and starts two threads. The receiver thread runs a selector loop that reads
 * length-prefixed payloads, parses them into results, queues them in a bounded deque and echoes
 * each payload size back as an acknowledgement. The transmitter thread runs a dataset transform
 * whose per-partition code connects back and sends results in chunks. The threads share the
 * shutdown flag, the results counter and receiverError; the consumer drains the queue through
 * hasNext/next and calls close to stop and join both threads.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.DFCRunnable;
import com.splunk.df.search.SearchResultsReader;
import com.splunk.df.search.SearchResultsWriter;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor;
import com.splunk.df.security.NIOTls;
import com.splunk.df.util.DFSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.apache.log4j.Logger;

/**
 * Consumers must call hasNext before next, because next only returns the result that hasNext has
 * already polled into nextsr.
 */
public class SearchResultsReceiverStreaming implements Iterator<SearchResult>, ComputeEngineConstants, Closeable {
    static final Logger logger = Logger.getLogger(SearchResultsReceiverStreaming.class);
    
    /**
     * Bounded hand-off of 500 results from the receiver thread to hasNext. When it is full the
     * receiver waits in offer, and the sender's acknowledgement for that payload is delayed until
     * its results are queued, so a full queue also slows the senders.
     */
    private LinkedBlockingDeque<SearchResult> srcache = new LinkedBlockingDeque<>(500);

    /**
     * Upper bound on each heap buffer used to assemble one payload; e.g. a 150,000-byte payload is
     * read as 65,536 + 65,536 + 18,928 bytes.
     */
    private static final int PAYLOAD_READ_CHUNK_SIZE = 64 * 1024;
    
    /**
     * Partition count of the source dataset; in ordered mode the transmitter walks partition ids 0
     * to numpars-1.
     */
    private int numpars; 
    private String host = null;
    /**
     * A one-element array so the anonymous runnables can share a mutable stop flag. It is set by
     * the receiver once enough results arrived, by the transmitter when it ends and by close.
     */
    private boolean[] shutdown = new boolean[1];
    private String sid;
    
    private Thread srreceiver;
    private Thread srtransmitter;

    /**
     * Makes close a no-op after its first completion.
     */
    private boolean closed;
    
    /**
     * One-result lookahead, filled by hasNext and handed out and cleared by next.
     */
    private SearchResult nextsr;

    /**
     * Volatile so hasNext sees a failure recorded by either worker thread; it is only raised after
     * the queue has been drained.
     */
    private volatile Throwable receiverError;

    /**
     * Closes the server socket, all worker sockets registered with the selector and the selector itself
     * @param searchResultServer : server socket channel
     * @param selector : selector to clean
     */
    private static void closeChannels(ServerSocketChannel searchResultServer, Selector selector) {

        // close server socket
        if(searchResultServer != null && searchResultServer.isOpen()) {
            try {
                searchResultServer.close();
            } catch(IOException ex) {
                logger.error("CloseChannels::Exception while closing server socket :: ", ex);
            }
        }
        
        // close all sockets that have a selection for a worker
        try {
            // Walks every key still registered; only SocketChannel keys, the accepted worker
            // connections, are closed and cancelled here, since the server channel was handled
            // above.
            Iterator<SelectionKey> keys = selector.keys().iterator();
            while(keys.hasNext()) {
                SelectionKey key = keys.next();
                SelectableChannel channel = key.channel();
                if(channel instanceof SocketChannel) {
                    SocketChannel socketChannel = (SocketChannel) channel;
                    Socket socket = socketChannel.socket();
                    socket.getRemoteSocketAddress().toString();
                    try {
                        socketChannel.close();
                    } catch(IOException ex) {
                        logger.error("CloseChannels::Exception while closing socket", ex);
                    }
                    key.cancel();
                }
            }
            
            // close the selector
            selector.close();
            logger.info("CloseChannels::selector closed");
        } catch(Exception ex) {
            logger.error("CloseChannels::Exception while closing selector", ex);
        }
    }
    
    /**
     * numsrs caps how many results are queued in total. host, dfsMasterPort and dfcId only go to
     * the port reservation and the sender connections. Both threads start before the constructor
     * returns, so iteration can begin at once.
     */
    public SearchResultsReceiverStreaming(String sid, DistributedDataset dd, long numsrs,
            String host, int dfsMasterPort, String dfcId) throws IOException {
        shutdown[0] = false;
        closed = false;
        nextsr = null;

        this.sid = sid;
        this.numpars = dd.partitions();
                    
        logger.info("Number of partitions to retrieve search results from="+numpars);

        // Create a Selector
        Selector selector = Selector.open();

        // Create a ServerSocketChannel
        Pair<ServerSocketChannel, Integer> socPort = NIOTls.bindWithReservation(host, dfsMasterPort, dfcId);
        // The bound channel and the port actually reserved; that port, not dfsMasterPort, is what
        // the senders are told to connect to.
        ServerSocketChannel serverSocketChannel = socPort.first();
        int port = socPort.second();

        // Configure ServerSocketChannel in non-blocking mode
        serverSocketChannel.configureBlocking(false);
        
        // Register ServerSocketChannel with Selector
        int ops = serverSocketChannel.validOps();
        // For a ServerSocketChannel validOps is OP_ACCEPT alone, so this key only reports new
        // connections; the readable worker keys come from NIOTls.accept, which is given this same
        // selector.
        serverSocketChannel.register(selector, ops, null);

        logger.info(String.format("Started nio receiver on port: %s:%d, sid: %s",  host, port, sid));

        // results counter below must be long - used in both threads
        long[] srsCounter = { 0 };

        // Set to true once the first select call returns.
        boolean[] receiverStarted = new boolean[1];
        receiverStarted[0] = false;

        // results receiver thread
        this.srreceiver = new Thread(new DFCRunnable(true) {
            @Override
            protected void runInternal() throws Exception {
                // Number of results received from the distributed
                // workers
                long numSrs = 0;

                // The loop ends only when a select wakeup finds shutdown set. The
                // NIO_SELECTOR_TIMEOUT_MILLIS timeout makes the flag get rechecked at least that
                // often, even when no worker sends anything.
                try {
                    while (true) {
                        // Select the ready keys
                        int ready = selector.select(NIO_SELECTOR_TIMEOUT_MILLIS);
                        receiverStarted[0] = true;
                        
                        // A select that times out with no ready keys and no shutdown simply loops
                        // again.
                        if (ready > 0 || shutdown[0]) {
                            // The server socket is closed before leaving, so no new sender
                            // connects after shutdown; closeChannels in the finally block then
                            // closes the accepted sockets and the selector.
                            if(shutdown[0]) {
                                try {
                                    serverSocketChannel.close();
                                    logger.info(String.format("Closed receiver socket since shutdown requested: %s", sid));
                                } catch(Throwable t) {
                                    logger.error(String.format("Error closing receiver channel %s, reason=%s", sid, t.getMessage()));
                                }
                                break;
                            }
                            // Iterate the ready keys and process them
                            Set<SelectionKey> clientKeys = selector.selectedKeys();
                            Iterator<SelectionKey> clientKeysIter = clientKeys.iterator();
                            // The label lets the payload loop below drop the current connection on
                            // end of stream and move on to the next ready key.
                            keys:
                            while(clientKeysIter.hasNext()) {

                                SelectionKey clientKey = clientKeysIter.next();

                                // Remove the current key - very important
                                clientKeysIter.remove();
                                
                                // Keys whose channel was closed or cancelled since the select are
                                // skipped.
                                if(!clientKey.isValid()) {
                                    logger.warn(String.format("Ignoring channel key since it is not valid, sid=%s", sid));
                                    continue;
                                }

                                if(clientKey.isAcceptable()) {
                                    // Accept the client connection
                                    NIOTls.accept(clientKey, selector, false);
                                } else if (clientKey.isReadable()) {
                                    // receiver side
                                    SocketChannel clientSocketChannel = (SocketChannel) clientKey.channel();
                                    logger.debug(String.format("Sender connection accepted from ip: %s %s", 
                                            clientSocketChannel.getRemoteAddress().toString(), clientSocketChannel.getLocalAddress().toString()));
                                    // The attachment carries the per-connection SSLEngine plus
                                    // bytes left over from the previous read. With no attachment,
                                    // sslEngine stays null and no leftovers are carried between
                                    // reads.
                                    NIOTls.ChannelAttachment attachment = (NIOTls.ChannelAttachment) clientKey.attachment();
                                    SSLEngine sslEngine = null;
                                    if(attachment != null) {
                                        sslEngine = attachment.sslEngine;
                                    }

                                    // 4 octets for the payload size
                                    ByteBuffer intbuff = ByteBuffer.allocate(4);

                                    ByteBuffer remainingNetBuffer = null;
                                    ByteBuffer remainingAppBuffer = null;

                                    if(attachment != null) {
                                        remainingNetBuffer = attachment.remainingNetBuffer;
                                        remainingAppBuffer = attachment.remainingAppBuffer;
                                    }

                                    // read into intbuff, fill up the intbuff
                                    Pair<ByteBuffer, ByteBuffer> remainingBuffers = read(clientSocketChannel, sslEngine, intbuff,
                                            remainingNetBuffer, remainingAppBuffer);

                                    // The read wrapper returns null both on end of stream and on
                                    // any read exception; in either case this key is skipped and
                                    // nothing more is read from it in this pass.
                                    if(remainingBuffers == null) {
                                        // end of stream reached
                                        logger.debug(String.format( "End of stream reached for sid: %s", sid));
                                        continue;
                                    }

                                    // keep track of remaining buffers
                                    if (sslEngine != null && attachment != null) {
                                        // Leftover network and application bytes are stored back
                                        // only when an engine is in use, so the next read on this
                                        // connection continues from them.
                                        if (remainingBuffers != null) {
                                            attachment.remainingNetBuffer = remainingBuffers.first();
                                            attachment.remainingAppBuffer = remainingBuffers.second();
                                        } else {
                                            attachment.remainingNetBuffer.clear();
                                            attachment.remainingAppBuffer.clear();
                                            attachment.remainingNetBuffer = null;
                                            attachment.remainingAppBuffer = null;
                                        }
                                    }

                                    // read the payload size
                                    int payloadSize = intbuff.getInt(0);
                                    // getInt(0) reads the length at an absolute index in
                                    // ByteBuffer's default big-endian order. clear resets the
                                    // buffer so it can carry the acknowledgement later.
                                    intbuff.clear();

                                    // A negative size throws, and the outer catch records it as
                                    // receiverError unless shutdown is set. A size of zero skips
                                    // the loop below, yields no results and is still acknowledged.
                                    if(payloadSize < 0) {
                                        throw new DFSException(logger, String.format("Invalid payload size=%d received, sid=%s", payloadSize, sid));
                                    }

                                    // fill the payload in pieces as the data arrives
                                    ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
                                    // The payload is read in chunks of at most
                                    // PAYLOAD_READ_CHUNK_SIZE; e.g. 70,000 bytes arrive as 65,536
                                    // then 4,464.
                                    int remainingPayload = payloadSize;
                                    while(remainingPayload > 0) {
                                        // if you want to avoid heap allocation use either direct or memory-mapped
                                        ByteBuffer payloadBuff = ByteBuffer.allocate(Math.min(remainingPayload, PAYLOAD_READ_CHUNK_SIZE));

                                        // fill the buffer
                                        if(attachment != null) {
                                            // Leftovers are re-fetched from the attachment before
                                            // each chunk, because the previous read may have
                                            // replaced them.
                                            remainingNetBuffer = attachment.remainingNetBuffer;
                                            remainingAppBuffer = attachment.remainingAppBuffer;
                                        }
                                        remainingBuffers = read(clientSocketChannel, sslEngine, payloadBuff, remainingNetBuffer,
                                                remainingAppBuffer);

                                        // End of stream in the middle of a payload closes the
                                        // socket, which also cancels its key, and abandons the
                                        // bytes gathered so far for this payload.
                                        if(remainingBuffers == null) {
                                            // end of stream reached
                                            logger.info(String.format("End of stream reached, sid: %s, remote client address: %s", sid, clientSocketChannel.socket().getRemoteSocketAddress()));
                                            clientSocketChannel.close();
                                            continue keys;
                                        }

                                        // keep track of remaining buffers
                                        if (sslEngine != null && attachment != null) {
                                            if (remainingBuffers != null) {
                                                attachment.remainingNetBuffer = remainingBuffers.first();
                                                attachment.remainingAppBuffer = remainingBuffers.second();
                                            } else {
                                                attachment.remainingNetBuffer.clear();
                                                attachment.remainingAppBuffer.clear();
                                                attachment.remainingNetBuffer = null;
                                                attachment.remainingAppBuffer = null;
                                            }
                                        }

                                        // The whole chunk capacity is appended and counted against
                                        // remainingPayload, so the loop ends when exactly
                                        // payloadSize bytes have been added.
                                        payloadStream.write(payloadBuff.array(), 0, payloadBuff.capacity());
                                        remainingPayload -= payloadBuff.capacity();
                                    }

                                    // read complete payload, deserialize
                                    byte[] payload = payloadStream.toByteArray();

                                    // The payload is parsed as UTF-8 text, matching the UTF-8
                                    // encoding used by getChunkPayload on the sending side.
                                    ByteArrayInputStream bais = new ByteArrayInputStream(payload);

                                    // iterate over the search results contained in this payload
                                    Iterator<SearchResult> srs = new SearchResultsReader(new InputStreamReader(bais, StandardCharsets.UTF_8));
                                    while(srs.hasNext()) {
                                        SearchResult sr = srs.next();

                                        // numSrs counts results queued across all connections.
                                        // Once it reaches numsrs, the next result is dropped,
                                        // shutdown is set and the rest of the payload is ignored.
                                        // E.g. with numsrs=10, results 0 to 9 are queued and the
                                        // 11th triggers shutdown.
                                        if(numSrs < numsrs) {
                                            // offer is retried every second while the queue is
                                            // full. If shutdown is set meanwhile, for example by
                                            // close, the thrown exception is only logged because
                                            // shutdown is already true.
                                            while(!srcache.offer(sr, 1000, TimeUnit.MILLISECONDS)) {
                                                if(shutdown[0]) {
                                                    throw new DFSException(logger, String.format("Aborting pushing to cache since shutdown requested, sid=%s", sid));
                                                }
                                            }

                                            // The counter is published under its lock only at
                                            // multiples of DFS_SRS_COUNTER_BATCH, before the
                                            // increment. With a batch of 1000 it reads 0, 1000,
                                            // 2000 and so on, so the transmitter's remaining count
                                            // can exceed the true one by up to a batch.
                                            if(numSrs %DFS_SRS_COUNTER_BATCH == 0) {
                                                synchronized (srsCounter) {
                                                    srsCounter[0] = numSrs;
                                                }
                                            }

                                            numSrs += 1;
                                        } else {
                                            logger.debug(String.format("Received all required search results: %d from the workers %s, will shutdown receiver.", numsrs, sid));
                                            synchronized (shutdown) {
                                                shutdown[0] = true;
                                            }
                                            break;
                                        }
                                    }

                                    // acknowledge the payload by sending its size back
                                    intbuff.putInt(payloadSize);
                                    // The size is echoed only after the payload's results were
                                    // queued or cut off. The sender blocks on this acknowledgement
                                    // in writePayload, so each connection has at most one
                                    // unacknowledged payload.
                                    NIOTls.write(clientSocketChannel, sslEngine, intbuff);

                                    intbuff.clear();

                                    // Stops handling further keys; the next select sees the flag,
                                    // closes the server socket and leaves the loop.
                                    if(shutdown[0]) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch(Throwable t) {
                    // An error before shutdown is stored for hasNext and rethrown; after shutdown,
                    // errors from senders being cut off are expected and only logged.
                    logger.error(String.format("error while executing parallel reads from dfs workers: %s", t.getMessage()), t);

                    if(!shutdown[0]) {
                        receiverError = t;
                        throw new DFSException(logger, "Error occurred=%s" + t.getMessage());
                    } else {
                        // shutdown has been requested, so errors during read on the
                        // disconnected stream are only logged
                        logger.warn(String.format("Not raising alert since shutdown requested, sid=%s, but receiver received some traffic on the wire=%s", sid, t.getMessage()));
                    }
                } finally {
                    // Runs on every exit path, so the selector and all sockets are closed however
                    // the loop ends.
                    closeChannels(serverSocketChannel, selector);
                }
                logger.info(String.format("Chunked search results over nio server receiver thread completed, sid=%s", sid));
            }
        });
        
        // Port captured for the transmitter, which passes it to every sender.
        final int fport = port;

        srreceiver.start();
        logger.info(String.format("Receiver started and ready to accept connection: %d", fport));
    
        // move srs from the partitions to the receiver, the transfer itself is run by the workers
        srtransmitter = new Thread(new DFCRunnable(true) {
            @Override
            protected void runInternal() throws Exception {
                logger.info(String.format("About to transfer srs to the receiver= %s numsrs=%d", sid, numsrs));
                try {
                // In ordered mode partitions are transferred one at a time in id order, so results
                // arrive in partition order. Each transfer asks only for what is still missing;
                // e.g. numsrs=5000 with a counter of 3000 gives the next partition a cap of 2000.
                if(dd.ordered()) {
                    logger.info(String.format("Ordered streaming fetch would be executed which is slower than unordered fetch"));
                    for(int i=0; i<numpars; i++) {
                        // Checked under the same lock the receiver uses to set the flag.
                        synchronized (shutdown) {
                            if(shutdown[0]) {
                                logger.warn(String.format("Partition %d would not be processed since shutdown requested", i));
                                break;
                            }
                        }
                        long srsDispatchedTillNow = 0;
                        synchronized (srsCounter) {
                            srsDispatchedTillNow = srsCounter[0];
                        }
                        long srstoread = numsrs - srsDispatchedTillNow;
                        // Stops as soon as the published counter shows that nothing more is
                        // needed.
                        if(srstoread <= 0) {
                            logger.info(String.format("-----> No more srs to read: %d", srstoread));
                            break;
                        }
                        
                        logger.info(String.format("about to transfer partition: %d, remaining srs: %d", i, srstoread));
                        
                        DistributedDataset transferdd = createTransferSrsDD(dd, host, fport, sid, i, srstoread);
                        // count() is called only to run the transform; its return value is not
                        // used.
                        transferdd.count();
                        logger.info(String.format("transferred all srs from worker to receiver for partition id: %d, sid: %s", i, sid));
                    }
                } else {
                    // the dataset is not sorted, so the result set
                    // doesn't have to be ordered
                    logger.info(String.format("Unordered streaming fetch would be executed since dataset is not sorted"));
                    // In unordered mode all partitions run at once (-1), each capped at numsrs.
                    // Together they may send more than numsrs, and the receiver drops the surplus.
                    DistributedDataset transferdd = createTransferSrsDD(dd, host, fport, sid, -1 /*all partitions*/, numsrs);
                    transferdd.count();
                    logger.info(String.format("Unordered streaming dispatch has completed"));
                }
                } catch (Throwable t) {
                    // The error is kept for hasNext before being rethrown.
                    receiverError = t;
                    throw t;
                } finally {
                    // Set on every exit, so hasNext stops once the queue is empty and the receiver
                    // leaves its loop on its next wakeup.
                    shutdown[0] = true;
                }
                logger.info(String.format("Worker to receiver srs transmitter thread completed: numpars: %d, sid: %s", numpars, sid));
            }
        });
        
        srtransmitter.start();
    }

    /**
     * Builds a transform of dd whose map function streams each partition's results to
     * receiverHost:receiverPort and returns no results itself. parid selects the partition, with
     * -1 used by the caller for all of them, and numsrs caps how many results each partition
     * sends.
     */
    private static DistributedDataset createTransferSrsDD(DistributedDataset dd, String receiverHost, int receiverPort, String sid, int parid, long numsrs) {

        DistributedDataset ret = dd.transform(new MapPartitioner() {

            // The anonymous map function uses only the captured method parameters and the static
            // helpers below.
            private static final long serialVersionUID = 1L;

            @Override
            public FieldExtractor.ExtractionHint fieldExtractionHint()
            {
                return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
            }

            @Override
            public boolean repartition() {
                return false;
            }

            // This parid is the partition being processed and shadows the outer parid that chose
            // which partitions run.
            @Override
            public Iterator<SearchResult> mapPartitions(int parid, Iterator<SearchResult> srs) {
                SocketChannel clientChannel = null;
                long totalSrs = 0;

                Pair<SocketChannel, SSLEngine> pairSoc = null;
                SSLEngine sslEngine = null;
                
                // retry connect to the calling process
                int retryCount = 3;

                try {
                    // connect to it, and call SearchResultsWriter until the end of the partition

                    SearchResultsWriter searchResultsWriter = new SearchResultsWriter();

                    // The connection is opened lazily on the first result, so an empty partition
                    // never connects.
                    boolean first = false;
                    int chunkId = 0;

                    while(srs.hasNext()) {

                        SearchResult sr = srs.next();
                        searchResultsWriter.addSearchResult(sr);
                        totalSrs+=1;

                        // connect once, on the first search result
                        if(!first) {
                            first = true;
                            pairSoc = NIOTls.connectWithRetry(receiverHost, receiverPort, retryCount);
                            // If no connection can be made after the retries, the loop stops
                            // taking results from this partition.
                            if(pairSoc == null) {
                                logger.debug(String.format("Failed to connect to receiver for first iteration for partition: %d, host: %s, port: %d", parid, receiverHost, receiverPort));
                                break;
                            }
                            
                            clientChannel = pairSoc.first();
                            sslEngine = pairSoc.second();

                            logger.debug(String.format("Connected to search results receiver: host: %s, port: %d", receiverHost, receiverPort));
                        }

                        // True once this partition has produced numsrs results; e.g. with numsrs=3
                        // it turns true on the third result.
                        boolean nomore = totalSrs >= numsrs;

                        // send this chunk!
                        if(nomore || searchResultsWriter.numSearchResults() >= 100000) {
                            // A chunk is sent when 100,000 results have accumulated or when the
                            // cap is reached, whichever comes first.
                            ++chunkId;
                            byte[] chunkPayload = getChunkPayload(searchResultsWriter);
                            // A failed send disconnects, reconnects with up to retryCount attempts
                            // and resends the same bytes over the new connection. A failed
                            // reconnect is taken to mean that the receiver has shut down, and the
                            // chunk is abandoned.
                            while(true) {
                                try {
                                    writePayload(clientChannel, chunkPayload, sid, sslEngine);

                                    // chunk sent
                                    break;
                                } catch(Exception ex) {
                                    // most probably receiver is finished with processing
                                    logger.info(String.format("Sending chunk to receiver is stopped: %s, receiving is probably done, chunkd id: %d, for partition: %d", ex.getMessage(), chunkId, parid));

                                    if(pairSoc != null) {
                                        NIOTls.disconnect(pairSoc.first(), pairSoc.second());
                                    }

                                    pairSoc = NIOTls.connectWithRetry(receiverHost, receiverPort, retryCount);
                                    // the operation might have been timed out
                                    if(pairSoc == null) {
                                        logger.debug(String.format("Failed to connect to receiver for partition: %d, host: %s, port: %d", parid, receiverHost, receiverPort));
                                        // stop it here - receiver has been shutdown
                                        break;
                                    } else {
                                        clientChannel = pairSoc.first();
                                        sslEngine = pairSoc.second();
                                    }
                                }
                            }
                        }

                        if(nomore) {
                            // done - we have transferred requested number of srs
                            break;
                        }
                    }

                    // Results still below the 100,000 threshold when the partition runs out are
                    // sent here, with the same reconnect-and-resend handling.
                    if(searchResultsWriter.numSearchResults() > 0) {
                        byte[] chunkPayload = getChunkPayload(searchResultsWriter);
                        // before exiting check messages left in the accumulator!
                        while(true) {
                            try {
                                writePayload(clientChannel, chunkPayload, sid, sslEngine);
                                break;
                            } catch(Exception ex) {
                                logger.info(String.format("Sending chunk to receiver is stopped: %s at end of loop, receiving is probably done, chunkd id: %d, for partition: %d", ex.getMessage(), chunkId, parid));

                                if(pairSoc != null) {
                                    NIOTls.disconnect(pairSoc.first(), pairSoc.second());
                                }

                                pairSoc = NIOTls.connectWithRetry(receiverHost, receiverPort, retryCount);
                                // the operation might have been timed out
                                if(pairSoc == null) {
                                    logger.debug(String.format("Failed to connect to receiver for partition at end of loop: %d, host: %s, port: %d", parid, receiverHost, receiverPort));
                                    // stop it here - receiver has been shutdown
                                    break;
                                } else {
                                    clientChannel = pairSoc.first();
                                    sslEngine = pairSoc.second();
                                }
                            }
                        }
                    }
                } catch(Throwable t) {
                    // Any failure is rethrown with the sid, partition id and receiver port
                    // attached.
                    throw new DFSException(logger, String.format("Error processing sid=%s, par id=%d, receiver port=%d", sid, parid, receiverPort), t);
                } finally {
                    // The connection held at the end, whether original or reconnected, is always
                    // disconnected; a failure there is only logged.
                    if(clientChannel != null && pairSoc != null) {
                        try {
                            NIOTls.disconnect(pairSoc.first(), pairSoc.second());
                        } catch(Throwable t) {
                            logger.error(String.format("Error closing search results sender channel: %s, sid: %s", t.getMessage(), sid));
                        }
                    }
                }

                // Logged only if this partition actually produced results.
                if(totalSrs > 0) {
                    logger.info(String.format("Transferred all search results in partition=%s, sid=%s, totalsrs=%d", parid, sid, totalSrs));
                }

                // no more stuff
                return new ArrayList<SearchResult>().iterator();
            }

            @Override
            public String desc() {
                return "searchResultsReceiverStreamingGetSrs";
            }
        }, parid);

        return ret;
    }
    
    /**
     * Loops because a channel write may take only part of the buffer. It rewinds before and after,
     * so the same buffer can be written again from the start.
     */
    private static void write(SocketChannel channel, ByteBuffer buff) throws IOException {
        buff.rewind();
        while(buff.remaining() > 0) {
            channel.write(buff);
        }
        buff.rewind();
    }

    /**
     * Sends one frame, a 4-byte big-endian length followed by the bytes, then blocks for the
     * receiver's 4-byte acknowledgement. E.g. a 1,234-byte payload puts 1,238 plaintext bytes on
     * the wire before any TLS framing.
     */
    private static void writePayload(SocketChannel channel, byte[] payload, String sid, SSLEngine sslEngine) throws Exception {
        ByteBuffer intbuff = ByteBuffer.allocate(4);

        // figure out the payload size
        int payloadSize = payload.length;

        logger.debug(String.format("Payload size=%d, sid=%s", payloadSize, sid));

        // write the payload size
        intbuff.putInt(payloadSize);

        ByteBuffer payloadBuff = ByteBuffer.wrap(payload);

        // write the payload
        NIOTls.write(channel, sslEngine, intbuff);
        // Length goes first so the receiver knows how many bytes to gather before it starts
        // parsing.
        NIOTls.write(channel, sslEngine, payloadBuff);

        // clear lets the acknowledgement be read into the same 4-byte buffer from index 0.
        intbuff.clear();
        
        // wait for the receiver's ack
        Pair<ByteBuffer, ByteBuffer> remainingBuffers = NIOTls.read(channel, sslEngine, intbuff, null,
                null);
        // A failed acknowledgement read is only logged; the method still returns normally.
        if(remainingBuffers == null) {
            logger.error("WritePayload:: read failed to get the ack");
        }
        
        // The acknowledged size is logged but not compared with payloadSize.
        int receiverack = intbuff.getInt(0);
        logger.info(String.format("Write payload :: Received after write payload:: %d", receiverack));

        intbuff.clear();

        logger.info(String.format("Transferred payload size=%d, sid=%s", payloadSize, sid));
    }

    /**
     * Encodes the writer's batch as UTF-8 bytes, the encoding the receiver uses when it parses a
     * payload.
     */
    private static byte[] getChunkPayload(SearchResultsWriter searchResultsWriter) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        OutputStreamWriter bsw = new OutputStreamWriter(baos, StandardCharsets.UTF_8);

        // write all from batch
        searchResultsWriter.flushBatch(bsw);

        byte[] payload = baos.toByteArray();

        return payload;
    } 
    
    /**
     * Fills buff completely from a plain channel. It returns false when the stream ends before any
     * byte arrives and throws when it ends part way; e.g. a 4-byte buffer with only 2 bytes read
     * has 2 remaining, not 4, so it throws.
     */
    private static boolean read(SocketChannel channel, ByteBuffer buff, String sid) throws IOException {
        // read into the buff, re-read if necessary
        buff.rewind();
        
        while(buff.remaining() > 0) {
            int ret = channel.read(buff);
            if(ret < 0) {
                // Once channel is closed, it will return -1. 
                //If you make blocking calls or you are in blocking mode 
                // then it will throw "an asynchronous close exception"
                if(buff.capacity() != buff.remaining()) {
                    throw new DFSException(logger, "Partial read of data, sid=" + sid);
                }
                
                // stream closed - end of read of results - pass an empty iterator
                return false;
            }
        }
        
        // Rewinds so the caller reads the filled buffer from its start.
        buff.rewind();
        
        return true;
    }

    /** Returns any remaining buffers, or null if the read failed */
    private Pair<ByteBuffer, ByteBuffer> read(SocketChannel socketChannel, SSLEngine sslEngine, ByteBuffer src, ByteBuffer remainingNetBuffer, ByteBuffer remainingAppBuffer)
            throws IOException {
        try {
            Pair<ByteBuffer, ByteBuffer> remainingBuffers = NIOTls.read(socketChannel, sslEngine, src, remainingNetBuffer, remainingAppBuffer);
            return remainingBuffers;
        }
        catch (final Exception ex) {
            logger.error("Read error :: ", ex);
            return null;
        }
    }

    @Override
    public boolean hasNext() {
        // Calling hasNext again before next keeps the already-polled result and does not consume
        // another.
        if(nextsr != null) {
            return true;
        }
        
        // hasNext blocks, polling every 10 ms, until a result arrives or shutdown is seen. After
        // shutdown it makes one more poll, so results queued just before the flag was set are
        // still returned.
        boolean lastTry = false;
        
        do {
            
            if(shutdown[0]) {
                // extract whatever is left in the queue and then stop
                lastTry = true;
            }
            
            try {
                nextsr = srcache.poll(10, TimeUnit.MILLISECONDS);
                if(nextsr != null) {
                    return true;
                }
            } catch(Throwable t) {
                // A poll interrupted while waiting is rethrown as a DFSException.
                throw new DFSException(logger, t.getMessage());
            }
        } while(!lastTry);

        // A worker failure is raised only after every queued result was handed out, so results
        // received before the failure still reach the consumer.
        if(receiverError != null) {
            throw new DFSException(logger, String.format("Receiving search results failed, sid=%s", sid), receiverError);
        }

        logger.info("Retrieved all srs from cache="+sid);
        
        // we couldn't extract anything from cache in this iteration while shutdown requested
        return false;
    }

    @Override
    public SearchResult next() {
        // Without a preceding successful hasNext this returns null.
        SearchResult ret = nextsr;
        nextsr = null;
        return ret;
    }
    
    @Override
    public void remove() {
        
    }
    
    @Override 
    public void close() throws IOException {
        // Repeated calls return at once after the first completed close.
        if(closed) {
            return;
        }
        
        try {
            // Setting the flag makes the receiver exit within one selector timeout and stops the
            // transmitter before its next partition. The transmitter join waits until the running
            // transfer returns.
            shutdown[0] = true;
            
            logger.info(String.format("Will wait for all the threads to complete: %s", sid));

            srreceiver.join();
            logger.info("Thread srreceiver joined.");
            srtransmitter.join();
            logger.info("All threads completed, sid="+sid);
        } catch(Throwable t) {
            logger.error("Error while waiting for threads to complete, sid=%s"+t.getMessage());
        } finally {
            // Marked closed even when waiting was interrupted or failed, so a later call does not
            // wait again.
            closed = true;
        }
        
    }
    
    @Override
    public void finalize() {
        // close runs when the object is collected; any error is logged and never thrown from
        // finalize.
        try {
            close();
            logger.info("Closed receiver since it is being destroyed");
        } catch(Throwable t) {
            logger.error(String.format("Error finalizing search results receiver %s, sid=%s", t.getMessage(), sid));
        }
    }
}
