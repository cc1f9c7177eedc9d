/*
 * Splits a stream of search results into CSV chunks and fans them out to a list of worker sockets,
 * using two threads that the constructor starts at once. The receiver thread drains the iterator,
 * groups up to 100000 results per chunk, renders each chunk as CSV and puts it on a bounded queue.
 * The distributor thread opens one socket per host and port, takes chunks from that queue and
 * writes each to the next worker in turn. The queue links the two threads, and a chunk flagged as
 * last ends the distributor once every worker has received it.
 */
package com.splunk.df.search;

import com.splunk.commons.search.HostPort;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.SearchResult;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.log4j.Logger;

public class SearchResultDistributor {
	
	static final Logger logger = Logger.getLogger(com.splunk.df.search.SearchResultDistributor.class);

	private int DEFAULT_MAX_SEARCH_RESULTS = 100000;
	
	private Iterator<SearchResult> srIterator;
	private ArrayList<HostPort> dfsWorkerList;
	private ComputeEngineContext ctx;
	private String sid;

	private Thread SRReceiver;
	private Thread SRDistributor;
	
	/**
	 * Capacity of 1000 chunks bounds memory: when the distributor falls behind,
	 * sendToDispatchQueue keeps retrying, so the receiver stalls instead of the queue growing.
	 */
	final LinkedBlockingDeque<DFSChunkToDispatch> dfsChunkDispatchQueue = 
	      new LinkedBlockingDeque<DFSChunkToDispatch>(1000);
	
	public SearchResultDistributor(String sid, Iterator<SearchResult> srItr, 
			ArrayList<HostPort> hpList, ComputeEngineContext ctx) {
		this.srIterator = srItr;
		this.ctx = ctx;	
		this.sid = sid;
		this.dfsWorkerList = hpList;
		
		SRReceiver = new Thread(new DFCRunnable() {
			@Override
			protected void runInternal() throws Exception {
				SearchResult.FieldMeta[] srKeys = null;
				boolean firstSR = true;
				ArrayList<SearchResult> toSendSRChunk = new ArrayList<>(DEFAULT_MAX_SEARCH_RESULTS);
				while (srIterator.hasNext()) {
					SearchResult sr = srIterator.next();
					// The header is fixed by the first result with a non-empty data map, and
					// results with empty maps before it are skipped entirely. Later results are
					// written against this same key list, so keys they add are dropped and keys
					// they lack become null values.
					if(firstSR) {	
						srKeys = getHeaderFields(sr);
						if(srKeys == null)
							continue;
						logger.debug("SR Header " + Arrays.toString(srKeys));
						firstSR = false;
					}					
					toSendSRChunk.add(sr);					
					if(toSendSRChunk.size() >= DEFAULT_MAX_SEARCH_RESULTS) {
						// add full chunk to the dispatch queue
						sendToDispatchQueue(toSendSRChunk, srKeys, false);
						toSendSRChunk.clear();
					} 
				}
				// flush remaining results, then queue an empty chunk marked as the final one
				if (srKeys == null)
					srKeys = new SearchResult.FieldMeta[0];
				if (!toSendSRChunk.isEmpty()) {
					sendToDispatchQueue(toSendSRChunk, srKeys, false);
					toSendSRChunk.clear();
				}
				// The final chunk holds no rows, only the header, because the list was just
				// cleared or was already empty. For example, 250000 results give chunks of 100000,
				// 100000 and 50000, then this empty last one.
				sendToDispatchQueue(toSendSRChunk, srKeys, true);
			}
		});
		
		SRDistributor = new Thread(new DFCRunnable() {
			@Override
			protected void runInternal() throws Exception {
					ArrayList<OutputStream> writeToDFSWorker = new ArrayList<OutputStream>();
					ArrayList<Socket> dfsWorkerSockets = new ArrayList<Socket>();
					try {
					// One socket is opened per entry in list order, so index i in writeToDFSWorker
					// matches worker i. If a connection fails, the finally block closes the
					// sockets opened so far.
					for (int i=0; i<dfsWorkerList.size(); i++) {
						String host = dfsWorkerList.get(i).getHost();
						int port = dfsWorkerList.get(i).getPort();
						Socket s = new Socket(host,port);
						dfsWorkerSockets.add(s);
						writeToDFSWorker.add(s.getOutputStream());
					}
					// hand out chunks round-robin until the last chunk has been sent
					while(true) {
						for (int i=0;i<writeToDFSWorker.size();i++){
								// take blocks until the receiver queues a chunk. With three
								// workers, the 250000-result example sends chunk 1 to worker 0,
								// chunk 2 to worker 1, chunk 3 to worker 2, and the last chunk to
								// worker 0.
								DFSChunkToDispatch dfsChunkToDispatch = dfsChunkDispatchQueue.take();
								String payload = new String();
								payload = String.format("%s\n%s", dfsChunkToDispatch.getHeader(), 
										dfsChunkToDispatch.getSrSet());
								writeToDFSWorker.get(i).write(payload.getBytes());
								// The last chunk ends the query for all workers, so after worker i
								// gets it the same payload goes to every other worker (workers 1
								// and 2 in the example) before the thread returns and the sockets
								// close.
								if (dfsChunkToDispatch.isLastChunk()) {
									sendQFToRemaningDFSWorkers(writeToDFSWorker, i, payload);
									return;
								}								
						}
					}
					} finally {
						for (Socket s : dfsWorkerSockets) {
							try {
								s.close();
							} catch (IOException e) {
								logger.warn("Failed to close DFS worker socket", e);
							}
						}
					}
				}});
		
		SRReceiver.start();
		SRDistributor.start();
	}

