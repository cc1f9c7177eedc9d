package com.splunk.df.search;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** Parts of the old search service run in-process: the event chunks it passes on and the relay to the service. */
public class OldSearchServiceTest {

	@Test
	public void anEventWithQuotesReadsBackFromItsChunk() throws Exception {
		SplunkEvent event = new SplunkEvent(new String[] { "_time", "_raw" },
				new String[] { "1460000001", "user said \"hi\", then left" });
		SplunkEventChunk chunk = new SplunkEventChunk("web1", Arrays.asList(event), "", "web1", true);
		List<SplunkEvent> read = new ArrayList<SplunkEvent>();
		for (Iterator<SplunkEvent> it = chunk.getEvents(); it.hasNext();)
			read.add(it.next());
		assertEquals(Arrays.asList(event), read);
	}
}
