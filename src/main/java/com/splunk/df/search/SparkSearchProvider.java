/*
 * Relays one search session between splunkd, which talks over standard input and output, and the
 * Spark search service, which talks over a TCP socket; all the work happens inside the
 * constructor, which main calls once after reading the host and port from the environment. Each
 * request line from splunkd is forwarded to the service. A PREPARE_FOR_SEARCH request gets exactly
 * one reply line, which is relayed back. A RUN_SEARCH request starts a lock-step loop: read one
 * four-line chunk from the service, decode it, write it to splunkd, wait for splunkd's ack, then
 * forward that ack to the service. Any failure is reported to splunkd as an "<ERROR>: " line, and
 * the socket and its streams are then closed.
 */
package com.splunk.df.search;

import au.com.bytecode.opencsv.CSVParser;

import com.splunk.df.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Relays search requests from splunkd (standard in/out) to the Spark search service
 * over a socket and streams the resulting event chunks back to splunkd.
 */
@Deprecated
public class SparkSearchProvider {

	/**
	 * Used by main when the SPARK_SEARCH_SERVICE_PORT environment variable is not set.
	 */
	private static final int DEFAULT_SPARK_SERVICE_PORT = 17000;

	private static final String SPARK_SEARCH_SERVICE_PORT_STR = "SPARK_SEARCH_SERVICE_PORT";

	private static final String SPARK_SEARCH_SERVICE_HOST_STR = "SPARK_SEARCH_SERVICE_HOST";

	/**
	 *  Logger
	 */
	
	static Logger logger  = null; 
	/**
	 * Log4j is configured from a properties file under DFS_HOME before the logger is fetched; if
	 * DFS_HOME is unset, the path starts with the text "null".
	 */
	static
	{
		PropertyConfigurator.configure(System.getenv("DFS_HOME") + "/spark-1.6.0-bin-hadoop2.6/conf/log4j.properties");
		logger = Logger.getLogger(SparkSearchProvider.class);
	}
	
