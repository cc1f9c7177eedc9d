/*
 * Checks that the error frame sent when a search fails declares its own length in bytes, not
 * characters.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The error frame sent to the search head, read back as the search head reads it. */
public class SearchResultInfoUtilsTest {

	@Test
	public void errorFrameLengthCountsTheBytesOfNonAsciiText() {
		SearchResult.SRHashMap<SearchResult.FieldMeta, Object> sri = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>();
		sri.put(SearchResult.FieldMeta.newFieldMeta("_sid"), "s1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new SearchResultInfoUtils(out, SearchResultFactory.getInstance().createSearchResult(sri, new SearchResult.FieldMeta[0], new Object[0]))
				.sendEndofSearchErrorSRI(Thread.currentThread(), new Exception("Feld größe fehlt"));

		byte[] sent = out.toByteArray();
		// The first four bytes, read little-endian, give the frame size. The assertion below holds
		// only if that size counts encoded bytes: ö and ß each take two bytes in UTF-8, so a
		// character count of the message would come out two short.
		int size = ByteBuffer.wrap(sent, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		assertEquals(sent.length - 4, size);
		// The rest is decoded as UTF-8 over exactly the declared size, so a wrong size would cut
		// or overrun the text checked next.
		String frame = new String(sent, 4, size, StandardCharsets.UTF_8);
		assertTrue(frame, frame.startsWith("splunk 345622,"));
		assertTrue(frame, frame.contains("Feld größe fehlt"));
	}
}
