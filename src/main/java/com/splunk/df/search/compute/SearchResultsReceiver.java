/*
 * Gathers search results from the partitions of a distributed dataset onto this node and hands
 * them out one at a time as an Iterator. The constructor binds a server socket, then starts three
 * threads. The transmitter runs a transform in which each partition connects back and sends its
 * results as framed CSV chunks of up to 100000 rows. The receiver accepts those connections
 * through an NIO selector, reads each frame, acknowledges it, and passes the payload to a writer
 * pool that saves it as a chunk file and records its arrival in ParInfo in chunk-id order. The
 * reader walks partitions and chunks in order, parses each file back into results, pushes them
 * into a bounded queue and deletes the file. hasNext drains the queue and raises the shared
 * shutdown flag once everything is read, which stops the other threads.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.DFCRunnable;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

/**
 * Results come out grouped by partition id, and by chunk id within each partition. A caller must
 * either iterate until hasNext returns false or call close, because both of these raise the
 * shutdown flag that ends the worker threads.
 */
@Deprecated
public class SearchResultsReceiver implements Iterator<SearchResult>, ComputeEngineConstants, Closeable  {
	static final Logger logger = Logger.getLogger(SearchResultsReceiver.class);
	
	/**
	 * Bounded to 500 entries, so the reader thread stalls on a full queue until hasNext takes
	 * results out.
	 */
	private LinkedBlockingDeque<SearchResult> srcache = new LinkedBlockingDeque<>(500);
	
	/**
	 * Static, so each new instance replaces the pool stored here; the receiver thread uses its own
	 * local reference.
	 */
	private static ExecutorService executorService;
	
	/**
	 * Indexed by partition id. The writer pool, the reader thread and hasNext all share these
	 * entries, and the first two coordinate by synchronizing on, waiting on and notifying each
	 * entry.
	 */
	private ParInfo[] parinfos;
	
	private int numpars;
	
	/**
	 * Address taken from the environment; the socket binds to it and the workers connect to it.
	 */
	private String host = null;
	
	private int startedPort = -1;
	
	/**
	 * A one-element array, so anonymous classes and the static helpers read and write the same
	 * flag. It is set by hasNext at the end of iteration or by close.
	 */
	private boolean[] shutdown = new boolean[1];
	
	/*
	 * Error of a chunk writer, thrown by the receiver thread and by hasNext
	 */
	private Throwable[] error = new Throwable[1];
	
	/*
	 * Search id
	 */
	private String sid;
	
	/*
	 * Thread that receives search results from the workers over nio
	 */
	private Thread srreceiver;
	
	/*
	 * Thread that reads from the chunk files and pushed into receivers search results queue
	 */
	private Thread srreader;
	
	/*
	 * Thread that transfers search results from the worker nodes to this node over nio
	 */
	private Thread srtransmitter;
	
	/*
	 * RDD used to transmit search results from worker nodes to this node over nio
	 */
	private DistributedDataset transferdd;
	
	/*
	 * Max TCP port
	 */
	private static final int MAX_PORT = 65535;
	
	/*
	 * Last reserved TCP port
	 */
	private static final int LAST_RESERVED_PORT = 1023;
	
	/**
	 * Tracks one partition's chunks. Counters only ever increase, and chunksreceived counts chunks
	 * on disk in chunk-id order.
	 */
	private static class ParInfo {
		private boolean ended = false;
		private int chunksreceived = 0;
		private int chunksprocessed = 0;
		
		ParInfo() {
			
		}
		
		/**
		 * A partition is fully read once its last chunk has arrived and every received chunk has
		 * been processed.
		 */
		public boolean isParRead() {
			if (!ended) {
				return false;
			}
			
			if (chunksreceived > chunksprocessed) {
				return false;
			}
			
			return true;
		}
		
		void receivedChunk() {
			++chunksreceived;
		}
		
		void receivedLastChunk() {
			ended = true;
		}
		
		void processedChunk() {
			++chunksprocessed;
		}
		
