/*
 * Runs a blocking socket service on the Spark driver that serves search sessions from a client,
 * one scheduled pool task per accepted connection. Each session reads line requests:
 * PREPARE_FOR_SEARCH turns a pipe-separated spl into an ordered processor list, starts receivers
 * through SparkUtils and replies with their host:port list. RUN_SEARCH builds an event-chunk RDD
 * from those receivers, maps the processors over it, and pulls results in repeated passes into a
 * bounded queue. A dispatcher thread writes each queued chunk to the client, and an ack thread
 * sets the shared status.finished flag when the client reports the search ended or disconnects.
 * The session then waits for the dispatcher to send the end marker and read the client's
 * ALL_CHUNKS_READ reply.
 */
package com.splunk.df.search;

import com.splunk.commons.search.HostPort;
import com.splunk.df.search.processors.EventingSearchProcessor;
import com.splunk.df.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.IteratorUtils;
import org.apache.log4j.Logger;
import org.apache.spark.Partitioner;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.Optional;
import org.apache.spark.api.java.function.Function;

@SuppressWarnings("serial")
@Deprecated
public class SplunkSparkSearchService {

	private static final Logger logger = Logger.getLogger(SplunkSparkSearchService.class);

	/**
	 * First port tried for the service socket; it is raised by one for each failed bind.
	 */
	private static final int DEFAULT_SERVICE_PORT = 17000;
	
	private static final int DEFAULT_NUM_RECEIVERS = 1;
	
	private static final int DEFAULT_RECEIVER_START_PORT = 17000;
	
	/**
	 * Static, so a SPLUNK_NUM_PEERS value read by any instance applies to every instance; it is
	 * the receiver count passed to SparkUtils.createReceivers.
	 */
	private static int numReceivers = DEFAULT_NUM_RECEIVERS;

