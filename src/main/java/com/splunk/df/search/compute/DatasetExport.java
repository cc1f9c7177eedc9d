/*
 * Writes every record from an iterator to a new file using SearchResultsWriter, consuming the
 * iterator. Any failure is wrapped in a RuntimeException that carries the cause.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.SearchResultsWriter;
import com.splunk.df.search.compute.SearchResult.FieldMeta;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class DatasetExport
{
	static final Logger logger = Logger.getLogger(DatasetExport.class);
	
	private Iterator<SearchResult> srs;
	
	public DatasetExport(Iterator<SearchResult> srs)
	{
		this.srs = srs;
	}
	
	/**
	 * Drops duplicate field metas through a HashSet; the returned order follows the set, not the
	 * input.
	 */
	private static FieldMeta[] getUniqueFields(FieldMeta[] fields)
	{
		HashSet<FieldMeta> unique = new HashSet<FieldMeta>();
		int len = fields.length;
		for(int i = 0; i < len; ++i)
		{
			unique.add(fields[i]);
		}
		
		FieldMeta[] uniqueflds = new FieldMeta[unique.size()];
		 
		return unique.toArray(uniqueflds);
	}
	
	public void exportToFile(String file)
	{
		try
		{
			File ofile = null;
			// Never overwrites an existing file: while the name exists, __nextgen is appended. If
			// out and out__nextgen both exist, the export goes to out__nextgen__nextgen.
			while(true)
			{
				ofile = new File(file);
				if(!ofile.exists())
					break;
				file = String.format("%s__nextgen", file);
				logger.warn(String.format("file already exists, hence will attempt exporting to file: %s", file));
			}
			
			logger.info(String.format("file to be used for export: %s", file));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			SearchResultsWriter searchResultsWriter = new SearchResultsWriter();
			SearchResult sr = null;
			
			while(srs.hasNext())
			{
				sr = srs.next();
				searchResultsWriter.addSearchResult(sr);
			}
			
			// All records are buffered in the writer first and then written in one batch at the
			// end.
			searchResultsWriter.flushBatch(bw);
		}
		catch(Throwable t)
		{
			throw new RuntimeException(String.format("error exporting to file: %s", t.getMessage()), t);
		}
	}
}