		/**
		 * Because chunks are numbered from 0 and counted in order, the next id equals
		 * chunksprocessed; for example, received 3 and processed 1 gives chunk 1, and received 1
		 * and processed 1 gives -1 (nothing ready).
		 */
		int nextChunkToRead() {
			if (chunksreceived <= chunksprocessed) return -1;
			return chunksprocessed;
		}
	}
	
	/**
	 * Returns the bound channel together with its port, trying ports in ascending order. For
	 * example, start 9000 with count 10 tries 9000 through 9010 inclusive. A count of 0 means any
	 * port.
	 */
	private static Pair<ServerSocketChannel, Integer> bindWithRetries(String host, int startPort, int portCount) throws IOException {
		int maxPort = startPort+portCount;
		// With count 0, or when the range would pass 65535, the upper bound is capped at 65535.
		if ((portCount == 0) || (maxPort > MAX_PORT)) {
			maxPort = MAX_PORT;
		}
		
		for (int portNum=startPort;portNum<=maxPort;++portNum) {
			InetSocketAddress serverSocketAddr = new InetSocketAddress(host, portNum);
			ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
			try {
				serverSocketChannel.bind(serverSocketAddr);
				logger.info(String.format("Start receiver port on %d", portNum));
				return new Pair<>(serverSocketChannel, portNum);
			} catch (Throwable t) {
				logger.warn(String.format("Could not start receiver port on %d, reason=%s", portNum, t.getMessage()));
				serverSocketChannel.close();
				// Only with count 0: after 65535 fails, portNum becomes 1023 and the loop's
				// increment makes the next try 1024, continuing up to the start port.
				if (portCount == 0) {
					/*
					 * We allow dfs to pick an available port - usually any available port could be above LAST_RESERVED_PORT
					 * but try the reserved ports as last barrier
					 */
					if (portNum == MAX_PORT) {
						portNum = LAST_RESERVED_PORT;
						maxPort = startPort;
					}
				}
			}
		}
		
		// Reached only once every port in the range failed to bind.
		throw new DFSException(logger, String.format("Could not find available receiver port"));
	}
	
