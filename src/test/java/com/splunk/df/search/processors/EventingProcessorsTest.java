/*
 * Checks two eventing processors built the way the search service builds them. processor() loads a
 * class of this package by simple name through its no-argument constructor and passes the query
 * text to setArgs. events() builds the input events, and values() reads one field back in output
 * order. The eval cases show whole results written without a trailing .0, and an empty value for
 * anything that cannot be computed.
 */
package com.splunk.df.search.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.splunk.df.search.SplunkEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The old search service's processors, as it loads them by name and hands them their query text. */
public class EventingProcessorsTest {

	private static List<SplunkEvent> events(String... xs) {
		List<SplunkEvent> events = new ArrayList<SplunkEvent>();
		for (String x : xs)
			events.add(x == null ? SplunkEvent.newEvent("host", "h") : new SplunkEvent(new String[] {"host", "x"}, new String[] {"h", x}));
		return events;
	}

	private static List<String> values(List<SplunkEvent> events, String field) {
		List<String> values = new ArrayList<String>();
		for (SplunkEvent e : events)
			values.add(e.get(field));
		return values;
	}

	private static EventingSearchProcessor processor(String name, String args) throws Exception {
		EventingSearchProcessor p = (EventingSearchProcessor) Class.forName("com.splunk.df.search.processors." + name)
				.getDeclaredConstructor().newInstance();
		p.setArgs(args);
		return p;
	}

	@Test
	public void dfevalComputesOrCopiesAndLeavesEmptyWhatItCannotCompute() throws Exception {
		assertEquals(Arrays.asList("10", "1.5", "", ""), values(processor("EvalProcessor", "y=x*2").process(events("5", "0.75", "abc", null)), "y"));
		assertEquals(Arrays.asList("4", "-1"), values(processor("EvalProcessor", "y=x-1").process(events("5", "0")), "y"));
		// Dividing by zero gives an empty value, not infinity or an exception.
		assertEquals(Arrays.asList("", "2.5"), values(processor("EvalProcessor", "y=5/x").process(events("0", "2")), "y"));
		assertEquals(Arrays.asList("abc", "7"), values(processor("EvalProcessor", "y=x").process(events("abc", "7")), "y"));
		// Arguments without '=' are refused inside processor(), so the exception comes while the
		// processor is built, before any event is seen.
		assertThrows(IllegalArgumentException.class, () -> processor("EvalProcessor", "x*2"));
	}

	@Test
	public void dfwhereComparesNumbersAsNumbersOtherwiseAsText() throws Exception {
		// 9 is dropped because > is strict, and the event without x is dropped too.
		assertEquals(Arrays.asList("10", "9.5"), values(processor("FilterProcessor", "x>9").process(events("10", "9", "9.5", null)), "x"));
		// These values are not numbers, so they are compared as text: web10 passes because '1'
		// sorts before '2'.
		assertEquals(Arrays.asList("web1", "web10"), values(processor("FilterProcessor", "x<web2").process(events("web1", "web2", "web10")), "x"));
		// 1, 1.0 and 01 are all numerically equal to 1.0, so only 2 is kept.
		assertEquals(Arrays.asList("2"), values(processor("FilterProcessor", "x!=1.0").process(events("1", "1.0", "01", "2")), "x"));
		assertThrows(IllegalArgumentException.class, () -> processor("FilterProcessor", "x"));
	}
}
