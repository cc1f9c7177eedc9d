/*
 * Command-line tool that compares two search-result dump files and logs how they differ. Each file
 * is read in full through SearchResultsReader into a HashSet, so matching relies on SearchResult's
 * equals and hashCode, and duplicates collapse. It then logs raw and distinct record counts. In
 * both directions it logs records present on one side but absent from the other, and it ends with
 * a summary and a differences flag. Failures are logged and rethrown as a RuntimeException.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.SearchResultsReader;
import com.splunk.df.search.compute.SearchResult.FieldMeta;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DatasetDumpComparator
{
	static Logger logger;
	
	
	static
	{
		{
			// Log4j is configured from SPARK_HOME/conf/log4j.properties before the logger is
			// created; if SPARK_HOME is unset, string concatenation makes the path begin with
			// null.
			PropertyConfigurator.configure(System.getenv("SPARK_HOME") + "/conf/log4j.properties");
			logger = Logger.getLogger(DatasetDumpComparator.class);
		}
	}
	
	private String lhs;
	
	private String rhs;
	
	public DatasetDumpComparator(String lhs, String rhs)
	{
		this.lhs = lhs;
		this.rhs = rhs;
	}
	
	public void printDifferences()
	{
		try
		{
			logger.info(String.format(">>>> comparing dump files: %s and %s", lhs, rhs));
			
			Iterator<SearchResult> lhsSrs = new SearchResultsReader(new InputStreamReader(new FileInputStream(lhs)));
			Iterator<SearchResult> rhsSrs = new SearchResultsReader(new InputStreamReader(new FileInputStream(rhs)));
			
			HashSet<SearchResult> lhsMap = new HashSet<SearchResult>();
			SearchResult sr = null;
			
			int lhsCount = 0;
			logger.info(String.format("creating lhs map from records ..."));
			while(lhsSrs.hasNext())
			{
				lhsMap.add(lhsSrs.next());
				++lhsCount;
			}
			
			logger.info(String.format("created lhs map from records: %d, map contains: %d records", lhsCount, lhsMap.size()));
			
			logger.info(String.format("creating rhs map from records ..."));
			HashSet<SearchResult> rhsMap = new HashSet<SearchResult>();
			int rhsCount = 0;
			while(rhsSrs.hasNext())
			{
				rhsMap.add(rhsSrs.next());
				++rhsCount;
			}
			
			logger.info(String.format("created rhs map from records: %d, map contains: %d records", rhsCount, rhsMap.size()));
			
			// Raw counts include duplicates and distinct counts do not. For example, lhs A, A, B
			// against rhs A, B gives raw counts 3 vs 2 and distinct counts 2 vs 2, so only the raw
			// check flags a difference.
			boolean different = false;
			if(lhsCount != rhsCount)
			{
				logger.info(String.format("record count varies: lhs count: %d, rhs count: %d", lhsCount, rhsCount));
				different = true;
			}
			else
			{
				logger.info(String.format("record counts are same: %d", lhsCount));
			}
			
			if(lhsMap.size() != rhsMap.size())
			{
				logger.info(String.format("unique record counts vary: lhs map: %d, rhs map: %d", lhsMap.size(), rhsMap.size()));
				different = true;
			}
			else
			{
				logger.info(String.format("unique record counts are same: %d", lhsMap.size()));
			}
			
			logger.info(String.format("reading lhs map records and comparing with rhs map records ..."));
			lhsSrs = lhsMap.iterator();
			
			int diffCount = 0;
			// Only records reached while diffCount is below 10 are logged, so at most nine are
			// printed per direction, while diffCount still counts every mismatch.
			int diffCutoff = 10;
			
			// Fixed fields fed to the local hashCode helper only for the logged hash value; they
			// play no part in matching records.
			FieldMeta[] fields = new FieldMeta[] { FieldMeta.newFieldMeta("FlightNum"),
												   FieldMeta.newFieldMeta("L.ArrTime"),
												   FieldMeta.newFieldMeta("R.AirTime") };
												 
			while(lhsSrs.hasNext())
			{
				sr = lhsSrs.next();
				if(!rhsMap.contains(sr))
				{
					different = true;
					++diffCount;
					if(diffCount < diffCutoff) logger.info(String.format("in lhs but not in rhs: %s, hash code: %d", sr.toString(), hashCode(sr, fields)));
				}
			}
			
			logger.info(String.format("number of cases where lhs not in rhs: %d, just printed based on cutoff: %d", diffCount, diffCutoff));
			
			diffCount = 0;
			logger.error(String.format("reading rhs map records and comparing with lhs map records ..."));
			rhsSrs = rhsMap.iterator();
			
			while(rhsSrs.hasNext())
			{
				sr = rhsSrs.next();
				if(!lhsMap.contains(sr))
				{
					different = true;
					++diffCount;
					if(diffCount < diffCutoff) logger.info(String.format("in rhs but not in lhs: %s, hash code: %d", sr.toString(), hashCode(sr, fields)));
				}
			}
			
			logger.info(String.format("number of cases where rhs not in lhs: %d, just printed based on cutoff: %d", diffCount, diffCutoff));
			
			logger.info(String.format("processed lhs records: %d, rhs records: %d, lhs map: %d, rhs map: %d, found differences: %b", lhsCount, rhsCount, lhsMap.size(), rhsMap.size(), different));
		}
		catch(Throwable t)
		{
			logger.error(String.format("error while finding diferences in dataset dump files: %s", t.getMessage()), t);
			throw new RuntimeException("error while getting differences between search results dumps", t);
		}
	}
	
	/**
	 * Combines each field's meta and value with the multiply-by-31 scheme, treating nulls as 0;
	 * the result depends on field order.
	 */
	private static int hashCode(SearchResult sr, FieldMeta[] fieldNames)
	{
	    int hashCode = 0;

	    for(int i = 0; i < fieldNames.length; ++i)
	    {
	    	FieldMeta fieldName = fieldNames[i];
	    	Object fieldValue = sr.getFieldValue(fieldName);
	        hashCode = 31 * hashCode + (fieldName==null ? 0 : fieldName.hashCode());
	        hashCode = 31 * hashCode + (fieldValue==null ? 0 : fieldValue.hashCode());
	    }

	    return hashCode;
	}
	
	public static void main(String[] args)
	{
		// Expects the lhs and rhs dump file paths as the first two arguments.
		new DatasetDumpComparator(args[0], args[1]).printDifferences();
	}
}