	/**
	 * Construction starts all three threads, so results begin flowing before the constructor
	 * returns. An IOException from binding or opening the selector leaves no threads running.
	 */
	public SearchResultsReceiver(String sid, int numCores, int port, int portCount, DistributedDataset dd) throws IOException {
		shutdown[0] = false;
		
		this.sid = sid;
		
		final ExecutorService chunkWriters = Executors.newFixedThreadPool(numCores);
		executorService = chunkWriters;
		
		// Sizes the per-partition bookkeeping; partition ids arriving on the wire are validated
		// against this count.
		numpars = dd.partitions();
		logger.info(String.format("Number of partitions to retrieve search results from: %d", numpars));
		
		this.parinfos = new ParInfo[numpars];
		for (int i=0;i< numpars;++i) {
			this.parinfos[i] = new ParInfo();
		}
		
		Selector selector  = Selector.open();
		host= Utils.getIpFromSplunkHostnameEnv();

		Pair<ServerSocketChannel, Integer> socPort = bindWithRetries(host, port, portCount);
		ServerSocketChannel serverSocketChannel = socPort.first();
		// A channel must be non-blocking before it can be registered with a selector.
		serverSocketChannel.configureBlocking(false);
		// For a server socket channel this is only OP_ACCEPT.
		int ops = serverSocketChannel.validOps();
		
		// Must resolve to the same directory as getChunkFileDir, because the reader thread locates
		// files through that method.
		final File chunkFileDir = new File(String.format("%s/%s",System.getenv("DFS_HOME"), "dfstmp"));
		if (chunkFileDir.exists() == false) {
			// mkdir creates only the last path element, and its result is not checked.
			chunkFileDir.mkdir();
			logger.info(String.format("Temp chunk directory not found hence created: %s", chunkFileDir.getAbsolutePath()));
		}
		logger.info(String.format("Chunk temp file directory path: %s", chunkFileDir.getAbsolutePath()));
		
		serverSocketChannel.register(selector, ops, null);
		
		startedPort = socPort.second();
		logger.info(String.format("Set started port: %d, sid: %s", startedPort, sid));
		
		// The selector loop: it accepts sender connections and reads framed chunks from them.
		srreceiver = new Thread(new DFCRunnable() {

			@Override
			protected void runInternal() throws Exception {
				try {
					int numsenders = 0;
					while (true) {
						// The timeout makes the loop wake periodically, so it notices shutdown and
						// writer errors even when no traffic arrives.
						int ready = selector.select(NIO_SELECTOR_TIMEOUT_MILLIS);
						// Rethrows a chunk-writer failure so the receiver stops taking data.
						if (error[0] != null) {
							throw error[0];
						}
						if ((ready > 0) || shutdown[0]) {
							if (shutdown[0]) {
								try {
									serverSocketChannel.close();
									logger.debug(String.format("Closed receiver since shutdown requested: %s", sid));
								} catch (Throwable t) {
									logger.error(String.format("Error closing receiver channel: %s", sid));
								}
								logger.info(String.format("Shutting down receiver for sid: %s since all partitions read", sid));
								break;
							}
							
							Set<SelectionKey> clientKeys = selector.selectedKeys();
							Iterator<SelectionKey> clientKeysIter = clientKeys.iterator();
							
							while (clientKeysIter.hasNext()) {
								if (error[0] != null) {
									throw error[0];
								}
								
								SelectionKey clientKey = clientKeysIter.next();
								// The selector never clears its selected set, so each key is
								// removed here; otherwise it would be handled again on the next
								// pass.
								clientKeysIter.remove();
								
								if (clientKey.isValid() == false) {
									logger.warn(String.format("Ignoring channel key since it is not valid: %s", sid));
									continue;
								}
								
								if (clientKey.isAcceptable()) {
									
									SocketChannel clientSocketChannel = serverSocketChannel.accept();
									clientSocketChannel.configureBlocking(false);
									clientSocketChannel.register(selector, SelectionKey.OP_READ);
									++numsenders;
									logger.info(String.format("Sender connection accepted from ip: %s, sender seq id: %d", clientSocketChannel.getRemoteAddress().toString(), numsenders));
									continue;
								}
								
								if (clientKey.isReadable()) {
									
									
									SocketChannel clientSocketChannel = (SocketChannel) clientKey.channel();
									
									ByteBuffer intbuff = ByteBuffer.allocate(4);
									try {
										// End of stream on the first header int means the sender
										// closed its connection between frames, which is the
										// normal end of a partition's connection.
										read(clientSocketChannel, intbuff, sid, shutdown);
									} catch (EOFException eof) {
										logger.info(String.format("Sender connection closed by sender, sid: %s", sid));
										clientKey.cancel();
										clientSocketChannel.close();
										continue;
									}
									int parid = intbuff.getInt(0);
									/*
									 * clear the bytebuffer by setting the position to the beginning
									 */
									intbuff.clear();
									
									// Validated before use, because parid indexes parinfos in the
									// writer task.
									if ((parid < 0) || (parid >= numpars)) {
										logger.warn(String.format("Closing sender connection due to invalid par id: %d, sid: %s", parid, sid));
										clientKey.cancel();
										clientSocketChannel.close();
										continue;
									}

									// Frame layout is four big-endian ints (partition id, chunk
									// id, last flag, payload size) followed by the payload. The
									// whole frame is read in this pass, spinning on the
									// non-blocking channel.
									read(clientSocketChannel, intbuff, sid, shutdown);
									int chunkid = intbuff.getInt(0);
									intbuff.clear();
									
									read(clientSocketChannel, intbuff, sid, shutdown);
									int lastchunkint = intbuff.getInt(0);
									boolean lastchunk = (lastchunkint > 0);
									intbuff.clear();
									
									read(clientSocketChannel, intbuff, sid, shutdown);
									int payloadSize = intbuff.getInt(0);
									intbuff.clear();
									
									// Checked before allocate, which would reject a negative size.
									if (payloadSize < 0) {
										logger.warn(String.format("Closing sender connection due to invalid payload size: %d, sid: %s", payloadSize, sid));
										clientKey.cancel();
										clientSocketChannel.close();
										continue;
									}
									
									ByteBuffer payloadBuff = ByteBuffer.allocate(payloadSize);
									read(clientSocketChannel, payloadBuff, sid, shutdown);
									
									/*
									 * Send acknowledgement to the sender that the chunk was received
									 */
									intbuff.putInt(1);
									// The sender blocks on this one-int acknowledgement before
									// sending its next frame, so each connection has at most one
									// chunk in flight.
									write(clientSocketChannel, intbuff);
									intbuff.clear();
									
									final byte[] payload = payloadBuff.array();
									// Disk writes run on the pool, so chunks from one partition
									// can finish out of order.
									chunkWriters.execute(new DFCRunnable() {

										@Override
										protected void runInternal() throws Exception {
											try {
												String chunkfile = getChunkFileName(sid, parid, chunkid);
												File cf = new File(chunkFileDir, chunkfile);
												// Removes any file left under the same name so the
												// new payload replaces it entirely.
												if (cf.exists()) {
													cf.delete();
												}
												
												FileOutputStream fos = new FileOutputStream(cf);
												fos.write(payload);
												fos.flush();
												fos.close();
												
												ParInfo parinfo = parinfos[parid];
												
												synchronized (parinfo) {
													// Serializes chunk counting: chunk n waits until
													// chunks 0 to n-1 are counted. For example, if chunk
													// 1 finishes writing first, it waits until chunk 0
													// raises chunksreceived to 1. Waking every 10 ms
													// lets error or shutdown end the wait.
													while ((parinfo.chunksreceived < chunkid) && (error[0] == null) && (shutdown[0] == false)) {
														parinfo.wait(10);
													}
													parinfo.receivedChunk();
													if (lastchunk) {
														parinfo.receivedLastChunk();
														logger.debug(String.format("Received and written last chunk for par id: %d, sid: %s",parid, sid));
													}
													// Wakes a thread waiting on this entry, such as a
													// later chunk's writer or the reader thread.
													parinfo.notify();
												}
											} catch (Throwable t) {
												// Recorded in the shared slot, where the receiver
												// loop and hasNext rethrow it.
												error[0] = t;
												logger.error(String.format("Error occurred while writing chunk: %d, parid: %d, sid: %s", chunkid, parid, sid), t);
											}												
										}
										
									});
									
								}
								
							}
						}	
					}
				} catch (Throwable t) {
					logger.error(String.format("Error: %s", t));
					// After shutdown, failures are logged instead of rethrown, because read aborts
					// with an exception once shutdown is set.
					if (shutdown[0]) {
						logger.error(String.format("Not raising alert since shutdown requested: %s, but receiver received some traffic on the wire: %s", sid, t.getMessage()));
					} else {
						throw new RuntimeException(t);
					}
				} finally {
					// Runs on every exit path. shutdown lets queued chunk writes finish but
					// accepts no new ones; closing every key's channel also closes the sender
					// connections.
					chunkWriters.shutdown();
					serverSocketChannel.close();
					for (SelectionKey key : selector.keys()) {
						key.channel().close();
					}
					selector.close();
					logger.error(String.format("Closing receiver nio server socket channel: %s", sid));
				}
				
				logger.info(String.format("Chunked search results over nio server receiver thread completed: %s", sid));
			}
			
		});
		
		// Consumes chunk files strictly in order: partition 0 until fully read, then partition 1,
		// and so on.
		srreader = new Thread(new DFCRunnable() {

			@Override
			protected void runInternal() throws Exception {
				int currpar = 0;
				BufferedReader chunkfilereader;
				int chunkidtoprocess = 0;
				while (true) {
					
					if (shutdown[0]) {
						logger.info(String.format("Stopped reading srs from chunk files: %s, since shutdown requested", sid));
						break;
					}
					
					if (currpar >= numpars) {
						logger.info(String.format("Number of partitions read: %d, total number of partitions: %d, hence the entire distributed dataset is read", currpar, numpars));
						break;
					}
					
					ParInfo parinfo = parinfos[currpar];
					synchronized (parinfo) {
						// Moves to the next partition only when that partition is complete and no
						// received chunk is still pending.
						if (parinfo.isParRead() && (parinfo.nextChunkToRead() < 0)) {
							logger.info(String.format("Finished reading partition chunks from disk and pushed to sr cache: %d for sid: %s", currpar, sid));
							++currpar;
							continue;
						}
						
						chunkidtoprocess = parinfo.nextChunkToRead();
						// Nothing is ready yet, so it waits up to 10 ms for a writer's notify
						// before checking again.
						if (chunkidtoprocess < 0) {
							parinfo.wait(10);
							continue;
						}
					}
					
					logger.info(String.format("About to read chunk file to return search results to caller: chunk id: %d, par id: %d, sid: %s", chunkidtoprocess, currpar, sid));
					String chunkFile = getChunkFilePath(sid, currpar, chunkidtoprocess);
					File cf = new File(chunkFile);
					logger.info(String.format("About to read chunk file: %s", cf.getAbsolutePath()));
					// The CSV parser returned by getSearchResults closes this reader once its
					// records are exhausted.
					chunkfilereader = new BufferedReader(new InputStreamReader(new FileInputStream(cf)));
					Iterator<SearchResult> srs = getSearchResults(chunkfilereader);
					while (srs.hasNext()) {
						SearchResult sr = srs.next();
						
						// Retries the bounded offer in 10 ms steps so a shutdown can abort the
						// push while the queue stays full.
						while (srcache.offer(sr, 10L, TimeUnit.MILLISECONDS) == false) {
							if (shutdown[0]) {
								logger.error(String.format("Aborting pushing to cache since shutdown requested: %s", sid));
								throw new RuntimeException(String.format("Aborting pushing to cache since shutdown requested: %s", sid));
							}
						}
					}
					cf.delete();
					logger.info(String.format("Deleted chunk file after reading: %s", cf.getAbsolutePath()));
					
					// Counted only after every result in the chunk is queued and the file is
					// deleted.
					parinfo.processedChunk();
					logger.info(String.format("Processed chunk: %d, parid: %d, sid: %s", chunkidtoprocess, currpar, sid));
				}
				
				logger.info(String.format("Chunk search results reader from disk thread completed: %s", sid));
			}
			
		});
		
		// The socket is already bound at this point, so worker connections wait in the backlog
		// even before the receiver thread starts.
		transferdd = createTransferSrsDD(dd, host, startedPort, sid, shutdown);
		srtransmitter = new Thread(new DFCRunnable() {

			@Override
			protected void runInternal() throws Exception {
				logger.debug(String.format("About to transfer srs to the receiver: %s", sid));
				// count's return value is discarded; every partition yields an empty iterator.
				transferdd.count();

				logger.info(String.format("Worker to receiver search results transmitter thread completed: %s", sid));	
			}
			
		});
		
		srreceiver.start();
		
		srreader.start();
		
		srtransmitter.start();
	}
	

