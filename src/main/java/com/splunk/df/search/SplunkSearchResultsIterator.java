/*
 * Parses one chunk of search results from a character stream: a single CSV line with sid and
 * progress fields, followed by a CSV table whose first row names the columns. iterator reads and
 * checks that line and stores the sid and finished flag in a SearchResult. It then hands the rest
 * of the reader to ChunkIterator, which turns each remaining row into a SearchResult typed by the
 * column header.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

public class SplunkSearchResultsIterator {

	static final Logger logger = Logger.getLogger(SplunkSearchResultsIterator.class);
	
	/**
	 * Streams rows lazily from the reader it is given, holding at most one parsed row at a time.
	 */
	private static class ChunkIterator implements Iterator<SearchResult> {

		private SearchResult nextResult = null;
		private CSVParser parser = null;
		private SearchResult.FieldMeta[] header = null;
		private Iterator<CSVRecord> recs;
		private Reader r;
		
		/**
		 * The first CSV row is consumed as the header. Each name becomes a FieldMeta with a type
		 * from SearchResultFactory.getType and its column index as sequence, so later rows are
		 * matched to columns by position.
		 */
		ChunkIterator(Reader r ) throws IOException {
			this.r = r;
			this.parser = new CSVParser(r, CSVFormat.DEFAULT);
			this.recs = parser.iterator();
			// Get the header and keep it
			CSVRecord headerRec = recs.next();
			int size = headerRec.size();
			SearchResult.FieldMeta[] localHeader = new SearchResult.FieldMeta[size];
			for(int i = 0 ; i < size ; i ++) {
				String fieldName = headerRec.get(i);
				SearchResult.FieldMeta field = SearchResult.FieldMeta.newFieldMeta(fieldName);
				SearchResult.FieldType type = SearchResultFactory.getType(field);
				field.setType(type);
				field.setSequence(i);
				localHeader[i] = field;
			}
			this.header  = localHeader;
		}
		
		@Override
		public boolean hasNext() {
			// One row is parsed ahead into nextResult, so repeated hasNext calls do not skip rows.
			if(nextResult != null) {
				return true;
			}
			try {
				// At the end of the rows both the parser and the reader are closed, and that
				// reader is the BufferedReader passed to iterator, so the caller cannot read
				// further from it.
				if(! recs.hasNext()) {
					if(parser != null) {
						try {
							r.close();
							parser.close();
						} catch (Throwable t) {
						}
					}
					return false;
				}
				// else get the next rec and see if there is another
				CSVRecord rec = recs.next();
				nextResult = SearchResultFactory.getInstance().createSearchResult(header, rec);
				return true; 
			} catch (Throwable t) {
				// A parse failure is logged, the reader and parser are closed, and the error is
				// rethrown wrapped.
				logger.error(String.format("Could not parse the input chunk, reason: %s", t.getMessage()), t);
				
				try {
					r.close();
					parser.close();
				} catch (Throwable t1) {
				}
				
				throw new RuntimeException(t);
			}
		}

		@Override
		public SearchResult next() {
			// The buffered row is handed over and the slot cleared, so next returns null when
			// hasNext was not called first.
			SearchResult ret = nextResult;
			nextResult = null;
			return ret;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/******
	 * Build a search result iterator
	 */
	public static Pair<SearchResult,Iterator<SearchResult>> iterator(BufferedReader br) {
		
		try {
			String chunkHeader = null;
			
			chunkHeader = br.readLine();
			// End of stream, a blank line, a line with no record, a wrong field count or a
			// negative size each return null. A non-numeric field or a finished flag other than 0
			// or 1 throws, wrapped by the outer catch.
			if( chunkHeader == null) {
				return null;
			}
			chunkHeader = chunkHeader.trim();
			if(chunkHeader.isEmpty()) {
				return null;
			}
			
			
			CSVParser parser = new CSVParser(new StringReader(chunkHeader), CSVFormat.DEFAULT);
			Iterator<CSVRecord> recs = parser.iterator();
			if(! recs.hasNext()) {
				parser.close();
				return null;
			}
			CSVRecord header = recs.next();
			// Exactly four fields are required: an unused private sid, the current sid, a 0 or 1
			// finished flag and a chunk size. For p1,s1,1,25 the result map gets sid s1 and
			// finished 1.
			if(header.size() != 4) {
				logger.error(String.format("Header received is corrupt: %s", chunkHeader));
				parser.close();
				return null;
			}
			@SuppressWarnings("unused")
			String privateSid = header.get(0);
			String currentSid = header.get(1);
			Integer query_finished = Integer.parseInt(header.get(2));
			if( query_finished != 0 && query_finished != 1 ) {
				parser.close();
				throw new RuntimeException(String.format("invalid query finished value in the payload header: %d", query_finished)); 
			}
			
			SearchResult sri = SearchResultFactory.getInstance().emptyResult();
			sri.getDataMap().put(DFSSearchConstants.SRI_SID_KEY, currentSid);
			sri.getDataMap().put(DFSSearchConstants.REMOTE_SEARCH_QUERY_FINISHED, query_finished);			
			int chunkSize = Integer.parseInt(header.get(3));
			if(chunkSize < 0) {
				parser.close();
				logger.warn(String.format("Invalid chunk size: %d", chunkSize));
				return null;
			}
			Iterator<SearchResult> chunkIter = null;
			// Only the sign of the size matters: a positive size gives a ChunkIterator that reads
			// rows until the parser ends, and zero gives an empty iterator.
			if(chunkSize > 0) {
				ChunkIterator ci = new ChunkIterator(br);
				chunkIter = ci;
			} else {
				// Search had no results
				ArrayList<SearchResult> l  = new ArrayList<SearchResult>();
				chunkIter = l.iterator();
			}
			// Closing this parser releases only the StringReader over the header line; br stays
			// open for the chunk iterator.
			parser.close();
			// Now, read the chunk records one by one
			
			return new Pair<SearchResult,Iterator<SearchResult>>(sri, chunkIter);
			
		} catch (Throwable t) {
			throw new RuntimeException("Error processing splunk search results", t);
		}
	}
}
