/*
 * Collects shared string tokens, field names and numeric limits as interface constants, so any
 * class that implements the interface can use them unqualified. Eleven tokens are wrapped in angle
 * brackets, such as <EOF> and <EVENT_CHUNK_START>, while others are bare words like RUN_SEARCH.
 * The field names include _time and _query_finished.
 */
package com.splunk.df.search;

public interface SplunkSparkConstants {
	String ERROR_RESPONSE = "<ERROR>";
	String PREPARE_SEARCH = "PREPARE_FOR_SEARCH";
	String START_RECEIVERS = "<START_RECEIVERS>";
	String RUN_SEARCH = "RUN_SEARCH";
	String ABORT_SEARCH = "<ABORT_SEARCH>";
	String CHUNK_START = "<EVENT_CHUNK_START>";
	String CHUNK_END = "<EVENT_CHUNK_END>";
	String END_OF_SEARCH_RESULTS = "<END_OF_SEARCH_RESULTS>";
	String END_SEARCH = "<EOF>";
	String SPLUNK_SEARCH_ENDED = "<SPLUNK_SEARCH_ENDED>";
	String SPLUNK_SEARCH_IN_PROGRESS = "<SPLUNK_SEARCH_IN_PROGRESS>";
	String SEARCH_PROVIDER_STARTED = "SEARCH_PROVIDER_STARTED";

	// Search information fields
	String EVENTING = "eventing";
	String TIME_FIELD = "_time";
	int MAX_CHUNK_SIZE = 10000;
	
	long WAIT_WARNINGS = 1000;
	String UNKNOWN_VALUE = "UNKNOWN";
	
	String INFO_CSV_END = "<INFO_CSV_END>";
	String SPLUNK_TO_SPARK = "splunkToSpark";
	String SPARK_LOOKUP_CODE = "sparkLookupCode";
	
	String INFO_CSV_SET_START = "_setStart";
	String INFO_QUERY_FINISHED = "_query_finished";
	String ALL_CHUNKS_READ = "<ALL_CHUNKS_READ>";
	String SPARK_ESCAPE = "spark_escape";

}