	/**
	 * Removes duplicate field metadata. The result follows HashSet iteration order, and the CSV
	 * header and the row values both use this same order.
	 */
	private static SearchResult.FieldMeta[] getUniqueFields(SearchResult.FieldMeta[] fields) {
		HashSet<SearchResult.FieldMeta> unique = new HashSet<>();
		int len = fields.length;
		for (int i=0;i<len;++i) {
			unique.add(fields[i]);
		}
		SearchResult.FieldMeta[] uniqueflds = new SearchResult.FieldMeta[unique.size()];
		return unique.toArray(uniqueflds);
	}
	
	/**
	 * Builds a transform whose per-partition function streams that partition's results to the
	 * receiver socket and yields nothing.
	 */
	private static DistributedDataset createTransferSrsDD(DistributedDataset dd, final String receiverHost, final int receiverPort, final String sid, final boolean[] shutdown) {
		DistributedDataset ret = dd.transform(new MapPartitioner() {
			private static final long serialVersionUID = 1L;

			@Override
			public FieldExtractor.ExtractionHint fieldExtractionHint() {
				return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
			}

			@Override
			public boolean repartition() {
				// Keeps the original partitioning, so the parid passed to mapPartitions matches
				// the receiver's range of 0 to numpars minus 1.
				return false;
			}

			@Override
			public Iterator<SearchResult> mapPartitions(int parid, Iterator<SearchResult> srs) {
				SocketChannel clientChannel = null;
				try {
					try {
						InetSocketAddress serverAddr = new InetSocketAddress(receiverHost, receiverPort);
						// Opens in blocking mode, so the writes and the acknowledgement read block
						// rather than spin.
						clientChannel = SocketChannel.open(serverAddr);
						logger.info(String.format("Connected to search results receiver: host: %s, port: %d", receiverHost, receiverPort));
						
						int chunkCounter = 0;
						ArrayList<SearchResult> chunkSrs = new ArrayList<>(100000);
						FieldMeta[] fields = null;
						int chunkid = 0;
						boolean lastchunk = false;
						boolean first = false;
						while (srs.hasNext()) {
							SearchResult sr = srs.next();
							chunkSrs.add(sr);
							++chunkCounter;
							// The columns of every chunk of this partition come from the first
							// result's field names. Fields that appear only on later results are
							// not sent.
							if (first == false) {
								fields = getUniqueFields(sr.getFieldNames());
								first = true;
							}
							// Full chunks are sent with the last flag off. For example, 250000
							// results send chunks 0 and 1 with 100000 rows each, then chunk 2 with
							// 50000 rows flagged last. Exactly 100000 results send a full chunk 0
							// and an empty last chunk 1.
							if (chunkCounter >= 100000) {
								writePayload(clientChannel, fields, chunkSrs, parid, chunkid, lastchunk, sid, shutdown);
								++chunkid;
								chunkCounter = 0;
								chunkSrs.clear();
							}
						}
						// an empty partition still has to send its last chunk
						if (fields == null) {
							fields = new FieldMeta[0];
						}
						writePayload(clientChannel, fields, chunkSrs, parid, chunkid, true, sid, shutdown);
					} catch (Throwable t) {
						logger.error(String.format("Error processing sid: %s, par id: %d", sid, parid), t);
						// Rethrown so the failure reaches count in the transmitter thread.
						throw new RuntimeException(t);
					}
				} catch (Throwable e) {
					throw e;
				} finally {
					if (clientChannel != null) {
						try {
							clientChannel.close();
						} catch (IOException ce) {
							logger.warn(String.format("Error closing sender channel: sid: %s, par id: %d", sid, parid));
						}
					}
				}
				
				logger.info(String.format("Transferred all search results in partition: %s, sid: %s", parid, sid));
				// Empty, so the transformed dataset holds no results.
				return (new ArrayList<SearchResult>()).iterator();
			}

			@Override
			public String desc() {
				return "searchResultsReceiverGetResults";
			}
			
		});
		
		return ret;
	}

