package com.splunk.df.search.processors;

import com.splunk.df.search.SearchProcessor;
import com.splunk.df.search.SplunkEvent;

import java.util.List;

/**
 * A search processor that transforms a batch of events into a new batch.
 */
public interface EventingSearchProcessor extends SearchProcessor {
	/**
	 * Implementations may change the events in place and return the same list, as EvalProcessor
	 * does. They may also return a new list, as FilterProcessor does.
	 */
	List<SplunkEvent> process(List<SplunkEvent> events);
}