	/**
	 * Each accepted connection becomes one task on this pool with zero delay, so at most twice the
	 * processor count of sessions run at once and later ones queue.
	 */
	private transient ScheduledExecutorService ses = Executors
			.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);
	
	/**
	 * Maps the spl command name to a processor class name; createProcessor loads the class
	 * reflectively from this map.
	 */
	private HashMap<String, String> processors = new HashMap<String, String>();
	
	/**
	 * Does not return while serving: it runs the accept loop itself and only comes back once
	 * binding or accepting throws.
	 */
	public SplunkSparkSearchService(final JavaSparkContext jsc) {

		// Must run before any PREPARE_FOR_SEARCH, since createProcessor looks names up in this
		// map.
		registerProcessors();
		
		int port = DEFAULT_SERVICE_PORT;
		
		String splunkNumPeers = System.getenv("SPLUNK_NUM_PEERS");
		// A non-numeric value makes Integer.valueOf throw NumberFormatException out of the
		// constructor, before any port is opened.
		if(splunkNumPeers != null)
			numReceivers = Integer.valueOf(splunkNumPeers);
		
		logger.debug("Number of receivers used: " + numReceivers);
		
		ServerSocket ss = null;
		try {

			// No upper bound: if 17000 and 17001 are busy the service binds 17002, and it keeps
			// counting up until some bind succeeds.
			while (true) {
				try {
					ss = new ServerSocket(port);
					logger.info("Successfully started search service on port: " + port);
					break;
				} catch (Throwable t) {
					logger.warn("Could not start service port at: " + port + " will retry with: " + (port+1));
					port++;
				}
			}

			Socket s = null;
			// ServerSocket.accept blocks and does not return null, so this loop only ends by an
			// exception, which the outer catch logs before the finally block closes the server
			// socket.
			while ((s = ss.accept()) != null) {
				logger.info("Received connection from client: " + s.getInetAddress().getHostName());
				final Socket tempS = s;


				ses.schedule(new Runnable() {

					@Override
					public void run() {

						final long startTime = System.currentTimeMillis();
						
						BufferedWriter bw = null;
						BufferedReader br = null;
						
						try {
							
							// The writer and reader are shared by the session loop, the dispatcher
							// thread and the ack thread.
							bw = new BufferedWriter(new OutputStreamWriter(tempS.getOutputStream()));
							br = new BufferedReader(new InputStreamReader(tempS.getInputStream()));
							
							final SplunkSearchStatus status = new SplunkSearchStatus();

							final BufferedWriter tempBw = bw;
							final BufferedReader tempBr = br;
							// Holds at most 20 chunks, so the fetch loop below waits when the
							// client reads slower than Spark produces.
							final LinkedBlockingDeque<SplunkEventChunk> chunksToDispatch = new LinkedBlockingDeque<SplunkEventChunk>(20);
							// One-element arrays let the anonymous threads share these mutable
							// flags with the session loop.
							final boolean[] shutdownDispatch = new boolean[] { false };
							final boolean[] dispatcherEnded = new boolean[] { false };
							new Thread(new Runnable() {

								@Override
								public void run() {

									try {
										// Polls with a one-second timeout; it exits only when the
										// queue is empty and shutdownDispatch has been set, so
										// chunks queued before shutdown are still sent.
										while (true) {
											SplunkEventChunk chunk = chunksToDispatch.poll(1000,
													TimeUnit.MILLISECONDS);
											final long start = System.currentTimeMillis();
											if (chunk == null) {
												if (shutdownDispatch[0]) {
													logger.debug(
															"No more chunks to read and shutdown dispatch requested");
													break;
												}
											} else {
												logger.debug("About to dispatch chunk: " + chunk);

												String header = chunk.getHeader();
												String sparkLookupCode = chunk.getSparkLookupCode();
												String compressedInfoCsv = chunk.getCompressedInfoCsv();
												String compressedData = chunk.getCompressedData();
												
												// Each chunk goes out as four lines in fixed order:
												// header, lookup code, info csv, compressed data,
												// then a flush.
												tempBw.write(header + "\n");
												logger.debug("Wrote header to client: " + header);

												tempBw.write(sparkLookupCode + "\n");
												tempBw.write(compressedInfoCsv + "\n");
												tempBw.write(compressedData + "\n");
												tempBw.flush();
												compressedData = null;
												logger.info("Dispatched chunk: " + chunk + " to search provider in: " + (System.currentTimeMillis() - start) + " millis");

											}
										}
									} catch (Throwable t) {
										logger.error("Error while dispatching chunks: " + t.getMessage(), t);
									}
									
									// Runs after dispatching ends, even on error: it sends the end
									// marker, then reads lines until one starts with
									// <ALL_CHUNKS_READ> or the stream ends; other lines are logged
									// and skipped.
									try {
										tempBw.write("<END_OF_SEARCH_RESULTS>\n");
										tempBw.flush();
										
										while(true) {
											String line = tempBr.readLine();
											if(line == null)
											{
												logger.debug("Connection closed before the all chunks read ack");
												break;
											} else {
												line = line.trim();
												if(line.startsWith("<ALL_CHUNKS_READ>")) {
													logger.debug("Received the all chunks read ack hence breaking");
													break;
												} else {
													logger.debug("Received ack but not the all-chunks-read ack: " + line);
												}
											}
										}
										
										
									} catch (Throwable t) {
										logger.error(
												"Error while writing end of results to search provider: " + t.getMessage(), t);
									}
									logger.debug(
											"Splunk search has ended and no more event chunks to read hence finishing search");
									// Always set, so the session loop waiting on this flag is
									// released even when writing or reading failed.
									dispatcherEnded[0] = true;
									logger.debug("Chunk dispatcher ended");
								}
							}).start();
								
							List<SearchProcessor> procs = null;
							JavaRDD<HostPort> receiversRdd = null;
							// Identifies this session to the receivers, the eventing RDD and the
							// receiver shutdown.
							String uuid = UUID.randomUUID().toString();
							logger.debug("Uuid of the search session is: " + uuid + "; client: " + tempS.getRemoteSocketAddress());
							long wait = 0;
							while (true) {
								// status.finished is set by the ack thread; the session then waits
								// for the dispatcher to drain the queue and finish the end
								// handshake before leaving.
								if (status.finished) {
									logger.debug("Search has ended and all events pushed to dispatch queue");
									while (!dispatcherEnded[0]) {
										try {
											Thread.sleep(100);
										} catch (Throwable t) {
											logger.error("Error while sleep: " + t.getMessage(), t);
										}
									}
									break;
								}
								// On end of stream the dispatcher is told to stop, so it sends
								// whatever is still queued and exits.
								if (Utils.isEndOfStream(br)) {
									logger.error("Connection closed by search provider before the search ended");
									shutdownDispatch[0] = true;
									break;
								}
								// ready() avoids blocking, so the finished and end-of-stream
								// checks above run about every 100 ms while the client is silent.
								if (br.ready()) {
									wait = 0;
									String request = br.readLine();
									logger.debug("Received request from client: " + request);
									
									// The spl follows the command and one separator, so
									// PREPARE_FOR_SEARCH dfeval a=b yields dfeval a=b; a bare
									// command throws StringIndexOutOfBoundsException, which the
									// session catch turns into an abort.
									if (request.startsWith("PREPARE_FOR_SEARCH")) {
										/* The format of request is:
										 * PREPARE_FOR_SEARCH <spark spl>
										 * 
										 */
										/*
										 * Steps: 
										 * 1. Create different processors from the spl
										 * 2. Create receivers which accessible at some IP and port
										 * 3. Send the list of receiver hosts back to the client
										 */
										
										String sparkSpl = request.substring("PREPARE_FOR_SEARCH".length() + 1);
										logger.debug("Received spark spl: " + sparkSpl);
										procs = createProcessors(sparkSpl);

										receiversRdd = SparkUtils.createReceivers(jsc, DEFAULT_RECEIVER_START_PORT, numReceivers, uuid);

										Optional<Partitioner> partitioner = receiversRdd.partitioner();
										if(partitioner.isPresent()) {
											logger.info("Receivers rdd partitioner: " + receiversRdd.partitioner().get());
										} else {
											logger.info("Receivers rdd has no partitoners");
										}
										// Cached so that later jobs on the receivers RDD (the
										// eventing RDD and the shutdown) reuse its partitions
										// instead of recomputing its lineage.
										receiversRdd = receiversRdd.cache();
										
										// toLocalIterator brings the partitions to the driver one
										// at a time; the results are copied into a list before
										// being formatted.
										Iterator<HostPort> hostPorts = receiversRdd.toLocalIterator();
										List<HostPort> hostPortsList = new ArrayList<HostPort>();
										while(hostPorts.hasNext()) {
											HostPort hp = hostPorts.next();
											hostPortsList.add(hp);
										}
										
										// Joins the pairs as host:port with commas between them
										// and no trailing comma, for example h1:17000,h2:17000.
										StringBuilder hostPortsTxt = new StringBuilder();
										hostPorts = hostPortsList.iterator();
										while(hostPorts.hasNext()) {
											HostPort hostPort = hostPorts.next();
											hostPortsTxt.append(hostPort.getHost()).append(":").append(hostPort.getPort());
											if(hostPorts.hasNext())
												hostPortsTxt.append(",");
										}
										
											
										bw.write(hostPortsTxt + "\n");
										bw.flush();
										logger.debug("Receivers host port sent to client: " + hostPortsTxt);
										
										
									} else if (request.startsWith("RUN_SEARCH")) {
										/*
										 * Steps:
										 * 1. Publish the event rdd to the spark cluster
										 * 2. Apply the processors to create transformed rdd
										 * 3. Poll the rdds and send their contents to the socket
										*/
										
										logger.debug("Running search: " + request);
										
										// RUN_SEARCH before a PREPARE_FOR_SEARCH throws here, and
										// the session catch sends <ABORT_SEARCH> to the client.
										if(receiversRdd == null) {
											logger.error("Search session is not prepared!");
											throw new RuntimeException("Receivers not created hence search session is not prepared");
										}
										
										// fetch one chunk at a time
										int numChunksAtATime = 1;
										// Built once; each pass of the fetch loop below runs a new
										// job on this same RDD, which reads from the receivers
										// again.
										JavaRDD<SplunkEventChunk> chunksRdd = SparkUtils.createEventingRdd(receiversRdd, uuid, numChunksAtATime);
										
										logger.debug("Created rdd which can read the event cache at scale");
										// The map is lazy, so processors only run when the fetch
										// threads iterate the RDD.
										chunksRdd = applySearchTransforms(chunksRdd, procs);

										Optional<Partitioner> partitioner = receiversRdd.partitioner();
										if (partitioner.isPresent()) {
											logger.info("Receivers rdd partitioner after applying search transforms: "
													+ receiversRdd.partitioner().get());
										} else {
											logger.info(
													"Receivers rdd has no partitoners after search transform application");
										}

										// this thread takes care of listening to ack of the event chunks being read
										new Thread(new Runnable() {

											@Override
											public void run() {

												// While fetching runs, only this thread reads from
												// the client; it stops on <SPLUNK_SEARCH_ENDED>, end
												// of stream or an error, and each of these sets
												// status.finished.
												try {
													while (true) {
														String ack = tempBr.readLine();
														if (ack == null) {
															logger.error("Connection closed by search provider before the search ended");
															status.finished = true;
															break;
														}
														logger.debug(
																"Ack received from client indicating that event chunk has been read");
														
														if (ack.startsWith("<SPLUNK_SEARCH_ENDED>")) {
															status.finished = true;
															logger.debug("Search has ended on splunk side");
															break;
														} else {
															logger.debug("Splunkd search is still running, ack received: " + ack);
														}
													}
												} catch (Throwable t) {
													logger.error(
															"Error received while listening to ack from search provider: "
																	+ t.getMessage());
													status.finished = true;
												}

											}

										}).start();

										// Each pass starts ten threads that all run
										// toLocalIterator over the same RDD, and every chunk they
										// get is merged into one list.
										int parallel = 10;
										while (true) {
											
											// Fresh for each pass: chunksReceived tells whether
											// this pass produced anything, and fetchError keeps
											// the last fetch failure.
											final boolean[] chunksReceived = new boolean[] {false};
											final Throwable[] fetchError = new Throwable[] {null};
											final ArrayList<SplunkEventChunk> received = new ArrayList<SplunkEventChunk>();
											
											final JavaRDD<SplunkEventChunk> tempChunksRdd = chunksRdd;
											
											List<Thread> threads = new ArrayList<Thread>();
											for(int i = 0; i < parallel; i++) {
												Thread thread = new Thread(new Runnable() {
													public void run() {
														try {
															Iterator<SplunkEventChunk> ci = tempChunksRdd.toLocalIterator();
															while (ci.hasNext()) {
																SplunkEventChunk chunk = ci.next();

																if (chunk == null) {
																	logger.error("Received null chunk!");
																	throw new RuntimeException("Received a null chunk!");
																}

																// Locked because the ten fetch threads add to the
																// same list.
																synchronized (received) {
																	received.add(chunk);
																}
																
																chunksReceived[0] = true;
															}
														} catch (Throwable t) {
															logger.error(
																	"Error while fetching events from dfs workers: "
																			+ t.getMessage(),
																	t);
															fetchError[0] = t;
															// Rethrowing ends only this thread; the failure is
															// raised to the session once all threads have been
															// joined.
															throw t;
														}

													};
												});
												threads.add(thread);
												thread.start();
												
											}
											
											Iterator<Thread> ti = threads.iterator();
											while(ti.hasNext()) {
												Thread thread = ti.next();
												// All fetch threads must finish before the list is
												// sorted and queued, so a pass lasts as long as its
												// slowest job.
												thread.join();
											}
											if (fetchError[0] != null) {
												throw new RuntimeException("Error while fetching events from dfs workers", fetchError[0]);
											}
											
											// Orders by start time, newest first: a chunk starting
											// at 200 is queued before one starting at 100.
											Collections.sort(received, new Comparator<SplunkEventChunk>() {

												@Override
												public int compare(SplunkEventChunk lhs, SplunkEventChunk rhs) {

													if(lhs.getStartTime() < rhs.getStartTime())
														return 1;
													else if(lhs.getStartTime() > rhs.getStartTime())
														return -1;
													else 
														return 0;
														
												}
											});
											
											Iterator<SplunkEventChunk> iter = received.iterator();
											while(iter.hasNext()) {
												SplunkEventChunk chunk = iter.next();
												
												// Waits up to one second for room, then sleeps 100
												// ms and tries again, so chunks are never dropped
												// when the queue stays full.
												while (!chunksToDispatch.offer(chunk, 1, TimeUnit.SECONDS)) {
													try {
														logger.info(
																"Chunk cache full capacity hence waiting before retrying");
														Thread.sleep(100);
													} catch (Throwable t) {
														logger.error("Error while sleeping");
													}
												}
												logger.debug("Added chunk to dispatch queue: " + chunk);
											}
											
											// An empty pass after the search ended stops dispatch,
											// shuts the receivers down and leaves the loop; an
											// empty pass while the search still runs waits 100 ms;
											// a pass with chunks loops again at once.
											if(!chunksReceived[0] && status.finished) {
												shutdownDispatch[0] = true;
												logger.info("About to shutdown receivers since no more chunks to read and the search has ended");
												SparkUtils.shutdownReceivers(receiversRdd, uuid);
												logger.info("Receivers shutdown");
												break;
											} else if(!chunksReceived[0] && !status.finished) {
												Utils.sleep(100);
											}
											
										}

										
									} else {

										// Any other request sends <ABORT_SEARCH> and leaves the
										// session loop, after which the finally block closes the
										// connection.
										logger.error("Invalid request received from search provider: " + request);
										bw.write("<ABORT_SEARCH>\n");
										bw.flush();
										logger.error("Search aborted because the request was invalid");
										break;
									}

								} else {
									// Idle step: sleeps 100 ms and adds the time actually slept to
									// wait.
									long start = System.currentTimeMillis();
									try {
										Thread.sleep(100);
									} catch (Throwable t) {
										logger.error("Error received while sleeping: " + t.getMessage());
									}
									wait += (System.currentTimeMillis() - start);
								}
							}

						} catch (Throwable t) {
							
							// Any failure in the session, including a fetch error or an unprepared
							// RUN_SEARCH, ends up here and the client is sent <ABORT_SEARCH>.
							logger.error("Error while processing search request: " + t.getMessage(), t);
							
							try {
								bw.write("<ABORT_SEARCH>\n");
								bw.flush();
								logger.error("Search aborted due to error: " + t.getMessage());
							} catch(IOException ie) {
								logger.error("Error while sending abort to client: " + ie.getMessage());
							}
							
						} finally {
							
							// Closes the writer, then the reader, then the socket, each on its own
							// so one failure does not stop the rest.
							if(bw != null) {
								try {
									bw.close();
								} catch(Throwable t) {
									logger.error("Error while closing socket writer: " + t.getMessage());
								}
								bw = null;
							}
							
							if(br != null) {
								try {
									br.close();
								} catch(Throwable t) {
									logger.error("Error while closing socket reader: " + t.getMessage());
								}
								br = null;
							}
							
							try {
								tempS.close();
								logger.debug("Closed socket connection with client");
							} catch(Throwable t) {
								logger.error("Error while closing socket: " + t.getMessage());
							}
						}
						logger.info("Completed processing search session in: " + (System.currentTimeMillis() - startTime) + " millis");
					}

				}, 0, TimeUnit.SECONDS);

			}

		} catch (Throwable t) {
			// A failure to accept ends the whole service; the finally block below still closes the
			// server socket.
			logger.error("Error occurred during search service start: " + t.getMessage(), t);
			return;
		} finally {
			if(ss != null) {
				try {
					ss.close();
				} catch(Throwable t) {
					logger.error("Error closing service socket: " + t.getMessage());
				}
				ss = null;
			}
		}

	}

	/**
	 * Returns a lazy mapped RDD. For each chunk it reads the events into a list and passes the
	 * list through each EventingSearchProcessor in spl order, each taking the previous one's
	 * output; other processor types are skipped. It builds a new chunk from the original source,
	 * info csv, lookup code and last-chunk flag plus the processed events. procs is captured by
	 * the function and sent with it to the executors.
	 */
	private static JavaRDD<SplunkEventChunk> applySearchTransforms(JavaRDD<SplunkEventChunk> chunksRdd, final List<SearchProcessor> procs) {

		JavaRDD<SplunkEventChunk> output = chunksRdd.map(new Function<SplunkEventChunk, SplunkEventChunk>() {

			private static final long serialVersionUID = 1L;

			@Override
			public SplunkEventChunk call(SplunkEventChunk chunk) throws Exception {
				
				// A null chunk fails the task instead of producing an empty output chunk.
				if(chunk == null) {
					logger.error("Received null chunk!");
					throw new IllegalArgumentException("Received null chunk which should not be the case!");
				}
				
				try {
					long start = System.currentTimeMillis();

					String source = chunk.getSource();
					String compressedInfoCsv = chunk.getCompressedInfoCsv();
					String sparkLookupCode = chunk.getSparkLookupCode();
					boolean lastChunk = chunk.isLastChunk();

					long start1 = System.currentTimeMillis();
					List<SplunkEvent> events = IteratorUtils.toList(chunk.getEvents());
					logger.debug("Profiling: chunk processing: time taken to get events from chunk: "
							+ (System.currentTimeMillis() - start1) + " millis");

					Iterator<SearchProcessor> pi = procs.iterator();
					long start2 = System.currentTimeMillis();
					while (pi.hasNext()) {

						SearchProcessor sp = pi.next();
						if (sp instanceof EventingSearchProcessor) {
							EventingSearchProcessor esp = (EventingSearchProcessor) sp;
							long start4 = System.currentTimeMillis();
							events = esp.process(events);
							logger.debug("Profiling: time to process events by: " + sp.getName() + ": "
									+ (System.currentTimeMillis() - start4) + " millis");
						} else {
							logger.debug("Ignoring search processor: " + sp.getName() + " since reporting search processor not allowed in this version");
						}

					}
					logger.debug(
							"Profiling: chunk processing: time taken to apply search processors: " + (System.currentTimeMillis() - start2) + " millis");

					long start3 = System.currentTimeMillis();
					chunk = new SplunkEventChunk(source, events, compressedInfoCsv, sparkLookupCode, lastChunk);
					logger.debug(
							"Profiling: chunk processing: time taken to create output event chunk: " + (System.currentTimeMillis() - start3) + " millis");

					logger.error("Profiling: total time taken for processing chunk: " + chunk + ": " + (System.currentTimeMillis() - start) + " millis, thread: " + Thread.currentThread().getId());

					return chunk;
					
				} catch(Throwable t) {
					// Logs the decompressed input data for diagnosis, then rethrows so the Spark
					// task fails.
					logger.error("Error processing chunk with data: " + Utils.decodeAndDecompress(chunk.getCompressedData()));
					logger.error("Error received while processing chunk: " + t.getMessage(), t);
					throw t;
				}
			}
		});

		return output;
	}

	/**
	 * Registers SplunkEvent with Kryo, then hands the context to the blocking service; the context
	 * is closed only after the service stops.
	 */
	public static void main(String[] args) {

		logger.info("Splunk Data Fabric Service");
		SparkConf conf = new SparkConf().setAppName("Splunk Data Fabric Service");
		conf.registerKryoClasses(new Class[] { SplunkEvent.class });

		JavaSparkContext jsc = new JavaSparkContext(conf);
		logger.info("Created java spark context for splunk spark search service");
		
		new SplunkSparkSearchService(jsc);

		jsc.close();

	}
	
	/**
	 * Two commands are known; any other name makes createProcessor throw.
	 */
	private void registerProcessors() {
		processors.put("dfeval", "com.splunk.df.search.processors.EvalProcessor");
		processors.put("dfwhere", "com.splunk.df.search.processors.FilterProcessor");
	}
	
	/**
	 * Splits on the pipe and trims each part, skipping empty ones: | dfeval a=1 | dfwhere a>0
	 * yields two processors in that order. That order becomes the processing order in
	 * applySearchTransforms.
	 */
	private List<SearchProcessor> createProcessors(String sparkSpl) {
		
		logger.debug("Spl received: "  + sparkSpl);
		
		String[] parts = sparkSpl.split("\\|");
		
		List<SearchProcessor> procs = new ArrayList<SearchProcessor>();
		
		for(int i = 0 ; i < parts.length; i++) {
			
			String part = parts[i];
			part = part.trim();
			
			logger.debug("Part of sparkspl: " +part);
			
			if(part.isEmpty()) {
				logger.debug("Part is empty");
			} else {
				SearchProcessor proc = createProcessor(part);
				procs.add(proc);
				logger.debug("Created processor: " + proc.getName());
			}
		}
		
		return procs;
		
	}
	
	/**
	 * The name is the text before the first space and the args are only the second space-separated
	 * token, so dfwhere a>0 gives args a>0, while dfeval x = 1 gives just x. With two spaces after
	 * the name the args are an empty string. Name and args are set on the instance only when args
	 * are present, and an unknown name or a failed reflective load throws a RuntimeException.
	 */
	private SearchProcessor createProcessor(String spl) {
		
		if(spl == null)
			throw new RuntimeException("spl processor part is null");
		
		String procName = null; String args = null;
		
		if(spl.indexOf(" ") < 0)
			procName = spl;
		else {
			String[] splits = spl.split(" ");
			procName = splits[0];
			args = splits[1];
		}
		
		procName = procName.trim();
		if(args != null)
			args = args.trim();

		if(procName.isEmpty()) {
			logger.error("Received empty processor name");
			throw new RuntimeException("Processor name cannot be empty");
		}
		
		String procClass = processors.get(procName);
		if(procClass == null) {
			logger.error("No processor with name: " + procName + " found");
			throw new RuntimeException("No processor with name: " + procName + " found");
		}
		
		SearchProcessor proc = null;

		try {
			proc = (SearchProcessor) Class.forName(procClass).newInstance();
			if (args != null) {
				proc.setArgs(args);
				proc.setName(procName);

				logger.debug("Set args: " + args + " and name: " + procName);
			} else {
				logger.debug("Received null as args");
			}
		} catch (Throwable t) {
			logger.error("Could not load processor class: " + t.getMessage());
			throw new RuntimeException(t);
		}
		
		logger.info("Successfully created processor: " + procName);
		return proc;
	}

}