	/**
	 * Sends the buffer from position 0 up to its limit. After putInt on a cleared 4-byte buffer,
	 * the limit is still 4, so all four bytes go out.
	 */
	private static void write(SocketChannel channel, ByteBuffer buff) throws IOException {
		/*
		 * Set the position to start from the beginning
		 */
		buff.rewind();
		// A single write call may send only part of the buffer.
		while (buff.remaining() > 0) {
			channel.write(buff);
		}
		
		/*
		 * Set the position to start from the beginning
		 */
		buff.rewind();
	}
	
	/**
	 * Sends one frame and then blocks for the receiver's acknowledgement. The send order must
	 * match the order in which the receiver loop reads the fields.
	 */
	private static void writePayload(SocketChannel channel, FieldMeta[] fields, List<SearchResult> srs, int parid, int chunkid, boolean lastchunk, String sid, boolean[] shutdown) throws IOException {
		ByteBuffer intbuff = ByteBuffer.allocate(4).putInt(parid);
		write(channel, intbuff);
		intbuff.clear();
		intbuff.putInt(chunkid);
		write(channel, intbuff);
		intbuff.clear();
		int lastChunkInt = (lastchunk ? 1 : 0);
		intbuff.putInt(lastChunkInt);
		write(channel, intbuff);
		intbuff.clear();
		
		// The payload is built in memory before sending, because its byte length has to be written
		// first.
		byte[] payload = getChunkPayload(fields, srs);
		int payloadSize = payload.length;
		intbuff.putInt(payloadSize);
		ByteBuffer payloadBuff = ByteBuffer.wrap(payload);
		write(channel, intbuff);
		intbuff.clear();
		write(channel, payloadBuff);
		
		// wait for the receiver's acknowledgement
		read(channel, intbuff, sid, shutdown);
		// The acknowledgement's value is read but not checked.
		intbuff.getInt(0);
		intbuff.clear();
	}
	
