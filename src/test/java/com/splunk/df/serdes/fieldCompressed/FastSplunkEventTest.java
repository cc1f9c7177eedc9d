/*
 * Checks a field-compressed chunk, whose events are created through the chunk and share its field
 * names. Serializing and then deserializing a chunk must give back an equal one.
 */
package com.splunk.df.serdes.fieldCompressed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Events of a chunk in the field-compressed binary format. */
public class FastSplunkEventTest {

	@Test
	public void wholeSecondEventReadsBackUnchanged() throws Exception {
		FastSplunkEventChunk chunk = new FastSplunkEventChunk(new String[] {"host"});
		FastSplunkEvent event = chunk.createEvent();
		event.setTime(1460000001L);
		// Zero encoded subseconds must still read back as 0 after the round trip.
		event.setEncodedSubseconds(0);
		event.addField("web1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		chunk.serialize(out);

		FastSplunkEventChunk read = FastSplunkEventChunk.deserialize(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(0, read.getEvent(0).getEncodedSubseconds());
		assertEquals(chunk, read);
	}

	@Test
	public void fieldAddedByALaterEventIsNullInAnEarlierOne() {
		FastSplunkEventChunk chunk = new FastSplunkEventChunk(new String[] {"host"});
		FastSplunkEvent first = chunk.createEvent();
		first.addField("host", "web1");
		// The second event adds x to the chunk's field names; the first event, which never set x,
		// must report null for it.
		chunk.createEvent().addField("x", "5");

		assertNull(first.getField("x"));
	}
}
