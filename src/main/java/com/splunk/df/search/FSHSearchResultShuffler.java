/*
 * Runs remote search jobs made with the Splunk SDK on background threads and reports their outcome
 * per search id. In the partitioned and scaled modes a single thread polls the job until it is
 * done, reads metrics through FSHSplunkConnectionHandler and publishes them to
 * NIOSearchResultsReceiverManager. The non-partitioned mode instead starts two threads that share
 * one deque, stored under the search id in cachePerSR. A reader pages the results and queues them
 * as CSV chunks, and a transmitter sends those chunks over TLS sockets to worker hosts. Every
 * started thread is recorded so a JVM shutdown hook can interrupt and join it.
 */
package com.splunk.df.search;

import com.splunk.CollectionArgs;
import com.splunk.Event;
import com.splunk.Job;
import com.splunk.ResultsReaderXml;
import com.splunk.commons.search.HostPort;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResult.SRHashMap;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SplunkSearchEndpoint;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.security.NIOTls;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.log4j.Logger;

/**
 * Only one instance exists, built in the static initializer. All the mutable state (thread list
 * and deque map) is therefore shared by every search handled in the process.
 */
public class FSHSearchResultShuffler implements ComputeEngineConstants {

	final static Logger logger = Logger.getLogger(FSHSearchResultShuffler.class);
	/**
	 * Number of converted results collected before the non-partitioned reader turns them into one
	 * CSV chunk. It is also the initial capacity of that buffer.
	 */
	private int DEFAULT_MAX_SEARCH_RESULTS = 100000;
	/**
	 * Each thread started by the handle methods is appended here, and nothing removes entries
	 * except the shutdown hook's clear.
	 */
	private ArrayList<Thread> fshExecutionThreadList = new ArrayList<Thread>();
	/**
	 * Maps a remote search id to the deque through which the non-partitioned reader hands CSV
	 * chunks to the transmitter; every access synchronizes on this map.
	 */
	private HashMap<String,LinkedBlockingDeque<DFSChunkToDispatch>> cachePerSR = new HashMap<String,LinkedBlockingDeque<DFSChunkToDispatch>>();
	static FSHSearchResultShuffler singleton;
	/**
	 * Creates the instance eagerly at class load, so getInstance never returns null.
	 */
	static
	{
		singleton = new FSHSearchResultShuffler();
		logger.info(String.format("Created the FSH Shuffle Manager"));
	}

	public static FSHSearchResultShuffler getInstance(){
		return singleton;
	}