	/**
	 * Values are listed in column order; get returns null for a field the result lacks.
	 */
	private static Object[] getFieldValues(FieldMeta[] fields, SearchResult sr) {
		HashMap<FieldMeta, Object> data = sr.getDataMap();
		int len = fields.length;
		Object[] values = new Object[len];
		for (int i=0;i<len;++i) {
			FieldMeta field = fields[i];
			Object val = data.get(field);
			values[i] = val;
		}
		
		return values;
	}
	
	private static String[] convert(FieldMeta[] fields) {
		String[] strFields = new String[fields.length];
		for (int i=0;i<strFields.length; ++i) {
			strFields[i] = fields[i].fieldName();
		}
		return strFields;
	}
	
	/**
	 * Writes a header row of field names, then one CSV row per result. The writer and the reader
	 * thread's InputStreamReader both use the platform default charset.
	 */
	private static byte[] getChunkPayload(FieldMeta[] fields, List<SearchResult> srs) throws IOException {
		Iterator<SearchResult> srsi = srs.iterator();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter bsw = new OutputStreamWriter(baos);
		CSVPrinter csvp = CSVFormat.DEFAULT.withHeader(convert(fields)).print(bsw);
		while (srsi.hasNext()) {
			SearchResult sr = srsi.next();
			Object[] vals = getFieldValues(fields, sr);
			csvp.printRecord(vals);
		}
		// Pushes the writer's buffered characters into the byte stream before its bytes are taken.
		csvp.flush();
		return baos.toByteArray();
	}
	
