/*
 * Builds status and error messages and writes them to an output stream leading to the search
 * process, using a single result object that carries the status fields. Error and warning fields
 * are put into that object's data map. getPayload renders the map as CSV with its keys as header,
 * and sendEndofSearchErrorSRI sends it behind a four-byte length prefix. sendAckError instead
 * writes one comma-separated line with the failure code and the exception message.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.SearchResult;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class SearchResultInfoUtils implements DFSSearchConstants{

	static Logger logger = Logger.getLogger(com.splunk.df.search.SearchResultInfoUtils.class);
	private SearchResult searchResultInfo = null;
	private final SearchResult errorSRI;
	private OutputStream splunkOutputStream = null;
	private SearchResult.FieldMeta[] sriKeys = null;
	
	public SearchResultInfoUtils(OutputStream writetoSplunkSearchProces, SearchResult sr)	{
		splunkOutputStream = writetoSplunkSearchProces;
		searchResultInfo = sr;
		// errorSRI refers to the same object as searchResultInfo, so error fields written later
		// are also seen through getSRI.
		errorSRI = searchResultInfo;
	}
	
	public SearchResult getSRI(){
		return searchResultInfo;
	}
	
	public void sendEndofSearchErrorSRI(Thread t, Throwable e) {
		logger.error("Sending error response to splunk search process on thread="+t.getName() +" exception="+ExceptionUtils.getFullStackTrace(e));

		// Marks the query finished and replaces msgType, msg and msgInfo in the shared map, so any
		// warning stored earlier by addWarning is lost.
		errorSRI.getDataMap().put(REMOTE_SEARCH_QUERY_FINISHED, 1);
		errorSRI.getDataMap().put(SearchResult.FieldMeta.newFieldMeta("msgType"), "ERROR");
		errorSRI.getDataMap().put(SearchResult.FieldMeta.newFieldMeta("msg"), e.toString());
		errorSRI.getDataMap().put(SearchResult.FieldMeta.newFieldMeta("msgInfo"), "{}");

		// A failure anywhere in this block is only logged, so callers get no signal that the error
		// was not delivered.
		try {
			ChunkToDispatch chunkToDispatch = getPayload(errorSRI);
			String payload = String.format("%s\n%s", chunkToDispatch.getHeader(), chunkToDispatch.getSri());
			logger.debug("PAYLOAD="+payload);
			// The length counts the UTF-8 bytes that are written after the prefix.
			byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
			int sizeOfPayload = payloadBytes.length;
			// ByteBuffer writes the int big-endian, and the reversal flips the byte order; a
			// 300-byte payload (0x0000012C) goes out as 2C 01 00 00.
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.putInt(sizeOfPayload);
			byte[] sizebuff = bb.array();
			// size prefix is sent little-endian
			ArrayUtils.reverse(sizebuff);
			splunkOutputStream.write(sizebuff);
			splunkOutputStream.write(payloadBytes);
			splunkOutputStream.flush();
		} catch (IOException ioe) {
			logger.error("IO Exception in sending error containing SRI to Splunk Search Process");
		}
	}
	
	public void sendAckError(Thread t, Throwable e) {
		sendAckError(t, splunkOutputStream, e);
	}

	/**
	 * Writes one line of the form code,message using PROTO_DFS_FAILED's string form. The writer is
	 * flushed but never closed, so the stream stays open. A null exception message appears as the
	 * text null.
	 */
	public static void sendAckError(Thread t, OutputStream o, Throwable e) {
		
		logger.error("Sending error response to splunk search process exception="+ExceptionUtils.getFullStackTrace(e));
		String payload = String.format("%s,%s\n", DFSProtocolConstants.PROTO_DFS_FAILED.toString(), e.getMessage());
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(o));

		try {
			bw.write(payload);
			bw.flush();
		} catch (IOException ioerror) {
			logger.error("IO Exception in sending error containing Ack to Splunk Search Process :"+ioerror.getMessage());
		}
		
	}

	private static String[] convert(SearchResult.FieldMeta[] fields) {
		String[] strFields = new String[fields.length];
			for (int i=0; i< strFields.length; i++) {
				strFields[i] = fields[i].fieldName();
			}
		return strFields;
	}

	/**
	 * Header and values both come from the same unmodified HashMap, whose keySet and values
	 * iterate in matching order, so each value lands under its own column.
	 */
	public ChunkToDispatch getPayload(SearchResult sri) throws IOException {
    	SearchResult.FieldMeta[] sriKeys = getSriKeys(sri);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedWriter chunkWriter = new BufferedWriter(new OutputStreamWriter(baos));
		CSVPrinter csvPrinter = CSVFormat.DEFAULT
				.withHeader(convert(sriKeys))
				.print(chunkWriter);

		Object[] sriValues = new Object[sriKeys.length];
		System.arraycopy(sri.getDataMap().values().toArray(), 0, sriValues, 0, sriKeys.length);
		csvPrinter.printRecord(sriValues);
		csvPrinter.printRecord(sriValues);
		csvPrinter.flush();
		String sriPayload = new String(baos.toByteArray());

		return new ChunkToDispatch(sriPayload, new String());
	}
	
	/**
	 * Besides returning the keys, this stores them in the sriKeys field, replacing whatever an
	 * earlier call left there.
	 */
	public SearchResult.FieldMeta[] getSriKeys(SearchResult sri) {
		HashMap<SearchResult.FieldMeta, Object> sriData = sri.getDataMap();
		Object[] sriKeysObj =  sriData.keySet().toArray();
		sriKeys = new SearchResult.FieldMeta[sriKeysObj.length];
		System.arraycopy(sriKeysObj, 0, sriKeys, 0, sriKeys.length);
		logger.debug("SRI Header " + Arrays.toString(sriKeys));
		return sriKeys;
	}
	
	/**
	 * Overwrites the three message fields on the shared result, so a second warning replaces the
	 * first and a later error replaces the warning.
	 */
	public void addWarning(String message) {
		searchResultInfo.getDataMap().put(SearchResult.FieldMeta.newFieldMeta("msgType"), "WARN");
		searchResultInfo.getDataMap().put(SearchResult.FieldMeta.newFieldMeta("msg"), message);
		searchResultInfo.getDataMap().put(SearchResult.FieldMeta.newFieldMeta("msgInfo"), "{}");
	}

}