	/**
	 * Private so the static initializer's object stays the only one.
	 */
	private FSHSearchResultShuffler() {

        // On JVM shutdown, each recorded thread is interrupted and then joined in turn; an
        // exception on one is logged and the loop moves to the next.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                Iterator<Thread> itr = fshExecutionThreadList.iterator();
                while(itr.hasNext()) {
                	try {
                		Thread t = itr.next();
                		t.interrupt();
                		t.join();
                	} catch (Exception e) {
                		logger.error(e.toString());
                	}
                }
                fshExecutionThreadList.clear();
            }
        });

    }
	/**
	 * Pages through a job's results over REST, using count = chunkSize and an offset equal to the
	 * number of results already returned by next. It keeps polling while the job runs. The field
	 * list taken from the first page that reports fields is reused to convert every later event.
	 */
	private static class SplunkResultIterator implements Iterator<SearchResult> {
        private int eventsOffset;
        private Job job;
        Iterator<Event> currentChunk;
        CollectionArgs collectArgs;
        private long numRecs;
        private String sid;
        private Collection<String> fields = null;

        /**
         * Fetches the first page at offset 0 right away, so construction already performs a REST
         * call and can throw the wrapped RuntimeException.
         */
        SplunkResultIterator(Job job, int chunkSize, long numRecs) {
            this.numRecs = numRecs;

            this.job = job;
            this.sid = job.getSid();
            eventsOffset = 0;

            this.collectArgs = new CollectionArgs();
            collectArgs.setCount(chunkSize);
            currentChunk = getNextChunk(job, collectArgs);
        }

        @Override
        public boolean hasNext() {
            // eventsOffset counts results handed out; the non-partitioned reader passes
            // Long.MAX_VALUE, so for it this limit never ends iteration.
            if (eventsOffset > numRecs) {
            	logger.info(String.format("SRS: stopping reading search results since num recs: %d is exceeded: %d", numRecs, eventsOffset));
                return false;
            }

            // Results left in the page already fetched are served without another request.
            if (currentChunk.hasNext()) {
                return true;
            }

            //otherwise this currentChunk is fully consumed, we need to fetch another one first
            //we will now wait for new results periodically
            long waitMillis = 100;
            boolean jobFinished = false;

            // Re-reads from the current offset, sleeping 100 ms between empty reads while the job
            // runs. Once the job reports done, one more read is made, because results can appear
            // between the last read and the done check. Only an empty read after that ends the
            // iteration. An interrupt during the sleep is printed and polling goes on.
            while (true) {
                this.collectArgs.setOffset(eventsOffset);
                currentChunk = getNextChunk(job, collectArgs);

                if (currentChunk.hasNext()) {
                    return true;
                }

                if (jobFinished) {
                	logger.info("Job is finished, tried to fetch another chunk but did not get any results");
                    return false;
                }

                if(!job.isDone()) {
                	try {
                		Thread.sleep(waitMillis);
                	} catch (InterruptedException e) {
                		e.printStackTrace();
                	}
                } else {
                	jobFinished = true;
                	logger.info("Job is finished, will keep reading the chunks till the end");
                }
            }

        }

        @Override
        public SearchResult next() {
            // The offset is advanced before conversion so the next page request starts just after
            // this event.
            this.eventsOffset++;
            return toSearchResult(currentChunk.next(), fields);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * The fields are only taken while none are known, so the first header with fields fixes
         * the column set. An IOException is rethrown unchecked with the search id attached.
         */
        private Iterator<Event> getNextChunk(Job job, CollectionArgs collectArgs) {

            try{
                ResultsReaderXml reader = new ResultsReaderXml(job.getResults(collectArgs));
                if (fields == null || fields.isEmpty()) {
                    fields = reader.getFields();
                }

                return reader.iterator();
            } catch (IOException e) {
                throw new RuntimeException(String.format("error while reading from splunk rest endpoint: sid: %s", sid), e);
            }
        }
    }

	/**
	 * Each field name fills two adjacent slots: the plain value at even index i, and a "__mv_"
	 * prefixed field at i+1. That second slot holds the encoded multivalue, or null when the event
	 * has no array or at most one value. For values ["a","b$c"] the loop builds "$a$;$b$$c$;" and
	 * trimming the final character gives "$a$;$b$$c$", with each $ inside a value doubled.
	 */
	public static SearchResult toSearchResult(Event event, Collection<String> completeFieldNames) {
        int size = completeFieldNames.size();
        // Sized for two entries per field name, matching the arrays below.
        SRHashMap<FieldMeta, Object> data = new SRHashMap<FieldMeta, Object>(2*size + 1, 1.0f);
        FieldMeta[] fields = new FieldMeta[2*size];
        Object[] values = new Object[2*size];

        event.keySet();

        int i = 0;

        for(Iterator<String> ki = completeFieldNames.iterator(); ki.hasNext();) {
            FieldMeta key = FieldMeta.newFieldMeta(ki.next());
            String value = event.get(key.fieldName());
            fields [i] = key;
            values [i] = value;
            data.put(key, value);

            FieldMeta mvFieldsAdded = key.prepend("__mv_");

            String mvValuesAdded = null;
            String[] tmpValue = event.getArray(key.fieldName());
            if (tmpValue == null || tmpValue.length <= 1) {

            } else {
                 StringBuilder sb = new StringBuilder();
                 for (String s : tmpValue) {
                     sb.append("$");
                     sb.append(s.replace("$", "$$"));
                     sb.append("$;");
                 }

                 // Drops the trailing ';' left by the last value.
                 mvValuesAdded = sb.substring(0, sb.length()-1);
            }

            fields[i+1] = mvFieldsAdded;
            values[i+1] = mvValuesAdded;
            data.put(mvFieldsAdded, mvValuesAdded);
            i +=2;
        }

        SearchResult sr = SearchResultFactory.getInstance().createSearchResult(data, fields, values);
        return sr;
     }

	/**
	 * Uses the endpoint's own SPL as the query recorded in the metrics.
	 */
	public void handlePartitionedExecution(final String conId, final String sidForRemoteSearch, final Job job, final List<HostPort> hp, final SplunkSearchEndpoint sse, final long dfsRemoteSearchTimeout) {
		handlePartitionedExecution(conId, sidForRemoteSearch, job, hp, sse, sse.getSPL(), dfsRemoteSearchTimeout);
	}

	/**
	 * Starts one thread that first waits for the job to be ready and then waits for completion and
	 * publishes metrics. The elapsed time is logged.
	 */
	public void handlePartitionedExecution(final String conId, final String sidForRemoteSearch, final Job job, final List<HostPort> hp, final SplunkSearchEndpoint sse, final String queryToFire, final long dfsRemoteSearchTimeout) {
		final Thread t = new Thread(new DFCRunnable() {
			String currentSid;
			String connectionId;
			Job currentJob;
			SplunkSearchEndpoint remoteSearchInfo;
			List<HostPort> toWorkers;

			@Override
			protected void runInternal() throws Exception {
				currentSid = sidForRemoteSearch;
				connectionId = conId;
				currentJob = job;
				remoteSearchInfo = sse;
				toWorkers = hp;

				logger.info(String.format("Partitioned execution for sid=%s.", currentSid));
				long start = System.currentTimeMillis();
				executePartitionSplunkFederation(currentJob,currentSid,conId, remoteSearchInfo, queryToFire);
				logger.info(String.format("Scaled execution complete for search=%s, time taken=%d", sidForRemoteSearch,System.currentTimeMillis()-start)) ;
			}

		});
		fshExecutionThreadList.add(t);
		t.start();
	}

	/**
	 * Partitioned runs pass false as the scaled flag stored in the metrics.
	 */
	private void executePartitionSplunkFederation(Job currentJob,
			String currentSid, String conId, SplunkSearchEndpoint remoteSearchInfo, String queryToFire) {
				waitForJobToGetReady(currentJob, currentSid, conId);
				// Wait for job completion
				waitForJobCompletionAndUpdateFSHMetrics(currentJob, currentSid, conId, remoteSearchInfo, queryToFire, false);
	}

	/**
	 * Uses the endpoint's own SPL as the query recorded in the metrics.
	 */
	public void handleNonPartitionedExecution(final String conId, final String remoteSidForRemote, final Job job, final List<HostPort> hp, final SplunkSearchEndpoint sse, final long dfsRemoteSearchTimeout) {
		handleNonPartitionedExecution(conId, remoteSidForRemote, job, hp, sse, sse.getSPL(), dfsRemoteSearchTimeout);
	}

	/**
	 * Starts two threads that meet through the cachePerSR entry for the search id. The first pages
	 * the job's results and queues CSV chunks, and the last one is marked as final. The second
	 * connects to every worker, waits for that entry to appear and writes the chunks to the
	 * workers.
	 */
	public void handleNonPartitionedExecution(final String conId, final String remoteSidForRemote, final Job job, final List<HostPort> hp, final SplunkSearchEndpoint sse, final String queryToFire, final long dfsRemoteSearchTimeout) {

		final Thread t = new Thread(new DFCRunnable() {
			private LinkedBlockingDeque<DFSChunkToDispatch> handleToCache;
			String currentSid;
			String connectionId;
			Job currentJob;
			SplunkSearchEndpoint remoteSearchInfo;
			List<HostPort> dfsWorkers;
			int scanCount = -1;
			int eventCount = -1;
			int resultCount = -1;
			float duration = 0f;
			boolean status = false;


			protected void runInternal() throws Exception {
				currentSid = remoteSidForRemote;
				connectionId = conId;
				currentJob = job;
				dfsWorkers = hp;
				remoteSearchInfo = sse;
				FieldMeta[] srKeys = null;
                boolean firstSR = true;

				// Converted results accumulate here until DEFAULT_MAX_SEARCH_RESULTS is reached;
				// whatever remains after the loop goes out as the final chunk.
				ArrayList<SearchResult> toSendSRChunk = new ArrayList<SearchResult>(DEFAULT_MAX_SEARCH_RESULTS);

				logger.info("Non-partitioned execution, dispatcher thread dispatching results to dfs workers for sid" + currentSid);
				// The deque is registered before the readiness wait, so the transmitter can find
				// it while the job still starts up.
				synchronized(cachePerSR) {
					handleToCache = new LinkedBlockingDeque<DFSChunkToDispatch>();
					cachePerSR.put(currentSid, handleToCache);
				}


				waitForJobToGetReady(currentJob, currentSid, conId);
				//update the search result transmitter thread that we are waiting for FSH metrics
				NIOSearchResultsReceiverManager.getInstance().setWaitForFSHMetrics(currentSid, true, false);




				// Page size for REST reads, independent of how many results form one CSV chunk.
				int chunkSize = FSHSplunkConnectionHandler.getChunkSize(connectionId);
				long numRecs = Long.MAX_VALUE;

				int numberOfResults = 0;
				try {
					@SuppressWarnings("resource")
					Iterator<SearchResult> srIterator = new SplunkResultIterator(currentJob,chunkSize,numRecs);

					while(srIterator.hasNext()) {
						SearchResult sr = srIterator.next();
						// The header comes from the key set of the first result whose data map is
						// not empty; earlier results are skipped, neither counted nor sent. Rows
						// are later written from getDataMap().values(), so a row lines up with
						// this header only while every map iterates its keys in the same order.
						if(firstSR) {
		                    srKeys = getHeaderFields(sr);
		                    if(srKeys == null) {
		                    	continue;
		                    }
		                    firstSR = false;
		                }

		                numberOfResults++;
						toSendSRChunk.add(sr);
						if(toSendSRChunk.size() >= DEFAULT_MAX_SEARCH_RESULTS) {
							sendToDispatchQueue(toSendSRChunk,srKeys,false);
							toSendSRChunk.clear();
						}
					}
				} catch (InterruptedException ie) {
					currentJob.cancel();
					NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid,ie);
					FSHSplunkConnectionHandler.cleanupConnection(conId);
					return;
				} catch (Throwable t) {
					logger.error(String.format("FSH Non-Partitioned job=%s failed due to=%s",currentSid,t.toString()));
					NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid,t);
					FSHSplunkConnectionHandler.cleanupConnection(conId);
					return;
				}
				//now throw over the chunk to the dfs pool
				sendToDispatchQueue(toSendSRChunk,srKeys,true);

				// Metrics are read only after the final chunk is queued. If this fails, the counts
				// stay at -1 and status stays false, but the metrics object is still published.
				try {
					logger.debug("Fetching FSH metrics.");
					scanCount = job.getScanCount();
					eventCount = job.getEventCount();
					resultCount = job.getResultCount();
					duration = job.getRunDuration();
					status = true;
				} catch(Throwable t) {
					logger.error(String.format("Metrics collection for remote search=%s failed.", currentSid));
				}


				FSHMetricsInfo fshMetricsInfo = new FSHMetricsInfo(currentSid, "", "",
						remoteSearchInfo.getUser(),remoteSearchInfo.getProvider(), queryToFire, eventCount,resultCount,scanCount,duration,status);
				NIOSearchResultsReceiverManager.getInstance().setFSHMetrics(currentSid,fshMetricsInfo);
				logger.info(String.format("For sid=%s the FSH metrics=%s",currentSid, fshMetricsInfo.toJson().toString()));
				FSHSplunkConnectionHandler.cleanupConnection(conId);
			}

			// Writes a header row from srkeys and then one row per result into memory as UTF-8,
			// and wraps the text in a dispatch object. The deque is built without a capacity
			// bound, and the offer is retried every second until it is accepted.
			private void sendToDispatchQueue(ArrayList<SearchResult> toSendSRChunk, FieldMeta[] srkeys, boolean queryFinish) throws IOException,InterruptedException {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedWriter chunkWriter = new BufferedWriter(new OutputStreamWriter(baos,StandardCharsets.UTF_8));
				CSVPrinter csvPrinter = CSVFormat.DEFAULT.withHeader(convert(srkeys)).print(chunkWriter);

				for(int i=0;i<toSendSRChunk.size();i++) {
					csvPrinter.printRecord(toSendSRChunk.get(i).getDataMap().values());
				}
				csvPrinter.flush();

				String srsPayload = new String(baos.toByteArray(),StandardCharsets.UTF_8);


				DFSChunkToDispatch chunkToDispatch = new DFSChunkToDispatch(currentSid,srsPayload,queryFinish);
				while (!handleToCache.offer(chunkToDispatch, 1, TimeUnit.SECONDS));
			}

			// With no header keys, a single empty column name is returned so the printer still
			// gets a header. A null key leaves a null name in its slot.
			private String[] convert(FieldMeta[] fields) {
				if(fields == null) {
					logger.warn("FieldMeta is null, falling back to dummy");
					String[] dummy = new String[1];
					dummy[0] = "";
					return dummy;
				}

				String[] strFields = new String[fields.length];
				for(int i=0;i<fields.length;i++) {
					if(fields[i] != null)
						strFields[i] = fields[i].fieldName();
				}

				return strFields;
			}


			// Returns null for an empty data map so the reader keeps looking for a usable first
			// result.
			private FieldMeta[] getHeaderFields(SearchResult sr) {
				HashMap<FieldMeta, Object> srdata = sr.getDataMap();
				if(srdata.isEmpty()) {
					return null;
				}
				Object[] srKeysObj = srdata.keySet().toArray();
				FieldMeta[] srKeys = new FieldMeta[srKeysObj.length];
				System.arraycopy(srKeysObj, 0, srKeys, 0, srKeys.length);
				return srKeys;
			}
		});

		fshExecutionThreadList.add(t);
		t.start();

		// Transmitter: opens one TLS connection per host in list order, so socket index i
		// corresponds to hp entry i.
		final Thread t2 = new Thread(new DFCRunnable() {
			String currentSid;

			protected void runInternal() throws Exception {
				currentSid = remoteSidForRemote;
				ArrayList<Pair<SocketChannel, SSLEngine>> secureSockets = new ArrayList<Pair<SocketChannel, SSLEngine>>();
				Iterator<HostPort> hpItr = hp.iterator();
				while(hpItr.hasNext()) {
					HostPort element = hpItr.next();
					String host = element.getHost();
					int port = element.getPort();
					Pair<SocketChannel, SSLEngine> pairSoc = null;
					// Connection to each worker is tried retryCount times, 10 ms apart; the last
					// failure is reported for the search.
					int retryCount = 3;
					int attempts = 0;
					while(true) {
						try {
							pairSoc = NIOTls.connect(host, port);
							secureSockets.add(pairSoc);
							break;
						} catch (IOException ioe) {
							// On the third failed attempt for a host the error is reported.
							// Sockets already opened are disconnected, and the thread ends before
							// taking any chunk.
							if(++attempts == retryCount) {
								NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid, ioe);
								close(secureSockets);
								return;
							}
							logger.error(String.format("Could not connect to receiver reason: %s, will retry to connect", ioe.getMessage()));
							Thread.sleep(10);
						}
					}
				}

				LinkedBlockingDeque<DFSChunkToDispatch> handleToCache = null;

				// Polls every 100 ms until the reader thread has registered the deque for this
				// search id.
				while(true) {
					synchronized(cachePerSR) {
						handleToCache = cachePerSR.get(currentSid);
						if (handleToCache == null) {
							Thread.sleep(100);
						} else {
							break;
						}
					}
				}
				try {
					boolean done = false;
					// Workers are served round robin: slot i waits up to 250 ms for a chunk, and a
					// chunk taken in that slot goes to worker i. When a poll times out the slot is
					// skipped, so chunks are not strictly spread evenly.
					do {
						for(int i=0;i < secureSockets.size() ;i++) {
							//waiting for the message, send it to the worker
							DFSChunkToDispatch dfsChunkToDispatch = handleToCache.poll(250, TimeUnit.MILLISECONDS);
							if(dfsChunkToDispatch != null) {

								// Frame body is the chunk header, a newline, then the CSV text.
								String payload = String.format("%s\n%s",
										dfsChunkToDispatch.getHeader(), dfsChunkToDispatch.getSrSet());

								byte[] encodedPayload = payload.getBytes(StandardCharsets.UTF_8);
								int sizeOfPayload = encodedPayload.length;

								// 4-byte length prefix in ByteBuffer's default big-endian order; a
								// 10-byte body is announced as 00 00 00 0A.
								ByteBuffer bb = ByteBuffer.allocate(4);
								bb.putInt(sizeOfPayload);
								
								Pair<SocketChannel, SSLEngine> pairSoc = secureSockets.get(i);
								NIOTls.write(pairSoc.first(), pairSoc.second(), bb);
								NIOTls.write(pairSoc.first(), pairSoc.second(), ByteBuffer.wrap(encodedPayload));
								logger.info("Sent data to NIO for worker= " + i + " --->"+pairSoc.first().toString());
								// After the final chunk goes to worker i, every other worker gets
								// the end-of-query marker; worker i is skipped because it already
								// received the final chunk.
								if(dfsChunkToDispatch.isLastChunk()) {
									logger.debug("This is the last chunk");
									payload = DFSChunkToDispatch.getLastChunk(currentSid);

									sendQFToRemaningDFSWorkers(secureSockets,i,payload);

									done = true;
									break;
								}
							}
						}
					} while(!done);
				}
				catch (InterruptedException ie) {
					// An interrupt is only logged; the sockets are still closed below.
					logger.error(String.format("Transmitter for FSH remote search %s has been interrupted", currentSid));
				}
				catch (Throwable t) {
					NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid,t);
				}
				// Reached after completion, interrupt or other failure, so every opened socket is
				// disconnected.
				close(secureSockets);
			}

			// A failed disconnect is logged and the remaining sockets are still closed.
			private void close(ArrayList<Pair<SocketChannel, SSLEngine>> secureSockets) throws IOException {
				for(int i=0;i < secureSockets.size() ;i++) {
					Pair<SocketChannel, SSLEngine> pairSoc = secureSockets.get(i);
					try {
						NIOTls.disconnect(pairSoc.first(), pairSoc.second());
					} 
					catch (Exception ex) {
						logger.error("Exception during disconnect " + ex.getMessage());
					}
				}
			}

			// Sends the same length-prefixed marker frame to every socket except index doNotSend.
			// A write error on one worker is logged so the others still receive the marker.
			private void sendQFToRemaningDFSWorkers(ArrayList<Pair<SocketChannel, SSLEngine>> secureSockets, int doNotSend, String payload) throws IOException {
				byte[] encodedPayload = payload.getBytes(StandardCharsets.UTF_8);
				int sizeOfPayload = encodedPayload.length;

				ByteBuffer bb = ByteBuffer.allocate(4);
				bb.putInt(sizeOfPayload);
				for(int i=0;i < secureSockets.size() ;i++) {
					if(i == doNotSend)
						continue;
						Pair<SocketChannel, SSLEngine> pairSoc = secureSockets.get(i);
						try {
							NIOTls.write(pairSoc.first(), pairSoc.second(), bb);
							NIOTls.write(pairSoc.first(), pairSoc.second(), ByteBuffer.wrap(encodedPayload));
						} catch (Exception ex) {
							logger.error("Error writing securely " + ex.getMessage());
						}
				}
			}
		});

		fshExecutionThreadList.add(t2);
		t2.start();

	}

	/**
	 * Polls isReady every 10 ms. A failed job or more than 600000 ms (ten minutes) of waiting ends
	 * the wait. The error is reported and the connection cleaned up, and the method then returns
	 * normally, as it does on success.
	 */
	private void waitForJobToGetReady(Job currentJob, final String currentSid, String conId) {
		final boolean[] abort = new boolean[1];
		long start = System.currentTimeMillis();

		try {
			for(;!currentJob.isReady();) {
				logger.debug("Job is not ready yet, time elapsed" + (System.currentTimeMillis() - start));
				try {
					if(currentJob.isFailed()) {
						abort[0] = true;
						throw new RuntimeException(String.format("search job failed for sid: %s", currentSid));
					}

					Thread.sleep(10);
				} catch (Throwable t) {
					if (abort[0]) {
						throw new RuntimeException(String.format("aborting search since search failed: %s", currentSid));
					}
				}

				long elapsed = System.currentTimeMillis() - start;
				// For example, an elapsed time of 600001 ms triggers the timeout.
				if(elapsed > 600000) {
					//mark the failure here now
					RuntimeException re = new RuntimeException(String.format("search job did not report as ready within timeout limits: sid: %s, elapsed: %d millis", currentSid, elapsed));
					NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid,re);
					throw re;
				}
			}
		} catch(Throwable t) {
			NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid,t);
			FSHSplunkConnectionHandler.cleanupConnection(conId);
			return;
		}
		logger.info(String.format("Splunk search:%s, ready to return results.", currentSid));
	}

	/**
	 * The single-element arrays serve as out-parameters that getFSHMetrics fills, and a non-empty
	 * error message is treated as a failure. Failures report the error and release the connection
	 * without publishing metrics. Success publishes metrics with status true and then releases the
	 * connection.
	 */
	private void waitForJobCompletionAndUpdateFSHMetrics(Job job, final String currentSid, String conId, SplunkSearchEndpoint remoteSearchInfo, String queryToFire, boolean isScaledExecution) {
		// Wait for job completion
		final long[] scanCount = new long[1];
		scanCount[0] = -1;
		final long[] eventCount = new long[1];
		eventCount[0] = -1;
		final long[] resultCount = new long[1];
		resultCount[0] = -1;
		final double[] duration = new double[1];
		duration[0] = 0d;
		final String[] errorMessages = new String[1];
		errorMessages[0] = "";
		boolean status = false;
		
		//now update the search result transmitter thread that we are waiting for FSH metrics
		NIOSearchResultsReceiverManager.getInstance().setWaitForFSHMetrics(currentSid,true,false);

		logger.debug(String.format("Splunk remote search=%s is ready to send results.", currentSid));
		try {
			// Polls every 100 ms with no upper time bound.
			for(;!job.isDone();) {
				Thread.sleep(100);
			}


			if(job.isFailed()) {
				String error = String.format("The job with sid=%s failed in partitioned execution.", currentSid);
				logger.error(error);
				throw new RuntimeException(error);
			}

			logger.debug("Going to collect FSH metrics.");
			FSHSplunkConnectionHandler.getFSHMetrics(conId, scanCount, eventCount, resultCount, duration, errorMessages);
			if(!errorMessages[0].isEmpty())
				throw new RuntimeException(errorMessages[0]);

		} catch (InterruptedException e) {
			logger.error(String.format("The job with sid=%s got interrupted.",currentSid));
			job.cancel();
			NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid,e);
			FSHSplunkConnectionHandler.cleanupConnection(conId);
			return;
		} catch (Throwable t) {
			logger.error(String.format("FSH Partitioned job=%s failed due to=%s",currentSid,t.toString()));
			NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid,t);
			FSHSplunkConnectionHandler.cleanupConnection(conId);
			return;
		}
		status = true;

		FSHMetricsInfo fshMetricsInfo = new FSHMetricsInfo(currentSid, "", "",
				remoteSearchInfo.getUser(),remoteSearchInfo.getProvider(), queryToFire, eventCount[0],resultCount[0],scanCount[0],duration[0],status, isScaledExecution);
		logger.info(String.format("For sid=%s the fsh metrics=%s",currentSid, fshMetricsInfo.toJson().toString()));
		NIOSearchResultsReceiverManager.getInstance().setFSHMetrics(currentSid,fshMetricsInfo);

		//now close the connection
		logger.info(String.format("Cleaning up connection id=%s",conId));
		FSHSplunkConnectionHandler.cleanupConnection(conId);
	}

	/**
	 * Logs and delegates to handleScaledExecution.
	 */
	public void handleScaledExecutions(String conId,
			String sidForRemoteSearch, Job job, List<HostPort> hp, SplunkSearchEndpoint sse, String queryToFire) {
		logger.info(String.format("Scaled execution for sid=%s.", sidForRemoteSearch));
		handleScaledExecution(conId, sidForRemoteSearch, job, hp, sse, queryToFire);
	}

	/**
	 * Starts one thread that skips the readiness wait and goes straight to the completion wait,
	 * recording metrics with the scaled flag set to true.
	 */
	public void handleScaledExecution(final String conId, final String sidForRemoteSearch, final Job job, final List<HostPort> hp, final SplunkSearchEndpoint sse, String queryToFire) {
		final Thread t = new Thread ( new DFCRunnable () {
			String currentSid;
			String connectionId;
			Job currentJob;
			SplunkSearchEndpoint remoteSearchInfo;
			List<HostPort> toWorkers;
			@Override
			protected void runInternal() throws Exception {
				currentSid = sidForRemoteSearch;
				connectionId = conId;
				currentJob = job;
				remoteSearchInfo = sse;
				toWorkers = hp;

				logger.info(String.format("Scaled execution for sid=%s.", currentSid));
				long start = System.currentTimeMillis();
				// Wait for job completion
				waitForJobCompletionAndUpdateFSHMetrics(job, currentSid, connectionId, remoteSearchInfo, queryToFire, true);
				logger.info(String.format("Scaled execution complete for search=%s, time taken=%d", sidForRemoteSearch,System.currentTimeMillis()-start)) ;
			}

		});
		fshExecutionThreadList.add(t);
		t.start();
	}
}