	private String getChunkFilePath(String sid, int parid, int chunkid) {
		String chunkFile = getChunkFileName(sid, parid, chunkid);
		String chunkDir = getChunkFileDir();
		String path = String.format("%s/%s", chunkDir, chunkFile);
		return path;
	}
	
	private String getChunkFileDir() {
		return String.format("%s/%s",System.getenv("DFS_HOME"), "dfstmp");
	}
	
	/**
	 * For example, sid "abc", partition 2 and chunk 5 give "abc__2__5.chunk".
	 */
	private String getChunkFileName(String sid, int parid, int chunkid) {
		return String.format("%s__%d__%d.%s",sid,parid,chunkid, "chunk");
	}
	
	/**
	 * Fills the buffer completely or throws. A read of -1 means end of stream and throws
	 * EOFException. Shutdown is checked after every attempt, so a non-blocking read returning 0
	 * cannot spin forever once shutdown is set.
	 */
	private static void read(SocketChannel channel, ByteBuffer buff, String sid, boolean[] shutdown) throws IOException {
		/*
		 * Set the position to start from the beginning
		 */
		buff.rewind();
		while (buff.remaining() > 0) {
			if (channel.read(buff) < 0) {
				throw new EOFException(String.format("End of stream while reading: %s", sid));
			}
			if (shutdown[0]) {
				logger.error(String.format("Aborting reading all search results since shutdown requested: %s", sid));
				throw new RuntimeException(String.format("Aborting reading due to shutdown: %s", sid));
			}
		}
		/*
		 * Set the position to start from the beginning
		 */
		buff.rewind();
	}
	
