package com.splunk.df.search;

import static org.junit.Assert.assertEquals;

import java.net.Socket;

import org.junit.Test;

public class DFSEventReceiverManagerTest {

	@Test
	public void theFirstHostPortIsRecorded() {
		DFSEventReceiverManager.DFSEventReceivers receivers = new DFSEventReceiverManager.DFSEventReceivers("r1");
		receivers.addHostPort("10.0.0.5", 9997);
		receivers.addHostPort("10.0.0.5", 9997);
		assertEquals("10.0.0.5:9997", receivers.data.get("host"));
	}

	/** A sender that closes before its header fails the reader instead of leaving it waiting for the query to finish. */
	@Test(timeout = 20000, expected = RuntimeException.class)
	public void aFailedSenderEndsTheReader() throws Exception {
		DFSEventReceiverManager manager = DFSEventReceiverManager.getInstance();
		int port = manager.addListener("r2", 1, 0);
		new Socket("127.0.0.1", port).close();
		manager.getNextSearchResult("r2");
	}
}
