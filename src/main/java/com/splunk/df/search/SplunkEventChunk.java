/*
 * Holds one serializable chunk of events as metadata (source, time range, event count, last-chunk
 * flag) plus a compressed and encoded CSV payload, an encoded info CSV and a lookup code. Chunks
 * come from three constructors: explicit fields; a five-field CSV header as produced by getHeader
 * together with the three payload strings; or a list of SplunkEvents, which is written out as CSV
 * and compressed with Utils.compressAndEncode. getEvents reverses that step with
 * Utils.decodeAndDecompress and a CSV event iterator. getHeader and the header constructor must
 * keep the same field order, and SparkSearchProvider also reads fields 1 and 4 of this header.
 */
package com.splunk.df.search;

import au.com.bytecode.opencsv.CSVParser;

import com.splunk.df.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

@Deprecated
public class SplunkEventChunk implements Serializable{

	static Logger logger  = null; 
	static
	{
		PropertyConfigurator.configure(System.getenv("DFS_HOME") + "/spark-1.6.0-bin-hadoop2.6/conf/log4j.properties");
		logger = Logger.getLogger(SplunkEventChunk.class);
	}
		
	private static final long serialVersionUID = 1L;

	private long startTime;
	
	private long endTime;
	
	private String source;
	
	private int numEvents;
	
	private boolean lastChunk;
	
	//Compressed and encoded data
	private String compressedData = null;
	
	private String compressedInfoCsv = null;
	
	private String sparkLookupCode = null;
	
	public SplunkEventChunk(String source, long startTime, long endTime, String compressedData,
							int numEvents, String compressedInfoCsv, String sparkLookupCode,
							boolean lastChunk) {
		
		// Negative times are rejected, while zero is allowed.
		if (startTime < 0 || endTime < 0) {
			logger.error("Start time or end time not positive");
			throw new IllegalArgumentException("Start time and end time needs to be positive");
		}
		this.numEvents = numEvents;
		this.source = source;
		this.startTime = startTime;
		this.endTime = endTime;
		this.compressedData = compressedData;
		this.compressedInfoCsv = compressedInfoCsv;
		this.sparkLookupCode = sparkLookupCode;
		this.lastChunk = lastChunk;
	}
	
	/**
	 * Expects at least five CSV fields, for example "\"s\",\"10\",\"20\",\"3\",\"false\""; fewer
	 * fields throw ArrayIndexOutOfBoundsException, and non-numeric times or counts throw
	 * NumberFormatException.
	 */
	public SplunkEventChunk(String header, String compressedData,
							String compressedInfoCsv, 
							String sparkLookupCode) throws IOException {
		CSVParser parser = new CSVParser(',', '"');
		String[] splits = parser.parseLine(header);
		String source = splits[0];
		this.source = source;
		String startTimeStr = splits[1];
		this.startTime = Long.valueOf(startTimeStr);
		String endTimeStr = splits[2];
		this.endTime = Long.valueOf(endTimeStr);
		String numEventsStr = splits[3];
		String lastChunkStr = splits[4];
		this.numEvents = Integer.valueOf(numEventsStr);
		this.compressedData = compressedData;
		this.compressedInfoCsv = compressedInfoCsv;
		this.sparkLookupCode = sparkLookupCode;
		this.lastChunk = Boolean.valueOf(lastChunkStr);
	}
	
	/**
	 * startTime comes from the first event's _time and endTime from the last event's; an empty
	 * list keeps startTime 0, endTime Long.MAX_VALUE and an empty payload.
	 */
	public SplunkEventChunk(String source, List<SplunkEvent> events, 
							String compressedInfoCsv, 
							String sparkLookupCode,
							boolean lastChunk) {
		long start = System.currentTimeMillis();
		StringBuilder data = new StringBuilder();
		boolean first = true;
		long startTime = 0;
		long endTime = Long.MAX_VALUE;
		int numEvents = events.size();
		long start1 = System.currentTimeMillis();
		SplunkEvent lastEvent = null;
		for (int i = 0; i < numEvents; i++) {
			SplunkEvent event = events.get(i);
			if ( first ) {
				// The CSV header row is taken from the first event only, so a later row's columns
				// line up only when that event's keys iterate in the same order.
				String metadata = event.getMetadata();
				data.append(metadata + "\n");
				// getTime parses _time with Long.valueOf, so an event without a numeric _time
				// throws here before any compression.
				startTime = event.getTime();
				first = false;
			}
			event.getData(data);
			data.append("\n");
			lastEvent = event;
		}
		if ( lastEvent != null ) {
			endTime = lastEvent.getTime();
		}
		logger.debug("Profiling: chunk processing: time taken to create event payload: " + (System.currentTimeMillis() - start1) + " millis");
				
		try {
			long start2 = System.currentTimeMillis();
			String compressed = Utils.compressAndEncode(data.toString());
			logger.debug("Profiling: chunk processing: time taken to compress the event payload: " + (System.currentTimeMillis() - start2));
			data = null;

			this.source = source;
			this.startTime = startTime;
			this.endTime = endTime;
			this.compressedData = compressed;
			this.numEvents = numEvents;
			this.lastChunk = lastChunk;
			this.compressedInfoCsv = compressedInfoCsv;
			this.sparkLookupCode = sparkLookupCode;
			logger.debug("Created event chunk: " + this);
		}
		catch (Throwable t) {
			logger.error("Could not create event chunk: " + t.getMessage(), t);
			throw new RuntimeException("Error creating event chunk: " + t.getMessage(), t);
		}
		long elapsed = System.currentTimeMillis() - start;
		logger.debug("Time taken to create a chunk: " + elapsed + " millis");
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public String getSource() {
		return source;
	}
	
	public int getNumEvents() {
		return numEvents;
	}
	
	public String getCompressedData() {
		return compressedData;
	}
	
	public String getCompressedInfoCsv() {
		return compressedInfoCsv;
	}
	
	public String getSparkLookupCode() {
		return sparkLookupCode;
	}
	
	@Override
	public String toString() {
		return "event chunk=> source: " + source +
				", startTime: " + startTime + 
				", endTime: " + endTime + 
				", numEvents: " + numEvents + 
				", lastChunk: " + lastChunk + 
				", startTime: " + startTime;
	}
	
	public boolean isLastChunk() {
		return lastChunk;
	}
	
	/**
	 * Decompresses again on each call; on any error it logs the decoded text and returns an empty
	 * iterator, so a corrupt chunk looks the same as an empty one.
	 */
	public Iterator<SplunkEvent> getEvents() {
		String decompressed = null;
		try {
			long start = System.currentTimeMillis();
			decompressed = Utils.decodeAndDecompress(compressedData);
			logger.debug("Profiling chunk processing: time to decompress data: " + (System.currentTimeMillis() - start));
			BufferedReader br = new BufferedReader(new StringReader(decompressed));
			Iterator<SplunkEvent> ei = new CsvSplunkEventIterable(br).iterator();
			return ei;
		}
		catch (Throwable t) {
			logger.error("Error processing event chunk: " + t.getMessage(), t);
			logger.error(decompressed);
			return (new ArrayList<SplunkEvent>()).iterator();
		}
	}
	
	/**
	 * Every field is wrapped in double quotes so the header constructor's CSV parser removes them,
	 * for example "\"s\",\"10\",\"20\",\"3\",\"false\"".
	 */
	public String getHeader() {
		return "\"" + source + "\"," 
				+ "\"" + startTime + "\"," 
				+ "\"" + endTime + "\","
				+ "\"" + numEvents + "\"," 
				+ "\"" + lastChunk + "\"" ;
	}
}
