/*
 * Iterates CSV text as search results: the first record is the header, and each later record
 * becomes one result. The constructor reads the header and turns each column name into a typed
 * field with its column index. hasNext then reads one record ahead and keeps it until next hands
 * it out.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;

import java.io.Reader;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

public class SearchResultsReader implements Iterator<SearchResult>{
	static Logger logger = null;
	
	static{
		logger = Logger.getLogger(SearchResultsReader.class);
	}
	
	private SearchResult nextsr;
	private Iterator<CSVRecord> recs;
	private CSVParser parser;
	private SearchResult.FieldMeta[] fields;
	

	/**
	 * A failure while reading the header is logged and rethrown unchecked. Input with no records
	 * leaves fields null, which hasNext treats as an empty chunk.
	 */
	public SearchResultsReader(Reader r) {
		try {
			parser = new CSVParser(r, CSVFormat.DEFAULT);
			recs = parser.iterator();
			if(recs.hasNext()) {
				CSVRecord header = recs.next();
				SearchResult.FieldMeta[] fields = getFields(header);
				this.fields = fields;
			} else {
				logger.debug(String.format("Could not find header in search results chunk, " +
						"it will be considered as empty chunk"));
			}
		} catch (Throwable t) {
			logger.error(String.format("Error creating search results iterator, error=%s", t.getMessage()), t);
			throw new RuntimeException(String.format("could not parse search results due to error: %s", t.getMessage()), t);
		}
	}
	

	private static SearchResult.FieldMeta[] getFields(CSVRecord rec) {
		int size = rec.size();
		SearchResult.FieldMeta[] fields = new SearchResult.FieldMeta[size];
		for (int i=0; i<size; i++) {
			String fieldName = rec.get(i);
			SearchResult.FieldMeta field = SearchResult.FieldMeta.newFieldMeta(fieldName);
			SearchResult.FieldType type = SearchResultFactory.getType(field);
			field.setType(type);
			// Sequence records the column position; the third header name gets 2.
			field.setSequence(i);
			fields[i] = field;
		}
		return fields;
	}
	
	@Override
	public boolean hasNext() {
		if(null == fields) {
			logger.debug(String.format("Header fields not set hence it is an empty search results csv chunk"));
			return false;
		}
		if(null != nextsr)
			return true;
		if(!recs.hasNext()){
			try {
				parser.close();
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
			return false;
		}
		CSVRecord rec = recs.next();
		SearchResult sr = SearchResultFactory.getInstance().createSearchResult(fields, rec);
		nextsr = sr;
		return true;
	}

	@Override
	public SearchResult next() {
		SearchResult tempsr = nextsr;
		nextsr = null;
		return tempsr;
	}

	@Override
	public void remove() {
		 logger.warn("Does not support remove() method.");
	}
}
