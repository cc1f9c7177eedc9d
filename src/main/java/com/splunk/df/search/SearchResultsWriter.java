/*
 * Buffers search results in memory and writes them out as one CSV batch with a shared header.
 * addSearchResult appends a result and passes the header set to Utils.updateHeaderFields.
 * flushBatch writes that set as the header, then one row per buffered result, and finally empties
 * both buffers for the next batch.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.ivy.util.StringUtils;
import org.apache.log4j.Logger;

public class SearchResultsWriter {
	
	static Logger logger = null;

	static{
		logger = Logger.getLogger(SearchResultsWriter.class);
	}
	
	private final ArrayList<SearchResult> chunkSrs;
	private final HashSet<SearchResult.FieldMeta> chunkSrKeys;
	
	/**
	 * chunkSize only presizes the list; more results than that can still be added.
	 */
	public SearchResultsWriter(int chunkSize) {
		this.chunkSrs = new ArrayList<SearchResult>(chunkSize);
		this.chunkSrKeys = new HashSet<SearchResult.FieldMeta>();
	}
	
	public SearchResultsWriter() {
		this(100000);
	}
	
	/**
	 * Add this search result as a new search result to the buffer to be written as a sub-batch
	 *   
	 * @param sr
	 */
	public void addSearchResult(SearchResult sr) {
		chunkSrs.add(sr);
		Utils.updateHeaderFields(chunkSrKeys, sr);
	}
	
	public int numSearchResults() {
		return chunkSrs.size();
	}
	
	public void flushBatch(Appendable w) {
		// Column order is the HashSet's iteration order, fixed once here and used for both header
		// and rows. A result lacking a field gets null in that column.
		SearchResult.FieldMeta[] fields = chunkSrKeys.toArray(new SearchResult.FieldMeta[chunkSrKeys.size()]);
		try {
			CSVPrinter csvp = CSVFormat.DEFAULT.withHeader(convert(fields)).print(w);
			for(SearchResult sr: chunkSrs) {
				Object[] vals = getFieldValues(fields, sr);
				Object[] targetVal = new Object[vals.length];
				for (int i = 0; i< vals.length; i++){
					// An array value becomes one cell with its elements joined by newlines, so the
					// array a, b yields a two-line cell, which the CSV printer quotes.
					if(vals[i] instanceof Object[]) // resolves to multiple values
						targetVal[i] = StringUtils.join((Object[])vals[i], "\n");
					else
						targetVal[i] = vals[i];
				}
				csvp.printRecord(targetVal);
			}
			csvp.flush();
			// Buffers are cleared only after a successful write. If printing fails, the exception
			// is wrapped and rethrown, and the results stay buffered.
			chunkSrs.clear();
			chunkSrKeys.clear();
		} catch (Throwable t) {
			logger.error(String.format("Error writing search results: %s", t.getMessage()), t);
			throw new RuntimeException(String.format("error serializing search results: %s", t.getMessage()), t);
		}
	}
	
	
	/**
	 * A null entry stays null in the returned names instead of causing a failure.
	 */
	public static String[] convert(SearchResult.FieldMeta[] fields) {
		String[] strFields = new String[fields.length];
		for (int i=0; i< strFields.length; i++) {
			if (fields[i] != null)
				strFields[i] = fields[i].fieldName();
		}
		return strFields;
	}
	
	private static Object[] getFieldValues(SearchResult.FieldMeta[] fields, SearchResult sr) {
		HashMap<SearchResult.FieldMeta, Object> data = sr.getDataMap();
		int len = fields.length;
		Object [] values = new Object[len];
		for (int i=0; i<len; i++) {
			SearchResult.FieldMeta field = fields[i];
			Object val = data.get(field);
			values[i] = val;
		}

		return values;
	}
}
