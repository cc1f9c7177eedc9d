/*
 * Runs as a child process that reads length-prefixed messages from standard input and forwards the
 * CSV rows they carry, compressed, to one or more receivers over TCP sockets. The constructor
 * handles the message loop: a getinfo action loads the dispatch directory's info.csv, parses the
 * receiver list and starts dispatcher tasks, and each execute payload is parsed by performExecute.
 * In eventing mode each payload becomes one chunk in chunkCache, and a single receiver chosen by
 * hashing the host name sends it. Otherwise the rows go into eventCache, which every receiver's
 * task drains in batches. The shared finished flag, set by the last execute, tells the dispatchers
 * to send <EOF> once their cache is empty. Only after that does the reply to standard output end
 * with <EOF>.
 */
package com.splunk.df.search;

import com.splunk.commons.search.HostPort;
import com.splunk.df.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ParallelExportProcessor {

	static Logger logger = null;
	
	/**
	 * A single static pool runs every dispatcher task. Its size is the processor count, so if
	 * there are more receivers than processors the extra tasks start only when earlier ones
	 * finish.
	 */
	private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
	/**
	 * Rows waiting for a non-eventing dispatcher. The bound of 10000 makes performExecute stall,
	 * and with it the reading of standard input, when the dispatchers fall behind.
	 */
	private LinkedBlockingDeque<SplunkEvent> eventCache = new LinkedBlockingDeque<SplunkEvent>(10000);
	/**
	 * Whole payload chunks waiting for the eventing dispatcher. With only 10 slots, the reader
	 * waits in performExecute while the queue is full.
	 */
	private LinkedBlockingDeque<SplunkEventChunk> chunkCache = new LinkedBlockingDeque<SplunkEventChunk>(10);
	
	/**
	 * Set only by performExecute on the last payload. Dispatcher tasks end once they see it set
	 * and their cache empty.
	 */
	private boolean finished = false;
	
	private String hostName = Utils.getIpFromSplunkHostnameEnv();
	
	/**
	 * Running total, in milliseconds, of the time spent inside performExecute. It is only logged.
	 */
	private long fromSplunkd = 0;
	
	static {
		// The log4j configuration has to be loaded before the logger is obtained on the next line.
		// It is read from a path under the DFS_HOME environment variable.
		PropertyConfigurator.configure(System.getenv("DFS_HOME")+"/spark-1.6.0-bin-hadoop2.6/conf/log4j.properties");
		logger = Logger.getLogger(ParallelExportProcessor.class);
	}
	
	/**
	 * Set by the getinfo action and passed to every chunk afterwards. If an execute arrives before
	 * getinfo, both this and the lookup code are still null.
	 */
	private String infoCsvContent;
	private String sparkLookupCode;
	
	/**
	 * Runs the whole protocol session before returning. It returns after the final execute, whose
	 * reply is sent only after all dispatchers have ended.
	 */
	public ParallelExportProcessor(BufferedReader br, BufferedWriter bw) throws IOException, JSONException, InterruptedException {
		
		long waitTimeFromSplunkd = 0;
		boolean eventing = true;
		
		try{
		
		while(true) {
		
			// ready() avoids blocking on an idle input. When nothing is ready, the loop sleeps 100
			// ms in the else branch and adds that time to waitTimeFromSplunkd.
			if(br.ready()) {
			
				logger.debug("About to read line");
				String headerLine = br.readLine();
				logger.debug("Read line: "+headerLine);
				
				// Splits on a space or a comma, so a header such as "chunked 1.0,12,340" gives
				// ["chunked","1.0","12","340"]. Index 2 is the action length and index 3 is the
				// data length.
				String[] headers = headerLine.split(" |,");
				int actionLen = Integer.valueOf(headers[2]);
				int dataLen = Integer.valueOf(headers[3]);
			
				logger.debug("Read header line: "+headerLine+"; action length: "+actionLen+"; data length: "+dataLen);
			
				String actionStr = null;
				if(actionLen > 0) {
					char[] actionBuff = new char[actionLen];
					// The action part, like the data part below, is read in a loop until the
					// full length has arrived.
					int actionRead = 0;
					while(actionRead < actionLen) {
						int ret = br.read(actionBuff, actionRead, actionLen-actionRead);
						if(ret < 0) throw new RuntimeException("could not read the action from splunkd");
						actionRead += ret;
					}
					actionStr = new String(actionBuff);
					logger.debug("Received action string: "+actionStr);
				}
			
				String dataStr = null;
				// The lengths count characters, because the reader decodes the stream before
				// reading into char arrays.
				char[] dataBuff = new char[dataLen];
				int read = 0;
				if(dataLen > 0) {
					do {
						int ret = br.read(dataBuff, read, dataBuff.length-read);
						if(ret >= 0) read+=ret;
						// A negative return means end of stream. Hitting it before dataLen
						// characters have arrived aborts the session.
						if(ret < 0 && read < dataLen) {
							logger.error("End of buffer reached but not all events could be read");
							throw new RuntimeException("could not read all the events from splunkd");
						}
						logger.debug("Ret: "+ret+", read: "+read+", remaining: "+(dataBuff.length-read));
					}while(dataLen > read);
					dataStr = new String(dataBuff);
				}
			
				if(actionStr != null) {
					JSONObject actionObj = new JSONObject(actionStr);
					if(actionObj.has("action")) {
				
						String action = actionObj.getString("action");
					
						if(action.equals("getinfo")) {
						
							JSONObject sri = actionObj.getJSONObject("searchinfo");
							// info.csv is read from this directory as text. Its column holding the
							// lookup code is found by getSparkLookupCode.
							String dispatchDir = sri.getString("dispatch_dir");
							
							logger.debug("Search dispatch directory in splunkd: "+dispatchDir);
						
							String infoCsvFile = dispatchDir+"/info.csv";
						
							infoCsvContent = new String(Files.readAllBytes(Paths.get(infoCsvFile)));
							
							//get spark lookup code
							sparkLookupCode = getSparkLookupCode(infoCsvContent);
							
							logger.info("sparkLookupCode: "+sparkLookupCode);
							
							JSONArray args = sri.getJSONArray("args");
							// The first argument is the mode, and the remaining arguments are
							// host:port strings for the receivers.
							String mode = (String) args.get(0);
							
							logger.debug("Mode: "+mode);
							
							// Any mode not starting with "eventing" switches the rest of the
							// session to the per-row eventCache path.
							if(!mode.startsWith("eventing")) {
								//hence search is non eventing, where we won't order by time
								eventing = false;
								logger.debug("Mode set to non eventing search; hence events will not be forwarded in time order");
							}else {
								logger.debug("Events will get forwarded in time order");
							}
							
							ArrayList<String> hostPortsRaw = new ArrayList<String>();
							//ignore the first parameter in the args list, hence begin iteration from 1
							for (int i=1 ; i < args.length(); i++ ) {
								String hostPort = args.getString(i);
								hostPortsRaw.add(hostPort);
							}
							
							logger.debug("received host port string: "+hostPortsRaw);
							
							List<HostPort> hostPorts = getHostPorts(hostPortsRaw);
							
							logger.info("About to create receivers: "+hostPorts);
							// Dispatchers start before the reply below is written, so they are
							// already polling the caches when the first execute payload is parsed.
							startEventDispatchers(hostPorts, eventing);
							
							String actionResponse = "{\"type\":\"streaming\"}";
							// The reply header gives the action length and a body length of 0. The
							// JSON body follows with no trailing newline.
							String responseHeader="chunked 1.0,"+actionResponse.length()+",0";
						
							bw.write(responseHeader+"\n");
							bw.write(actionResponse);
							bw.flush();
							
							logger.debug("Processed get info action");
							
						}else if(action.equals("execute")) {
							
							boolean lastChunk = actionObj.getBoolean("finished");
							
							//perform processing; a chunk with no body has no rows
							BufferedReader dbr = new BufferedReader(new StringReader(dataStr == null ? "" : dataStr));
							dataStr = null;
							
							performExecute(bw, dbr, lastChunk, eventing, infoCsvContent, sparkLookupCode);
							
							if(lastChunk) {
								//break from this while loop
								logger.debug("Breaking since last chunk processed");
								logger.info("Completed posting all events to cache - now waiting for cache to be dispatched; total wait time for receiving events from splund: "
										+waitTimeFromSplunkd+" millis");
								break;
							}
							
						}else {
							throw new RuntimeException("unrecognized action string: "+actionStr);
						}
					
					}
				}else if(dataStr != null) {
					//perform execute
					BufferedReader dbr = new BufferedReader(new StringReader(dataStr));
					dataStr = null;
					performExecute(bw, dbr, false, eventing, infoCsvContent, sparkLookupCode);
				}
			}
			else {
				
				long s = System.currentTimeMillis();
				
				Thread.sleep(100);
				
				waitTimeFromSplunkd += (System.currentTimeMillis() - s);
			}
			
		}
		
		}catch(Throwable t) {
			logger.error("Exception received while forwarding events to spark", t);
			throw t;
		}
		
	}
	
	public static void main(String[] args) {
		
		try {
			
			long start = System.currentTimeMillis();
			logger.info("Parallel export processor started =======================");
			
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(System.out));
			
			new ParallelExportProcessor(br, bw);
			
			long elapsed = System.currentTimeMillis() - start;

			logger.info("==================== exported events/chunks; time taken: "+elapsed+" millis");

		}catch(Throwable t) {
			logger.error("Failed to process events for sending to spark", t);
			// A failure anywhere in the session ends the JVM with status -1, including the
			// scheduled dispatcher threads.
			System.exit(-1);
		}
		
	}
	
	/**
	 * Treats the first CSV row as column names and looks for a column named sparkLookupCode. If
	 * one is found, the value in that position of the second row is returned, so with
	 * "a,sparkLookupCode" followed by "x,abc" the result is "abc". Without such a column, the host
	 * name value is returned.
	 */
	private String getSparkLookupCode(String infoCsvContent) throws IOException {
		StringReader sr = new StringReader(infoCsvContent);
		CSVParser parser = new CSVParser(sr, CSVFormat.DEFAULT);
		Iterator<CSVRecord> recs = parser.iterator();
		
		CSVRecord infoMetadata = recs.next();
		int index = -1;
		int infoMetadataSize = infoMetadata.size();
		for(int i=0; i<infoMetadataSize; i++) {
			String infoMetadataStr = infoMetadata.get(i);
			if(infoMetadataStr.equals("sparkLookupCode")) {
				index = i;
				break;
			}
		}
		
		String sparkLookupCode = hostName;
		if(index >= 0) {
			CSVRecord infoData = recs.next();
			sparkLookupCode = infoData.get(index);
			logger.debug("Found sparkLookupCode inside infocsv content: "+sparkLookupCode);
		}
		
		parser.close();
		
		return sparkLookupCode;
	}
	
	private List<HostPort> getHostPorts(List<String> hostPortsRaw) throws JSONException {
		
		ArrayList<HostPort> hostPortsList = new ArrayList<HostPort>();
		for(int i=0; i<hostPortsRaw.size(); i++) {
			String hostPortStr = hostPortsRaw.get(i);
			String[] split = hostPortStr.split(":");
			String host = split[0];
			int port = Integer.valueOf(split[1]);
			HostPort hostPort = new HostPort(host, port);
			hostPortsList.add(hostPort);
		}
		
		return hostPortsList;
	}
	
	private void startEventDispatchers(List<HostPort> hostPorts, boolean eventing) {
		
		Iterator<HostPort> hpi = hostPorts.iterator();
		
		// The hash is made non-negative and reduced modulo the receiver count to pick the single
		// eventing receiver. For example, hash 17 with three receivers gives index 2. The list
		// must not be empty, since its size is the divisor.
		int hash = hostName.hashCode();
		if(hash < 0) {
			hash = hash * -1;
		}
		int idx = hash % hostPorts.size();
		
		logger.info("Receiver index for chunk forwarding: "+idx+", hash : "+hash+", hostPorts.size(): "+hostPorts.size());
		
		int i=0;
		
		while(hpi.hasNext()) {
			
			HostPort hp = hpi.next();
			
			// In eventing mode only the receiver at idx gets a task, so all chunks go through one
			// socket in order. In non-eventing mode every receiver gets a task, and they compete
			// for the shared eventCache.
			if(eventing && i != idx) {
				//eventing search is enabled hence only the receiver at the hashed index is used
				i++;
				continue;
			}
			
			logger.debug("++++++++++++++++++++++ will forward events to receiver: "+hp);
			
			ses.schedule(new Runnable() {
				
				@Override
				public void run() {
					Socket s = null;
					BufferedWriter bw = null;
					// A one-element array works as a mutable total that processChunks,
					// processEvents and sendChunk add their send time to, across calls.
					long[] times = new long[1];
					try {
						logger.debug("****** ################### about to open socket for: "+hp);
						s = new Socket(hp.getHost(), hp.getPort());
						logger.debug("*********** successfully connected to: "+hp);
						
						bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
						
						boolean ret = false;
						
						// Each pass either sends what is queued or sleeps 100 ms. A pass returns
						// true only after <EOF> has been written, which ends the task.
						do {
							if(eventing) ret = processChunks(bw, times);
							else ret = processEvents(bw, times, infoCsvContent, sparkLookupCode);
						}while(!ret);
						
						logger.debug("################## total time taken to actually dispatch events: "+times[0]);
						
						logger.debug("No more events in cache and forwarder is finsihed reading all events");
						
					}catch(Throwable t) {
						// Errors are only logged, so one failed receiver does not stop the others.
						// Its task then ends, which still lets awaitTermination in performExecute
						// complete.
						logger.error("Error while sending events to spark using hostPort: "+hp, t);
					}finally {
						try {
							if(bw != null) bw.close();
						}catch(Throwable t) {
							logger.error("Error while closing socket buffered reader", t);
						}
						try {
							if(s != null) s.close();
						}catch(Throwable t) {
							logger.error("Error while closing socket", t);
						}
					}
					
				}
			}, 0, TimeUnit.SECONDS);
			i++;
		}
		
	}
	
	/**
	 * A batch is every event that can be polled with no gap longer than 100 ms. The whole batch
	 * becomes one chunk, whose last-chunk flag is the value of finished when the chunk is built.
	 */
	private boolean processEvents(BufferedWriter bw, long times[], String infoCsvContent, String sparkLookupCode) throws IOException, InterruptedException {
		
		long totalTime = times[0];
		if(eventCache.isEmpty()) {
			if(finished) {
				
				logger.info("Event cache is empty and all events have been grabbed from splunkd, hence dispatch is compeleted");
				String dataResponse = "<EOF>\n";
				
				//send EOF so that forwarder quits reading events
				bw.write(dataResponse);
				bw.flush();
				
				return true;
			}
			
			try {
				Thread.sleep(100);
				return false;
			}catch(Throwable t) {
				logger.error("Error while sleeping");
			}
		}
		long start = System.currentTimeMillis();
		
		ArrayList<SplunkEvent> events = new ArrayList<SplunkEvent>();
		SplunkEvent event = null;
		while((event = eventCache.poll(100, TimeUnit.MILLISECONDS)) != null) {
			events.add(event);
		}
		
		SplunkEventChunk chunk = createChunk(events, infoCsvContent, sparkLookupCode, finished);
		sendChunk(bw, chunk, times);
		
		logger.info("++++++++++++++++++++++ sent "+events.size()+" events to spark from thread: "+Thread.currentThread().getId());
		
		long elapsed = System.currentTimeMillis() - start;
		
		totalTime += elapsed;
		times[0] = totalTime;
		
		return false;
		
	}
	
	/**
	 * Only the first event's metadata is written as the header line. After that comes one line per
	 * event, and the text is compressed and encoded, as info.csv is.
	 */
	private SplunkEventChunk createChunk(List<SplunkEvent> events, String infoCsvContent, String sparkLookupCode, boolean lastChunk) throws IOException {
		
		StringBuilder data = new StringBuilder();
		
		String host = hostName;
		long startTime = -1;
		long endTime = -1;
		int numEvents = events.size();
		
		Iterator<SplunkEvent> ei = events.iterator();
		boolean firstEvent = true;
		while(ei.hasNext()) {
			SplunkEvent event = ei.next();
			
			if(firstEvent) {
				String metadata = event.getMetadata();
				data.append(metadata+"\n");
				firstEvent = false;
			}
			event.getData(data);
			data.append("\n");
			
			long time = event.getTime();
			if(startTime >= time) startTime = time;
			if(endTime <= time) endTime = time;
		}
		
		String compressed = Utils.compressAndEncode(data.toString());
		
		SplunkEventChunk chunk = new SplunkEventChunk(host, startTime, endTime, compressed, numEvents, 
				Utils.compressAndEncode(infoCsvContent), sparkLookupCode, lastChunk);
		
		return chunk;
	}
	
	/**
	 * Takes every chunk queued at the moment, up to a 100 ms gap, and sends them in queue order on
	 * this task's socket.
	 */
	private boolean processChunks(BufferedWriter bw, long[] times) throws IOException, InterruptedException {
		
		long totalTime = times[0];
		
		if(chunkCache.isEmpty()) {
			if(finished) {
				
				logger.info("Chunk cache is empty and all chunks have been grabbed from splunkd, hence dispatch is compeleted");
				String dataResponse = "<EOF>\n";
				
				//send EOF so that forwarder quits reading events
				bw.write(dataResponse);
				bw.flush();
				
				return true;
			}
			
			try {
				Thread.sleep(100);
				return false;
			}catch(Throwable t) {
				logger.error("Error while sleeping");
			}
		}
		
		long start = System.currentTimeMillis();
			
		ArrayList<SplunkEventChunk> chunks = new ArrayList<SplunkEventChunk>();
		SplunkEventChunk chunk = null;
		while((chunk = chunkCache.poll(100, TimeUnit.MILLISECONDS)) != null) {
			chunks.add(chunk);
			logger.debug("+++++++++ added chunk to deliver to receivers: "+chunk);
		}
		
		Iterator<SplunkEventChunk> seci = chunks.iterator();
		while(seci.hasNext()) {
			chunk = seci.next();
			sendChunk(bw, chunk, times);
		}
		
		long elapsed = System.currentTimeMillis() - start;
		
		totalTime += elapsed;
		
		times[0] = totalTime;
		
		return false;
		
	}
	
	/**
	 * Writes four newline-terminated lines: a quoted CSV header with the host, start time, end
	 * time, event count and last flag, such as "h","100","200","5","false"; then the lookup code;
	 * then the compressed info.csv; then the compressed rows. The text is built first so that it
	 * goes to the socket in one write before the flush.
	 */
	private void sendChunk(BufferedWriter bw, SplunkEventChunk chunk, long[] times) throws IOException {
		
		long totalTime = times[0];
		
		long start = System.currentTimeMillis();
		
		String header = "\""+hostName+"\",\""+chunk.getStartTime()+"\",\""+chunk.getEndTime()+"\",\""+chunk.getNumEvents()+"\",\""+
							chunk.isLastChunk()+"\"";
		
		StringWriter sw = new StringWriter();
		sw.write(header+"\n");
		sw.write(chunk.getSparkLookupCode()+"\n");
		sw.write(chunk.getCompressedInfoCsv()+"\n");
		sw.write(chunk.getCompressedData()+"\n");
		
		bw.write(sw.toString());
		
		bw.flush();
		
		long elapsed = System.currentTimeMillis() - start;
		
		logger.info("++++++++++++++++++++++ sent "+chunk+" from thread: "+Thread.currentThread().getId()+"; time taken: "+elapsed+" millis");
		
		totalTime += elapsed;
		times[0] = totalTime;
		
	}
	
	/**
	 * The first CSV row is kept as field metadata. In eventing mode the header and every row are
	 * concatenated into one chunk, timed from the first and last rows. Otherwise each row is
	 * queued separately in eventCache.
	 */
	private void performExecute(BufferedWriter bw, BufferedReader dbr, boolean lastChunk, boolean eventing, 
			String infoCsvContent, String sparkLookupCode) throws IOException {
		
		long start = System.currentTimeMillis();
		logger.info("Reading events out of data string with eventing: "+eventing);
		CSVParser parser = new CSVParser(dbr, CSVFormat.DEFAULT);
		
		Iterator<CSVRecord> recs = parser.iterator();
		
		// The first row of every payload is the field header. An empty payload has none.
		CSVRecord metadata = recs.hasNext() ? recs.next() : null;
		logger.info("Read metadata record: "+metadata);
		
		SplunkEvent event;
		
		StringBuilder chunkData = new StringBuilder();
		if(eventing && metadata != null) Utils.appendCSVRecord(chunkData, metadata);
		
		int eventCount = 0;
		long startTime = -1;
		boolean first = true;
		
		long timeToParse = 0l;
		CSVRecord lastRec = null;
		while(recs.hasNext()) {
			
			long s1 = System.currentTimeMillis();
			timeToParse += (System.currentTimeMillis()-s1);
			
			CSVRecord rec = recs.next();
			
			if(eventing) {
				
				if(first) {
					event = new SplunkEvent(metadata, rec);
					String timeStr = event.get("_time");
					// _time is parsed as a double and truncated, so "1500000000.750" gives
					// 1500000000.
					long time = Double.valueOf(timeStr).longValue();
					startTime = time;
					logger.debug("Start time found: "+time);
				}
				
				Utils.appendCSVRecord(chunkData, rec);
				
			}else {
			
				event = new SplunkEvent(metadata, rec);
				
				// Retries every 100 ms until there is room. This blocks the input loop, so splunkd
				// is not read while eventCache is full.
				while(!eventCache.offer(event)) {
					try {
						logger.warn("Event cache full capacity hence waiting before retrying");
						Thread.sleep(100);
					}catch(Throwable t) {
						logger.error("Error while sleeping");
					}
				}
			
			}
			
			first = false;
			eventCount++;
			lastRec = rec;
		}
		
		SplunkEventChunk chunk = null;
		if(eventCount == 0) {
			logger.error("Did not receive any events from splunkd");
			// An empty final payload still yields a last chunk. It has zero events and a 0 to
			// Long.MAX_VALUE time range, so the eventing receiver is told that nothing more
			// follows.
			if(lastChunk && eventing) {
				//construct an empty last chunk so receivers know no more events follow
				String compressed = Utils.compressAndEncode("");
				chunk = new SplunkEventChunk(hostName, 0, Long.MAX_VALUE, compressed, 0, 
						Utils.compressAndEncode(infoCsvContent), sparkLookupCode, true);
				logger.debug("Event chunk received from splunkd: "+chunk);
			}
		}else if(eventCount > 0 && eventing) {
			
			// The end time comes from the last row alone. The rows are taken to be in time order,
			// as they are forwarded in eventing mode.
			SplunkEvent lastEvent = new SplunkEvent(metadata, lastRec);
			String timeStr = lastEvent.get("_time");
			long time = Double.valueOf(timeStr).longValue();
			long endTime = time;
			logger.debug("End time found: "+endTime);
			
			String compressed = Utils.compressAndEncode(chunkData.toString());
			chunk = new SplunkEventChunk(hostName, startTime, endTime, compressed, eventCount, 
					Utils.compressAndEncode(infoCsvContent), sparkLookupCode, lastChunk);
			logger.debug("Event chunk received from splunkd: "+chunk);
		}
	
		if(chunk != null) {
			while(!chunkCache.offer(chunk)) {
				try {
					Thread.sleep(100);
				}catch(Throwable t) {
					logger.error("Error while sleeping");
				}
			}
			logger.info("added event chunk to cache"+chunk);
		}
		
		if(eventCount > 0 && !eventing) logger.info("Number of events read from splunkd and added to event cache: "+eventCount);
		
		//Send response to splunkd
		String dataResponse = metadata == null ? "" : Utils.toCSVString(metadata);
		
		if(lastChunk) {
			
			// The flag is set before waiting, so that dispatcher tasks can finish after they empty
			// their cache and write <EOF>.
			finished = true;
			
			logger.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! all events are collected from splunkd, waiting for dispatchers to end; "
					+"time taken to read events from splunkd: "+fromSplunkd+" millis");
			
			//wait for cache to be dispatched
			while(!chunkCache.isEmpty()) {
				Utils.sleep(100);
			}
			
			logger.info("Chunk cache is empty so all chunks are currently being sent, hence will try shutting down executor service");
			
			//shutdown executor service and wait until it ends but keep checking
			ses.shutdown();
			
			logger.info("Waiting for executor service to shutdown");
			
			boolean terminationReceived = false;
			do {
				try {
					// Waits in 10-second steps, retrying after errors. The loop exits only when
					// every dispatcher task has ended.
					terminationReceived = ses.awaitTermination(10, TimeUnit.SECONDS);
					if(terminationReceived) logger.info("Executor service terminated hence breaking");
					else logger.debug("All chunks are still not sent over since executor service is still running");
				}catch(Throwable t) {
					logger.error("error occurred during await termination, will retry", t);
					terminationReceived = false;
				}
			}while(!terminationReceived);
			
			logger.info("executor service is now shutdown and all events dispatched");
			logger.info("Sending EOF to splunkd which will kill this process");
			
			dataResponse = "\n<EOF>";
			
		}
		
		// Here the action length is 0 and the given length is that of the body. On the last
		// payload the body is "\n<EOF>", sent only after all chunks have gone out.
		String responseHeader="chunked 1.0,0,"+dataResponse.length();
		bw.write(responseHeader+"\n");
		bw.write(dataResponse);
		bw.flush();
		
		parser.close();
		
		long elapsed = System.currentTimeMillis() - start;
		
		logger.info("Completed processing execute event chunk from splunkd "+elapsed+" millis; time to parse: "+timeToParse+" millis");
		fromSplunkd += elapsed;
		
	}

}
