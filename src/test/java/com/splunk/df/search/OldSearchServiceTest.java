/*
 * Exercises SplunkEventChunk and SparkSearchProvider directly, with no cluster. The first test
 * builds a chunk from SplunkEvent objects. The second builds one from CSV parsed by commons-csv,
 * appended with Utils.appendCSVRecord and packed by Utils.compressAndEncode. Both check that
 * quoted values come back from getEvents unchanged. The third test runs the provider on an empty
 * input against a loopback server socket.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.splunk.df.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.Test;

/**
 * Parts of the old search service run in-process: the event chunks it passes on (built from events, or by the export
 * command from splunkd's CSV) and the relay to the service.
 */
public class OldSearchServiceTest {

	@Test
	public void anEventWithQuotesReadsBackFromItsChunk() throws Exception {
		SplunkEvent event = new SplunkEvent(new String[] { "_time", "_raw" },
				new String[] { "1460000001", "user said \"hi\", then left" });
		// The event's _raw holds both a comma and double quotes, so reading it back tests how the
		// chunk quotes and unquotes values.
		SplunkEventChunk chunk = new SplunkEventChunk("web1", Arrays.asList(event), "", "web1", true);
		List<SplunkEvent> read = new ArrayList<SplunkEvent>();
		for (Iterator<SplunkEvent> it = chunk.getEvents(); it.hasNext();)
			read.add(it.next());
		assertEquals(Arrays.asList(event), read);
	}

	@Test
	public void anExportedEventWithQuotesReadsBackFromItsChunk() throws Exception {
		StringBuilder chunkData = new StringBuilder();
		// In CSV a doubled quote stands for one quote, so the _raw read back is user="bob", ok,
		// without the outer quotes.
		for (CSVRecord rec : CSVFormat.DEFAULT.parse(new StringReader("_time,_raw\n1700000000,\"user=\"\"bob\"\", ok\"\n")))
			Utils.appendCSVRecord(chunkData, rec);
		// The event count 1 matches the one data row, and the second compressed payload is empty.
		SplunkEventChunk chunk = new SplunkEventChunk("h1", 1700000000L, 1700000000L, Utils.compressAndEncode(chunkData.toString()), 1,
				Utils.compressAndEncode(""), "code", true);

		Iterator<SplunkEvent> events = chunk.getEvents();
		SplunkEvent event = events.next();
		assertEquals("user=\"bob\", ok", event.get("_raw"));
		assertEquals("1700000000", event.get("_time"));
		assertFalse(events.hasNext());
	}

	@Test
	public void theRelayEndsWhenSplunkdClosesItsInput() throws Exception {
		// Port 0 picks a free port, and a backlog of 1 is enough for the single connection
		// expected.
		try (ServerSocket service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// All the relay work happens inside the constructor, which must connect to the socket.
			// Its reader is empty from the start.
			Thread relay = new Thread(() -> new SparkSearchProvider(
					new BufferedReader(new InputStreamReader(new ByteArrayInputStream(new byte[0]))),
					new BufferedWriter(new StringWriter()), "127.0.0.1", service.getLocalPort()));
			// As a daemon thread, a relay that never ends cannot keep the JVM alive after the
			// test.
			relay.setDaemon(true);
			relay.start();
			try (Socket fromRelay = service.accept()) {
				relay.join(10000);
				assertFalse("the relay still waits for input that has ended", relay.isAlive());
				// A read of -1 means the provider closed its side without sending a single byte.
				assertEquals(-1, fromRelay.getInputStream().read());
			}
		}
	}
}