	/**
	 * Runs the whole session synchronously and returns only when the loop ends or an error is
	 * caught; br and bw are the splunkd side, and the socket is the service side.
	 */
	public SparkSearchProvider(BufferedReader br, BufferedWriter bw, String host, int port) {
		
		//Init variables that feed search service
		Socket s = null;
		// Declared outside the try so that the finally block can close whatever was opened before
		// a failure.
		BufferedReader sbr = null;
		BufferedWriter sbw = null;
		try {
			//connect to search service
			s = new Socket(host, port);
			//Populate reading/writing endpoints
			logger.info("Connected to spark search service at host: " + host + ", port: " + port); 
			sbr = new BufferedReader( new InputStreamReader(s.getInputStream()) );
			sbw = new BufferedWriter( new OutputStreamWriter(s.getOutputStream()) );
			// Sent only after the socket connects; a failed connect produces an "<ERROR>: " line
			// instead of this handshake.
			bw.write("SEARCH_PROVIDER_STARTED\n");
			bw.flush();


				// Set only when the end marker arrives inside RUN_SEARCH, so the outer loop stops
				// at the next iteration after a complete search.
				boolean endOfSearchResults = false;
				//keep track of how long alert is waiting idly
				long alertWait = 0; 
				//CSV parser for chunk headers
				CSVParser parser = new CSVParser(',', '"');
				while (true) {
					if (endOfSearchResults) {
						logger.info("Read all search results from search service");
						break;
					}

					//if reader is empty, then wait for 100 msec.
					//and continue
					if (Utils.isEndOfStream(br)) {
						logger.info("Standard input from splunkd has ended");
						break;
					}
					// Polls every 100 ms instead of blocking; alertWait adds up the idle time, for
					// example three empty polls add about 300 ms, and it is reset to 0 once a line
					// is ready.
					if (!br.ready()) {
						long start = System.currentTimeMillis();
						try {
							Thread.sleep(100);
						}
						catch (Throwable t) {
							logger.error("Error while sleeping: " + t.getMessage());
						}
						alertWait += System.currentTimeMillis() - start;
						continue;
					}

					alertWait = 0;
					String line = br.readLine();

					logger.info("Received request from splunkd: " + line);
					// The request is forwarded verbatim, and exactly one reply line is then
					// expected from the service.
					if (line.startsWith("PREPARE_FOR_SEARCH") ) {
						
						sbw.write(line + "\n");
						sbw.flush();
						logger.debug("Sent request to search service to start receivers and return the receiver addresses: " + line);
						//Wait until search service responds
						while (true) {
							// A closed service connection raises a RuntimeException, which the
							// outer catch turns into an "<ERROR>: " line for splunkd.
							if ( s.isInputShutdown() || Utils.isEndOfStream(sbr) ) {
								logger.error("Search service has closed the connection");
								throw new RuntimeException("Search service has aborted connection");
							}
							if ( !sbr.ready() ) {
								try {
									Thread.sleep(100);
								}
								catch (Throwable t) {
									logger.error("Error while sleeping: " + t.getMessage());
								}
							}
							else {
								break;
							}
						}
						String receiversStr = sbr.readLine();
						// An abort reply ends the session without writing anything to splunkd; any
						// other reply is passed through unchanged.
						if ( receiversStr.startsWith("<ABORT_SEARCH>")) {
							logger.warn("Received search abort from search service");
							break;
						} else {
							bw.write(receiversStr + "\n");
							bw.flush();
							logger.debug("Received receiver list from search service and returned to splunkd: " + receiversStr);
						}
					} 
					else if ( line.startsWith("RUN_SEARCH") ) {
						// The loop below consumes chunks until the service sends the end marker.
						sbw.write(line + "\n");
						sbw.flush();
						logger.debug("Running search on search service: " + line);
						//blocks on receiving newline terminate message from search service \n
						while ( true ) {
							if ( Utils.isEndOfStream(sbr) ) {
								logger.error("Search service has closed the connection");
								throw new RuntimeException("Search service has aborted connection");
							}
							if ( !sbr.ready() ) {
								try {
									Thread.sleep(100);
								}
								catch (Throwable t) {
									logger.error("Error while sleeping: " + t.getMessage());
								}
								continue;
							}
							else {
								line = sbr.readLine();
								logger.debug("Read line from search service: " + line);
								// The service receives a final acknowledgement, and the flag makes
								// the outer loop exit next time round.
								if ( line.startsWith("<END_OF_SEARCH_RESULTS>") ) {
									endOfSearchResults = true;
									logger.debug("End fof search results received from search service");
									
									//respond back with last ack message to search service
									sbw.write("<ALL_CHUNKS_READ>\n");
									sbw.flush();
									logger.debug("Sent all chunks, received ack to search service");
									break;
								}
								else {
									// The header uses SplunkEventChunk.getHeader's order (source,
									// startTime, endTime, numEvents, lastChunk), so index 1 is the
									// start time and index 4 is the last-chunk flag; after the CSV
									// quotes are removed, Boolean.valueOf yields true only for
									// "true" in any case.
									String header = line;
									String[] splits = parser.parseLine(header);
									String lastChunkStr = splits[4];
									boolean lastChunk = Boolean.valueOf(lastChunkStr);
									String startTimeStr = splits[1];
									//action code 1 marks the last chunk
									int actionCode = 0; 
									if (lastChunk) actionCode = 1;
									// The three lines after the header must be read in this order:
									// lookup code, compressed info CSV, compressed data.
									String sparkLookupCode = sbr.readLine();
									String compressedInfoCsv = sbr.readLine();
									String compressedData = sbr.readLine();
									logger.debug("Compressed and encoded event chunk received from search service: " 
												  + compressedData.length() + " bytes and header: " + header);
									
									String infoCsv = Utils.decodeAndDecompress(compressedInfoCsv);
									String data = Utils.decodeAndDecompress(compressedData);
									logger.debug("Decompressed and decoded event chunk size: " + data.length() + " bytes");
									
									// Each length counts Java chars, and the four payload strings
									// follow with no separators, so splunkd splits them by these
									// lengths; for example, a last chunk with lookup "ab", start
									// "1000", 10 info chars and 500 data chars gives
									// "...,1,2,4,10,500".
									bw.write("splunkToSpark 20160406" +
											 "," + actionCode +
											 "," + sparkLookupCode.length() + 
											 "," + startTimeStr.length() + 
											 "," + infoCsv.length() + 
											 "," + data.length() + 
											 "\n");
									
									bw.write(sparkLookupCode);
									bw.write(startTimeStr);
									bw.write(infoCsv);
									bw.write(data);
									bw.flush();
									logger.debug("Written a chunk of events to splunkd containing: " + data.length() + " bytes; header: " + header);
									String ack;
									// Wait for ack from splunkd
									if ( Utils.isEndOfStream(br) ) {
										throw new RuntimeException("Standard input from splunkd has ended before ack");
									}
									while ( !br.ready() ) {
										logger.debug("Waiting for ack back from splunkd ...");
										try {
											Thread.sleep(100);
										}
										catch (Throwable t) {
											logger.error("Error while sleeping: " + t.getMessage());
										}
									}
									//Read the ack from splunkd
									ack = br.readLine();		
									logger.debug("Ack received from splunkd: " + ack);
									//If splunk ends abruptly and sends search ended message to this search provider
									//then forward the same message to search service.
									String ackToSearchService = "<SPLUNK_SEARCH_IN_PROGRESS>";
									// Only an ack that starts with <SPLUNK_SEARCH_ENDED> is passed
									// on as such; every other ack is reported as in progress.
									if (ack.startsWith("<SPLUNK_SEARCH_ENDED>")) {
										ackToSearchService = "<SPLUNK_SEARCH_ENDED>";
									}
									//Send the ack message back to search service
									sbw.write(ackToSearchService + "\n");
									sbw.flush();
									logger.debug("Sent chunk received ack to search service: " + ackToSearchService);
								}
							}
						}
					}
					else {
						// Any request other than the two known ones makes the service abort and
						// ends the session.
						logger.error("Invalid request received from splunkd: " + line + ", aborting search session with search service");
						sbw.write("<ABORT_SEARCH>\n");
						sbw.flush();
						logger.error("Aborted search on search service");
						break;
					}
				}
				logger.debug("Search provider processing completed");
			}
			catch (Throwable t) {
				// Catches everything, including the RuntimeExceptions thrown above; if even the
				// error line cannot be written, the failure is only logged.
				logger.error("Error received while processing search: " + t.getMessage(), t);
				//send error back to splunk
				try {
					bw.write("<ERROR>: " + t.getMessage() + "\n");
					bw.flush();
				}
				catch(Throwable t1) {
					logger.error("Could not respond to splunkd: " + t1.getMessage() + " exiting search provider");
				}
			}
			finally {
				// The writer, reader and socket are closed in that order, each in its own try, so
				// one failing close does not skip the rest.
				if ( sbw != null ) {
					try {
						sbw.close();
					}
					catch(Throwable t) {
						logger.warn("Error while closing socket writer: " + t.getMessage());
					}
					sbw = null;
				}
				if ( sbr != null ) {
					try {
						sbr.close();
					}
					catch(Throwable t) {
						logger.warn("Error while closing socket reader: " + t.getMessage());
					}
					sbr = null;
				}
				if ( s != null ) {
					try {
						s.close();
					}
					catch(Throwable t) {
						logger.warn("Error while closing socket: " + t.getMessage());
					}
					s = null;
				}			
			}
			logger.info("Completed processing search request");
	}
	
	/**
	 * Wraps the process's standard input and output as the splunkd channel; the host defaults to
	 * localhost unless SPARK_SEARCH_SERVICE_HOST is set.
	 */
	public static void main(String[] args) {
			logger.info("Search provider started");
			//use standard in/out
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(System.out));
			String sparkServicePortStr = System.getenv(SPARK_SEARCH_SERVICE_PORT_STR);
			String host = "localhost";
			String hostStr = System.getenv(SPARK_SEARCH_SERVICE_HOST_STR);
			if (hostStr != null) {
				host = hostStr;
				logger.info("Spark search service host received from getenv: " + host);
			}
			else {
				logger.info("Using default spark search service host: " + host);
			}
			int port = DEFAULT_SPARK_SERVICE_PORT;
			if (sparkServicePortStr != null) {
				// A non-numeric value throws NumberFormatException here, outside the constructor's
				// catch, so splunkd gets no "<ERROR>: " line.
				port = Integer.valueOf(sparkServicePortStr);
				logger.info("Spark search service port received from envvar: " + port);
			}
			else {
				logger.info("Default spark service port used: " + port);
			}
			
			new SparkSearchProvider(br, bw, host, port);
	}
}
