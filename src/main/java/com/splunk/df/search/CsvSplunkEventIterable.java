/*
 * Reads SplunkEvent objects from CSV: the first row is kept as metadata and paired with each later
 * row to build an event, and the parser is closed once no rows remain. main checks the recorded
 * chunk files under DFS_HOME/recording by counting the events in each and comparing the count with
 * the one in the file name.
 */
package com.splunk.df.search;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

public class CsvSplunkEventIterable implements Iterable<SplunkEvent>{

	static final Logger logger = Logger.getLogger(CsvSplunkEventIterable.class);
	
	public long totalTime = 0;
	public long timeToParse = 0;
	public long timeToCreate = 0;
	
	private CSVRecord metadata = null;
	private CSVParser parser = null;
	private Iterator<CSVRecord> recs = null;
	
	public CsvSplunkEventIterable(BufferedReader br) throws IOException{
		parser = new CSVParser(br,CSVFormat.DEFAULT);
		// Every iterator from iterator() shares this one record iterator, so a second iterator
		// resumes where the first stopped instead of starting over.
		recs = parser.iterator();
		
		//parse metadata
		if ( recs.hasNext() ){
			// Empty input leaves metadata null, and the events then get a null header row.
			metadata = recs.next();
		}
	}
	
	
	public static void main (String[] args)
	{
		String recordingFolder = System.getenv("DFS_HOME") +  "/recording/";
		File recordings = new File(recordingFolder);
		File [] chunks = recordings.listFiles();
		for (int i = 0 ; i < chunks.length; i++)
		{
			File chunk = chunks[i];
			String name = chunk.getName();
			StringTokenizer st = new StringTokenizer(name, "-");
			st.nextToken();
			st.nextToken();
			// The third dash-separated token of the file name is the expected event count, e.g.
			// "x-y-120-z" gives 120.
			int numEvents = Integer.parseInt(st.nextToken());
			try{
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(chunk.getAbsolutePath())));
				CsvSplunkEventIterable iterable = new CsvSplunkEventIterable(br);
				Iterator<SplunkEvent> iter = iterable.iterator();
				int counter = 0;
				while ( iter.hasNext() )
				{
					iter.next();
					counter = counter+1;
				}
				
				logger.info("parsed chunk file: " + chunk.getName() + " with: " + counter  + " events; time to parse: " + iterable.timeToParse + " millis; time to create: " + iterable.timeToCreate + " millis; total time: " + iterable.totalTime + " millis");
				
				if ( counter != numEvents )
				{
					logger.info("events read from the chunk does not match with the chunk header info: header num events: " + numEvents + ", parsed num events: " + counter);
					continue;
				}
			}
			catch( Throwable t)
			{
				logger.debug("error parsing chunk: " + t.getMessage());
				t.printStackTrace();
				// The first failing file stops the whole check; files after it are not read.
				break;
			}
		}
	}
	
	@Override
	public Iterator<SplunkEvent> iterator() {
	
		return new Iterator<SplunkEvent>() {

			@Override
			public boolean hasNext() 
			{
				boolean hasNext = recs.hasNext();
				if ( !hasNext ){
					// Closing here happens every time hasNext returns false, so repeated calls
					// after the end close the parser again.
					try{parser.close();} catch (Throwable t){logger.error("error while closing parser: "+t.getMessage(), t);}
				}
				return hasNext;
			}

			@Override
			public SplunkEvent next() 
			{
				CSVRecord rec = recs.next();
				SplunkEvent event = new SplunkEvent(metadata, rec);
				return event;
			}

			@Override
			public void remove() {
				//do nothing
			}
			
		};
	}
}