	/**
	 * Treats the first CSV record as the header that names the fields, and builds a result from
	 * each later record. A file with no records yields an empty iterator.
	 */
	private static Iterator<SearchResult> getSearchResults(final Reader r) throws IOException {
		final CSVParser parser = new CSVParser(r, CSVFormat.DEFAULT);
		final Iterator<CSVRecord> recs = parser.iterator();
		if (recs.hasNext() == false) {
			return (new ArrayList<SearchResult>()).iterator();
		}
		CSVRecord rec = recs.next();
		final FieldMeta[] fields = getFields(rec);
		Iterator<SearchResult> isr = new Iterator<SearchResult>() {
			SearchResult nextsr;
			
			public boolean hasNext() {
				if (nextsr != null) {
					return true;
				}
				
				// Closes the parser, and with it the file reader, when the records are exhausted.
				if (recs.hasNext() == false) {
					try {
						parser.close();
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
					return false;
				}
				
				CSVRecord rec = recs.next();
				SearchResult sr = SearchResultFactory.getInstance().createSearchResult(fields, rec);
				nextsr = sr;
				
				return true;
			}

			// Returns null unless hasNext was called first and returned true.
			public SearchResult next() {
				SearchResult tempsr = nextsr;
				nextsr = null;
				return tempsr;
			}
			
			public void remove() {
				
			}
			
		};
		
		return isr;
	}
	
	/**
	 * Each header cell becomes one FieldMeta, in column order.
	 */
	private static FieldMeta[] getFields(CSVRecord rec) {
		int size = rec.size();
		FieldMeta[] fields = new FieldMeta[size];
		for (int i=0;i<size;++i) {
			fields[i] = FieldMeta.newFieldMeta(rec.get(i));
		}
		return fields;
	}
	
	/**
	 * True only when every partition has received its last chunk and processed all received
	 * chunks.
	 */
	private static boolean allPartitionsRead(ParInfo[] parinfos) {
		int len = parinfos.length;
		for (int i=0;i<len;++i) {
			ParInfo parinfo = parinfos[i];
			if (parinfo.isParRead() == false) {
				return false;
			}
		}
		return true;
	}
	
	private SearchResult nextsr;
	/**
	 * Polls the queue in 10 ms steps. It returns false only after every partition is read and the
	 * queue is empty, then raises shutdown so the receiver and reader threads exit.
	 */
	public boolean hasNext() {
		if (nextsr != null) return true;

		do {
			// Checked on each pass so a chunk-writer failure reaches the caller.
			if (error[0] != null) {
				throw new RuntimeException(error[0]);
			}
			try {
				nextsr = srcache.poll(10L, TimeUnit.MILLISECONDS);
				if (nextsr == null) {
					continue;
				}
				return true;
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		} while ((allPartitionsRead(parinfos) == false) || (srcache.isEmpty() == false));
		shutdown[0] = true;
		logger.info(String.format("Retrieved all srs from cache and shutdown of all threads requested: %s", sid));
		return false;
	}

	/**
	 * Returns null unless hasNext returned true beforehand.
	 */
	public SearchResult next() {
		SearchResult ret = nextsr;
		nextsr = null;
		return ret;
	}
	
	public void remove() {
		
	}

	/*
	 * It is imperative that close() when called closes down all the associated receiver threads so that we dont have any loose ends
	 */
	public void close() throws IOException {
		// Setting shutdown first lets the receiver and reader loops exit, so the joins can
		// complete.
		try {
			shutdown[0] = true;
			logger.info(String.format("Will wait for all the threads to complete: %s", sid));
			srreceiver.join();
			srreader.join();
			// Waits for the transform's count call to return; that thread has no shutdown check.
			srtransmitter.join();
			logger.info(String.format("All threads completed: %s", sid));
		} catch (Throwable t) {
			// Join failures are only logged, and close itself never throws.
			logger.error(String.format("Error while waiting for threads to complete: %s", t.getMessage()));
		}
	}
	
	/**
	 * Runs close when the object is collected, as a fallback for callers that never call it.
	 */
	public void finalize() {
		try {
			close();
		} catch (Throwable t) {
			logger.error(String.format("Error finalizing search results receiver: %s, sid: %s", t.getMessage(), sid));
		}
	}
}