	/**
	 * Writes payload to every stream except the one at index doNotSend, which already received it;
	 * an IOException on one stream stops the loop and propagates.
	 */
	private void sendQFToRemaningDFSWorkers(ArrayList<OutputStream> workerList, int doNotSend, 
			  								String payload) 
			  throws IOException {
		for (int i=0; i< workerList.size(); i++) {
			if(i != doNotSend){
				workerList.get(i).write(payload.getBytes());
			}
		}
	}

	/**
	 * Returns the data map's keys in the map's iteration order, or null for an empty map so the
	 * receiver can skip that result.
	 */
	private static SearchResult.FieldMeta[] getHeaderFields(SearchResult sr) {
		HashMap<SearchResult.FieldMeta, Object> srdata = sr.getDataMap();
		if (srdata.isEmpty()){
			return null;
		}
		Object[] srKeysObj = srdata.keySet().toArray();
		SearchResult.FieldMeta[] srKeys = new SearchResult.FieldMeta[srKeysObj.length];
		System.arraycopy(srKeysObj, 0, srKeys, 0, srKeys.length);
		return srKeys;
	}

	private static String[] convert(SearchResult.FieldMeta[] fields) {
    	String[] strFields = new String[fields.length];
		for (int i=0; i<fields.length; i++) {
			strFields[i] = fields[i].fieldName();
		}
		return strFields;
	}
	
	/**
	 * Renders one chunk as CSV: a header row from srkeys, then one row per result with values
	 * looked up by key. This keeps column order matched to the header even though each result's
	 * map may iterate differently. The text, encoded with the platform default charset, is wrapped
	 * with sid and the last-chunk flag and queued.
	 */
	private void sendToDispatchQueue(ArrayList<SearchResult> toSendSRChunk, SearchResult.FieldMeta[] srkeys, 
								  	 boolean queryFinish) 
	  throws IOException, InterruptedException{			
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedWriter chunkWriter = new BufferedWriter(new OutputStreamWriter(baos));
		CSVPrinter csvPrinter = CSVFormat.DEFAULT
				.withHeader(convert(srkeys))
				.print(chunkWriter);

		for(int i=0; i< toSendSRChunk.size(); i++) {
			HashMap<SearchResult.FieldMeta, Object> srdata = toSendSRChunk.get(i).getDataMap();
			Object[] row = new Object[srkeys.length];
			for (int j=0; j<srkeys.length; j++)
				row[j] = srdata.get(srkeys[j]);
			csvPrinter.printRecord(row);
		}
		csvPrinter.flush();
		String srsPayload = new String(baos.toByteArray());
		DFSChunkToDispatch chunkToDispatch = new DFSChunkToDispatch(sid, srsPayload, queryFinish);
		// Each attempt waits up to one second; an interrupt during the wait leaves as
		// InterruptedException.
		while( !dfsChunkDispatchQueue.offer(chunkToDispatch, 1, TimeUnit.SECONDS)){
			// retry until the queue accepts the chunk
		}
	}
}
