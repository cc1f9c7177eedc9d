/*
 * Command-line benchmark that generates synthetic records, counts them per random _time value,
 * sorts the counts and prints results with the elapsed time. Up to six positional arguments set
 * partition count, records per partition, _time range, cores, sort direction and result limit; one
 * that fails to parse keeps its default. The pipeline is a chain of mapPartitions, reduceByKey and
 * sortByKey calls, each returning a new PartitionedDataset that the next step builds on. The
 * factory is closed at the end.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResult.SRHashMap;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.util.Utils;

import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class SplunkComputeTestDriver {

	static Logger logger = null;
	static {
		PropertyConfigurator.configure(System.getenv("SPARK_HOME") + "/conf/log4j.properties");
		logger = Logger.getLogger(SplunkComputeTestDriver.class);		
	}
	
	public static void main(String[] args) {
		// With all defaults: 8 partitions × 100000 records = 800000 records, _time drawn from 0 to
		// 849999, and a result limit of 10.
		int numPars = 8;
		int parSize = 100000;
		int cardinality = 850000;
		int numCores = 4;
		boolean asc = false;
		long limit = 10;
		
		int len = args.length;
		if (len >= 1) {
			try {
				numPars = Integer.valueOf(args[0]);
			} catch (Throwable t) {
				System.out.println(String.format("num pars: could not parse: %s to int", args[0]));
			}
		}
		
		if (len >= 2) {
			try {
				parSize = Integer.valueOf(args[1]);
			} catch (Throwable t) {
				System.out.println(String.format("par size: could not parse: %s to int", args[1]));
			}
		}
		
		if (len >= 3) {
			try {
				cardinality = Integer.valueOf(args[2]);
			} catch (Throwable t) {
				System.out.println(String.format("cardinality: could not parse: %s to int", args[2]));
			}
		}
		
		if (len >= 4) {
			try {
				numCores = Integer.valueOf(args[3]);
			} catch (Throwable t) {
				System.out.println(String.format("num cores: could not parse: %s to int", args[3]));
			}
		}
		
		if (len >= 5) {
			try {
				// Boolean.valueOf does not throw on bad text; anything other than "true", ignoring
				// case, gives false.
				asc = Boolean.valueOf(args[4]);
			} catch (Throwable t) {
				System.out.println(String.format("sort asc: could not parse %s to boolean", args[4]));
			}
		}
		
		if (len >= 6) {
			try {
				limit = Long.valueOf(args[5]);
			} catch (Throwable t) {
				System.out.println(String.format("limit: could not parse %s to long", args[5]));
			}
		}

		System.out.println(String.format("num pars: %d, par size: %d, cardinality: %d, num cores: %d, sort asc: %b, limit: %d",
				numPars, parSize, cardinality, numCores, asc, limit));
		
		// The timer covers dataset setup, the whole pipeline and the draining of results.
		long start = System.currentTimeMillis();
		PartitionedDataset pd = PartitionedDatasetFactory.getInstance().getNewPartitionedDataset(".", numCores, "test1");
		// The generator below ignores incoming records, so this partition count alone decides how
		// many generator iterators run.
		pd = pd.repartition(numPars);
		
		System.out.println(String.format("number of partitions: %d", pd.numPartitions()));
		
		FieldMeta parIdField = FieldMeta.newFieldMeta("parId");
		FieldMeta recIdField = FieldMeta.newFieldMeta("recId");
		FieldMeta dataField = FieldMeta.newFieldMeta("data");
		FieldMeta timeField = FieldMeta.newFieldMeta("_time");
		
		// Copies are needed because anonymous classes can capture only effectively final locals,
		// and parSize and cardinality are reassigned while parsing arguments.
		int tempParSize = parSize;
		int tempCardinality = cardinality;
		pd = pd.mapPartitions(new MapPartitionFunction() {
			
			@Override
			public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> srs) {
				
				// The incoming srs iterator is ignored. Each partition gets its own counter
				// starting at tempParSize, so each emits exactly that many records, and a size of
				// zero or less emits none.
				return new Iterator<SplunkRecord>() {
					
					int numRecs = tempParSize;

					@Override
					public boolean hasNext() {
						if (numRecs <= 0) {
							return false;
						}
						
						return true;
					}

					@Override
					public SplunkRecord next() {
						FieldMeta fieldNames[] = new FieldMeta[4];
						Object fieldValues[] = new Object[4];
						SRHashMap<FieldMeta, Object> data = new SRHashMap<FieldMeta, Object>();
						
						
						Object parIdVal = partitionId;
						Object recIdVal = numRecs;
						StringBuilder sb = new StringBuilder();
						sb.append("data from par id: ").append(partitionId).append(", rec id: ").append(recIdVal);
						Object dataVal = sb.toString();
						// A new Random per record picks _time uniformly from 0 up to
						// tempCardinality - 1. nextInt needs a positive bound, so a cardinality of
						// zero or less makes generation throw IllegalArgumentException.
						int random = new Random().nextInt(tempCardinality);
						Object timeVal = random;
						
						fieldNames[0] = parIdField;
						fieldValues[0] = parIdVal;
						data.put(parIdField, parIdVal);
						
						fieldNames[1] = recIdField;
						fieldValues[1] = recIdVal;
						data.put(recIdField, recIdVal);
						
						fieldNames[2] = dataField;
						fieldValues[2] = dataVal;
						data.put(dataField, dataVal);
						
						fieldNames[3] = timeField;
						fieldValues[3] = timeVal;
						data.put(timeField, timeVal);
						
						
						// The same four fields go in both as a map and as parallel name and value
						// arrays in the same order.
						SearchResult sr = SearchResultFactory.getInstance().createSearchResult(data, fieldNames, fieldValues);
						// Decremented after the record is built, so a partition's first record
						// carries recId parSize and its last carries 1.
						numRecs--;
						return new SplunkRecord(sr);
					}
				};
			}
			
			@Override
			public String desc() {
				return Utils.toString(new Throwable("test event generator lambda"));
			}
		}, "dataGenerated");
		
		
		FieldMeta countField = FieldMeta.newFieldMeta("count");
		pd = pd.mapPartitions(new MapPartitionFunction() {

			@Override
			public Iterator<SplunkRecord> call(final int partitionId, Iterator<SplunkRecord> srs) {
				return new Iterator<SplunkRecord>() {

					@Override
					public boolean hasNext() {
						return srs.hasNext();
					}

					@Override
					public SplunkRecord next() {
						SplunkRecord rec = srs.next();
						SearchResult sr = rec.getVal();
						
						// Each record becomes a pair keyed by its _time value with a count of 1
						// stored as a Long, the type the reducer casts back to.
						SearchResult keySr = SearchResultFactory.getInstance().createSearchResult(timeField, sr.getFieldValue(timeField));

						SearchResult valSr = SearchResultFactory.getInstance().createSearchResult(countField, (long) 1);
						
						return new SplunkKVRecord(keySr, valSr);
					}
				};
			}
			
			@Override
			public String desc() {
				return Utils.toString(new Throwable("test kv event conversion lambda"));
			}
		}, "convertToKV");
		
		// Counts for equal keys are summed: three records sharing _time 42 reduce to one pair with
		// count 3. The false argument is passed as given.
		pd = pd.reduceByKey(new SplunkReducer() {
			
			@Override
			public SearchResult reduce(SearchResult lhs, SearchResult rhs) {
				long lhsCount = (long) lhs.getFieldValue(countField);
				long rhsCount = (long) rhs.getFieldValue(countField);
				return SearchResultFactory.getInstance().createSearchResult(countField, lhsCount + rhsCount);
			}
		}, "testReduced", false);
		
		pd = pd.mapPartitions(new MapPartitionFunction() {
			
			@Override
			public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> kvSrs) {
				return new Iterator<SplunkRecord>() {

					@Override
					public boolean hasNext() {
						return kvSrs.hasNext();
					}

					@Override
					public SplunkRecord next() {
						
						SplunkKVRecord rec = (SplunkKVRecord) kvSrs.next();
						SearchResult key = rec.getKey(); 
						SearchResult value = rec.getVal();
						// Joins key and summed value back into one record, so each carries its
						// _time and its count.
						return new SplunkRecord(SearchResultFactory.getInstance().merge(key, value));
					}
				};
			}
			
			@Override
			public String desc() {
				return Utils.toString(new Throwable("test kv to v merge lambda"));
			}
		}, "mergedPostReduce");
		
		
		pd = pd.mapPartitions(new MapPartitionFunction() {
			
			@Override
			public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> srs) {
				
				return new Iterator<SplunkRecord>() {

					@Override
					public boolean hasNext() {
						return srs.hasNext();
					}

					@Override
					public SplunkRecord next() {
						SplunkRecord rec = srs.next();
						SearchResult sr = rec.getVal();
						long count = (long) sr.getFieldValue(countField);
						// Re-keys by count so the following sortByKey orders records by frequency;
						// the whole merged record becomes the value.
						SearchResult key = SearchResultFactory.getInstance().createSearchResult(countField, count);
						return new SplunkKVRecord(key, sr);
					}
				};
			}
			
			@Override
			public String desc() {
				return Utils.toString(new Throwable("test sort kv generator lambda"));
			}
		}, "sortKVGenerated");
		
		
		FieldMeta sortFields[] = new FieldMeta[1];
		sortFields[0] = countField;
		boolean sortOrders[] = new boolean[1];
		sortOrders[0] = asc;
		// One sort field, count, with asc as its only order flag; when no fifth argument is given,
		// false is passed.
		pd = pd.sortByKey(new SearchResultComparator(sortFields, sortOrders), "testSorted");

		
		pd = pd.mapPartitions(new MapPartitionFunction() {
			
			@Override
			public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> kvSrs) {
				return new Iterator<SplunkRecord>() {

					@Override
					public boolean hasNext() {
						return kvSrs.hasNext();
					}

					@Override
					public SplunkRecord next() {
						// The sort output is still key and value pairs, so each is cast back and
						// merged into a single record again.
						SplunkKVRecord kvSr = (SplunkKVRecord) kvSrs.next();
						SearchResult key = kvSr.getKey();
						SearchResult val = kvSr.getVal();
						return new SplunkRecord(SearchResultFactory.getInstance().merge(key, val));
					}
				};
			}
			
			@Override
			public String desc() {
				return Utils.toString(new Throwable("test post sort kv merge to v lambda"));
			}
		}, "mergedPostSort");

		
		// limit is handed to the iterator; the loop counts what it actually returns, and that
		// count is printed below.
		Iterator<SplunkRecord> results = pd.iterator(limit);
		long count = 0;
		while (results.hasNext()) {
			SplunkRecord sr = results.next();
			System.out.println(String.format("final result: %s", sr.toString()));
			count++;
		}
		
		System.out.println(String.format("total time for execution: %d millis, number of results: %d", System.currentTimeMillis() - start, count));
		// The factory is closed only after the result iterator has been drained.
		PartitionedDatasetFactory.getInstance().close();
	}
}
