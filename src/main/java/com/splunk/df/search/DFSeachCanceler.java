/*
 * Carries out a cancel request from splunkd. It takes the sid out of the request text and looks up
 * the coordinator's port for that sid as a batch execution. It then sends a regular shutdown line
 * to that port on the local host. Last, it writes an acknowledgement back to splunkd and closes
 * both request streams.
 */
package com.splunk.df.search;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

public class DFSeachCanceler extends DFCRunnable implements DFSSearchConstants{

	 /**
	  * Log lines from this class appear under the DFSearchDispatcher logger name.
	  */
	 static final Logger logger = Logger.getLogger(DFSearchDispatcher.class);
	 private final DFExecutionType executionType;
	 private final DFSResourceManager dfsResourceManager;
	 private StringBuilder input;
	 private BufferedWriter writeToSplunk =  null;
	 private BufferedReader br;
	 String sid;
	 
	 public DFSeachCanceler(StringBuilder input, BufferedReader br, BufferedWriter bw,
	    		DFSResourceManager resourceMgr) {
		 this.dfsResourceManager = resourceMgr;
		 this.br = br;
		 this.writeToSplunk = bw;
		 this.input = input;
		 // Lookups use only the batch execution type, so resources registered under another type
		 // are not found.
		 this.executionType = DFExecutionType.BATCH;
	}
	
	@Override
	protected void runInternal() throws Exception {
		// The ack is sent even when this step returned early or its shutdown failed; the streams
		// are closed only after the ack.
		completeCancellationOfSearch(input);
		ackDfcCancelToSplunkd();
		br.close();
		writeToSplunk.close();
	}
	

	private void completeCancellationOfSearch(StringBuilder input) {
		if (input == null || input.length() == 0) {
			logger.warn("Argument expected sid, but input was empty");
			return;
		}

		// The sid is the text between the first `":"` and the next quote; e.g. `{"sid":"abc123"}`
		// gives "abc123".
		int pos = input.toString().indexOf("\":\"");

		if (pos < 0) {
			logger.warn("Argument expected comma before sid, but input was none");
			return;
		}

		String sidStr = input.substring(pos + 3);

		
		pos = sidStr.indexOf("\"");
		this.sid = sidStr.substring(0, pos);
		
		DFSResourceManager.DFSResourceInfo info = dfsResourceManager.getResourceInfo(sid, executionType);
		
		if (info == null) {
			logger.warn("DFSResourceInfo not found for sid: " + sid);
			return;
		}
		
		int port = info.getDfcPort();
		
		try {
			logger.debug("Sending shutdown msg to port: " + port);
			
			// The coordinator is reached on the loopback address; the line sent is
			// "<shutdown>,<regular shutdown value>" ended by a newline.
			Socket socket = new Socket("127.0.0.1", port);
	        OutputStream os = socket.getOutputStream();
	        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
	        bw.write(DFSProtocolConstants.PROTO_DFS_SHUTDOWN.toString() + "," + ShutdownType.REGULAR.getValue() + "\n");
	        bw.flush();
	        bw.close();
	        
	        socket.close();
		} catch(IOException e) {
			// A failed connection or write is only logged, so runInternal still goes on to send
			// the ack.
			logger.warn(e.getMessage());
		}
	}
	
		
	
	private void ackDfcCancelToSplunkd() {
		
		try {
			/*
			 * Generate an ack that the processing of the sid has completed cancellation. The ack string builds as
			 * <ack>,<cancel>,<sid>
			 */
			String payload = String.format("%s,%s,%s\n", DFSProtocolConstants.PROTO_DFS_ACK.toString(),  DFSProtocolConstants.PROTO_DFS_CANCEL_SEARCH.toString(), sid);
			writeToSplunk.write(payload);
			writeToSplunk.flush();
			logger.info(String.format("Acknowledged to splunk about cancelling the coordinator: for sid: %s", sid));
		} catch (IOException io) {
			logger.error("IO exception while trying to send ack to DFC Cancel request" + io.getMessage());
			// The failure propagates out of runInternal before the reader and writer are closed.
			throw new RuntimeException(io);
		}
		
	}
	
	
	
}
