package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.splunk.df.util.Utils;

import java.io.StringReader;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.Test;

/** An event chunk as the export command builds it from splunkd's CSV and the receivers read it back. */
public class SplunkEventChunkTest {

	@Test
	public void eventWithQuotesSurvivesTheChunk() throws Exception {
		StringBuilder chunkData = new StringBuilder();
		for (CSVRecord rec : CSVFormat.DEFAULT.parse(new StringReader("_time,_raw\n1700000000,\"user=\"\"bob\"\", ok\"\n")))
			Utils.appendCSVRecord(chunkData, rec);
		SplunkEventChunk chunk = new SplunkEventChunk("h1", 1700000000L, 1700000000L, Utils.compressAndEncode(chunkData.toString()), 1,
				Utils.compressAndEncode(""), "code", true);

		Iterator<SplunkEvent> events = chunk.getEvents();
		SplunkEvent event = events.next();
		assertEquals("user=\"bob\", ok", event.get("_raw"));
		assertEquals("1700000000", event.get("_time"));
		assertFalse(events.hasNext());
	}
}
