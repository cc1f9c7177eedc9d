/*
 * Round-trips events through WireFormatRecord and WireFormatParser in memory. Each test writes a
 * header record and then a value record from the same event. It flushes the buffered stream so
 * every byte reaches the array, then reads the bytes back through the parser's iterator, which
 * must yield an event equal to the one written. The first test adds a record of the wrong width;
 * the second delivers the bytes in two-byte pieces.
 */
package com.splunk.df.serdes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.splunk.df.search.SplunkEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

/** Wire-format files as WireFormatRecord writes them: a header record, then value records of the same width. */
public class WireFormatParserTest {

	@Test
	public void readsEventsUnderTheHeaderAndRefusesARecordOfAnotherWidth() throws Exception {
		SplunkEvent event = SplunkEvent.newEvent("host", "web1");
		event.put("x", "5");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferedOutputStream out = new BufferedOutputStream(bytes);
		new WireFormatRecord(event, true).writeBytes(out);
		new WireFormatRecord(event, false).writeBytes(out);
		// One value where the header names two fields, host and x, so the width no longer matches.
		new WireFormatRecord(Arrays.asList("web2")).writeBytes(out);
		out.flush();

		Iterator<SplunkEvent> events = new WireFormatParser(new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray()))).iterator();
		assertTrue(events.hasNext());
		assertEquals(event, events.next());
		// The failure surfaces from hasNext, because that is where the parser reads ahead to the
		// next record and checks its width.
		assertThrows(RuntimeException.class, events::hasNext);
	}

	@Test
	public void readsEventsFromAStreamThatDeliversTwoBytesPerRead() throws Exception {
		SplunkEvent event = SplunkEvent.newEvent("host", "web1");
		event.put("x", "5");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferedOutputStream out = new BufferedOutputStream(bytes);
		new WireFormatRecord(event, true).writeBytes(out);
		new WireFormatRecord(event, false).writeBytes(out);
		out.flush();

		// like a socket, each read returns what has arrived so far: here two bytes at a time
		InputStream network = new ByteArrayInputStream(bytes.toByteArray()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 2));
			}

			@Override
			public synchronized int available() {
				// With available() at 0, BufferedInputStream returns after a single underlying
				// read. The parser therefore receives the two-byte pieces itself and must keep
				// reading until each record is complete.
				return 0;
			}
		};
		Iterator<SplunkEvent> events = new WireFormatParser(new BufferedInputStream(network)).iterator();
		assertTrue(events.hasNext());
		assertEquals(event, events.next());
		// Once all bytes are consumed, the iterator ends cleanly rather than treating the end of
		// the stream as an error.
		assertFalse(events.hasNext());
	}
}
