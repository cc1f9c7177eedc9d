/*
 * Runs an SPL query as a search job on a remote search head over the Splunk REST API and returns
 * the job's sid paired with a lazy iterator of SearchResult objects. Each public overload that
 * gets as far as starting a search hands off to the eight-argument getSplunkSearchResultIterator.
 * That method connects, creates the job, waits for it to become ready and reads the server's
 * maxresultrows limit. SplunkResultIterator then requests pages of that size at a growing offset
 * and polls while the job is still running. Each Event is converted by toSearchResult, which
 * merges in the caller's metaInfo.
 */
package com.splunk.df.search;

import com.splunk.CollectionArgs;
import com.splunk.Entity;
import com.splunk.EntityCollection;
import com.splunk.Event;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.JobCollection;
import com.splunk.ResultsReaderXml;
import com.splunk.SSLSecurityProtocol;
import com.splunk.Service;
import com.splunk.ServiceArgs;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SplunkSearchEndpoint;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.util.Utils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/*****
 * Utility class to get search results from a remote splunk search head
 */
@Deprecated
public class SplunkRestUtils implements ComputeEngineConstants {

	static Logger logger = null;
	static {
		logger = null;
		// Log4j is configured from $SPARK_HOME/conf/log4j.properties once, when the class loads,
		// before the logger is fetched.
		PropertyConfigurator.configure(System.getenv("SPARK_HOME")+"/conf/log4j.properties");
		logger = Logger.getLogger(SplunkRestUtils.class);
	}
	
	/**
	 * Pages through a job's results one getResults request at a time, keeping the current page in
	 * currentChunk and reusing one CollectionArgs whose offset moves forward as results are handed
	 * out.
	 */
	private static class SplunkResultIterator implements Iterator<SearchResult> {

		/**
		 * Counts results returned by next; it is both the offset of the next page request and the
		 * figure checked against numRecs.
		 */
		private int eventsOffset;
		private Job job;
		Iterator<Event> currentChunk;
		CollectionArgs collectArgs;
		private long numRecs;
		private String sid;
		private SearchResult metaInfo;
		
		/**
		 * The first page is fetched here, before any offset is set on collectArgs; chunkSize
		 * becomes the count of every request.
		 */
		SplunkResultIterator(Job job, int chunkSize, long numRecs, SearchResult metaInfo) {

			this.numRecs = numRecs;
			this.job = job;
			this.sid = job.getSid();
			this.eventsOffset = 0;
			this.collectArgs = new CollectionArgs();
			collectArgs.setCount(chunkSize);
			currentChunk = getNextChunk(job, collectArgs);
			this.metaInfo = metaInfo;
		}
		
		@Override
		public boolean hasNext() {
			// Iteration stops once eventsOffset, the number of results already returned, goes past
			// numRecs, whatever the job still holds.
			if(eventsOffset > this.numRecs) {
				logger.info(String.format("Stopping reading search results since num recs: %d is exceeded: %d", numRecs, eventsOffset));
				return false;
			}
			if(currentChunk.hasNext()) {
				return true;
			}
			// While the job runs, an empty page is fetched again every 100 ms with no upper bound
			// on the wait. After isDone reports true, one more fetch is made so results written
			// just before completion are still read, and only an empty page after that ends
			// iteration.
			long waitMillis = 100L;
			boolean jobFinished = false;
			while(true) {
				// Each request starts right after the last result handed out, so pages neither
				// overlap nor skip rows.
				collectArgs.setOffset(eventsOffset);
				currentChunk = getNextChunk(job, collectArgs);
				if(currentChunk.hasNext()) {
					return true;
				} else {
					if(jobFinished) {
						logger.info("Job is finished, tried to fetch another chunk but did not get any results");
						return false;
					} else if(! job.isDone()) {
						try {
							Thread.sleep(waitMillis);
							continue;
						} catch (InterruptedException e) {
							// The interrupt is only printed; control falls through to the next
							// pass of the loop and polling goes on.
							e.printStackTrace();
						}
					} else {
						jobFinished = true;
						logger.info("Job is finished, will keep reading the chunks till the end");
					}
				}
			}
		}

		@Override
		public SearchResult next() {
			// next does not call hasNext, and it is hasNext that loads a fresh page into
			// currentChunk, so callers must call hasNext before every next.
			eventsOffset ++;
			return toSearchResult(currentChunk.next(), this.metaInfo);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		private  Iterator<Event> getNextChunk(Job job, CollectionArgs collectArgs) {
			try {
				// One REST request per call, using the shared count and offset, with the XML
				// response parsed into events; an IOException becomes a RuntimeException carrying
				// the sid.
				return new ResultsReaderXml(job.getResults(collectArgs)).iterator();
			} catch (IOException e) {
				throw new RuntimeException(String.format("Error while reading from splunk rest endpoint: sid: %s", sid), e);
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	private static SearchResult toSearchResult(Event event, SearchResult metaInfo) {
		int size = event.size();
		SearchResult.SRHashMap<SearchResult.FieldMeta,Object> data = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(size+1, 1.0f);
		SearchResult.FieldMeta[] fields = new SearchResult.FieldMeta[size];
		Object[] values = new Object[size];
		Set keys = event.keySet();
		Iterator<String> ki = keys.iterator();
		int i = 0;
		while(ki.hasNext()) {
			String key = ki.next();
			String value = (String) event.get(key);
			fields[i] = SearchResult.FieldMeta.newFieldMeta(key);
			values[i] = value;
			data.put(fields[i], value);
			i++;
		}
		SearchResult nextResult =  SearchResultFactory.getInstance().createSearchResult(data, fields, values);
		nextResult = Utils.mergeMetaInfo(nextResult, metaInfo);
		return nextResult;
	}
	
	public static Pair<String,Iterator<SearchResult>>  getSplunkSearchResultIterator(SearchResult metaInfo, long numRecs, long timeout) {

		// An empty metaInfo, or one without a search head entry, yields a Pair of two nulls
		// instead of an exception, so callers must check both parts.
		if(metaInfo.isEmpty())
		{
			return new Pair<String,Iterator<SearchResult>>(null, null);
		}	
		logger.debug(String.format("metaInfo = %s, numRecs = %d",metaInfo.toString(),numRecs));
		SplunkSearchEndpoint sh = (SplunkSearchEndpoint) metaInfo.getFieldValue(SPLUNK_SEARCH_HEAD);
		if(sh == null) {
			return new Pair<String,Iterator<SearchResult>>(null, null);
		}	
		String spl = (String) metaInfo.getFieldValue(SPL);
		String host = sh.getHost();
		int port = sh.getPort();
		String usr = sh.getUser();
		String passwd = sh.getPassword();
		return getSplunkSearchResultIterator(host, port, usr, passwd, spl, numRecs, metaInfo, timeout);
	}

	public static Pair<String,Iterator<SearchResult>>  getSplunkSearchResultIterator(String host, int port, String user, 
			String password, String spl, long numRecs) {
		// Passes no metaInfo and waits up to the default SPLUNK_REST_SEARCH_TIMEOUT_SECS for the
		// job to become ready.
		return getSplunkSearchResultIterator(host,port,user,password,spl,numRecs,null,SPLUNK_REST_SEARCH_TIMEOUT_SECS);
	}

	public static Pair<String,Iterator<SearchResult>>  getSplunkSearchResultIterator(SplunkSearchEndpoint ssh, long numRecs) {
		// The query comes from the endpoint itself here, whereas the metaInfo overload reads it
		// from the SPL field.
		return getSplunkSearchResultIterator(ssh.getHost(),ssh.getPort(),ssh.getUser(),ssh.getPassword(),ssh.getSPL(), numRecs);		
	}
	
	public static Pair<String,Iterator<SearchResult>>  getSplunkSearchResultIterator(String host, int port, String user, 
			String password, String spl, long numRecs, SearchResult metaInfo, long timeout) {
		
		logger.info("Host ->" + host + " port-->"+port+" user-->" + user +" spl==>" + spl);
		ServiceArgs loginArgs = new ServiceArgs();
		loginArgs.setUsername(user);
		loginArgs.setPassword(password);
		loginArgs.setHost(host);
		loginArgs.setPort(port);
		// The connection is pinned to TLS 1.2.
		loginArgs.setSSLSecurityProtocol(SSLSecurityProtocol.TLSv1_2);
		Service service = Service.connect(loginArgs);
		JobCollection jobs = service.getJobs();
		JobArgs jobArgs = new JobArgs();
		jobArgs.setExecutionMode(JobArgs.ExecutionMode.NORMAL);
		// The job's maximum count is set to Integer.MAX_VALUE, so numRecs in the iterator is what
		// bounds the rows read.
		jobArgs.setMaximumCount(Integer.MAX_VALUE);
		jobArgs.setAutoCancel(0);
		Job job = jobs.create(spl, jobArgs);
		final String sid = job.getSid();
		logger.info(String.format("Running search on splunk search head: %s:%d, spl: %s, sid: %s", host, port, spl, sid));

		// Wait for the search to become ready
		final boolean[] abort = new boolean[1];
		long start = System.currentTimeMillis();
		// Readiness is polled every 10 ms. The timeout is given in seconds and checked after each
		// pass, so with timeout 30 the loop throws once more than 30000 ms have elapsed.
		while(! job.isReady()) {
			try {
				if(job.isFailed()) {
					abort[0] = true;
					throw new RuntimeException(String.format("Search job failed for sid: %s", sid));
				} else {
					Thread.sleep(10);
				}
			} catch (Throwable t) {
				// This catch also receives the exception thrown just above, so the abort flag is
				// what turns a failed job into an error. Any other throwable, such as an
				// interrupted sleep, is swallowed and polling continues.
				if(abort[0]) {
					throw new RuntimeException(String.format("Aborting search since search failed: %s", sid));
				}
			}
			long elapsed = System.currentTimeMillis() - start;
			if( elapsed > (timeout * 1000)) {
				throw new RuntimeException(String.format("Search job did not report as ready within timeout limits: sid: %s, elapsed: %d millis", sid, elapsed));
			}
		}
		logger.info(String.format("Splunk search: %s, ready to return results", sid));
		
		// Results are fetched in chunks of the server's maxresultrows limit
		EntityCollection conf = (EntityCollection)  service.getConfs().get("limits");
		Entity e = (Entity) conf.get("restapi");
		String o = (String) e.get("maxresultrows");
		// A non-numeric maxresultrows makes parseInt throw; a value of 50000 means each getResults
		// request asks for 50000 results.
		int chunkSize = Integer.parseInt(o);
		// Building the iterator already issues the first page request.
		Iterator<SearchResult> srs = new SplunkResultIterator(job, chunkSize, numRecs, metaInfo);
		
		return new Pair<String,Iterator<SearchResult>>(sid,srs);
	}
	
	
	/**
	 * Runs a sample query against the host and port read from DFS_REST_SEARCH_HEAD and logs every
	 * result at debug level; a value without a colon makes reading address[1] throw.
	 */
	public static void main(String args[]){
		
		// The search head's address, <host>:<port>, may be set with DFS_REST_SEARCH_HEAD.
		String[] address = System.getenv().getOrDefault("DFS_REST_SEARCH_HEAD", "203.0.113.10:36584").split(":");
		String host = address[0]; 
		int port = Integer.parseInt(address[1]);
		String user = "demo_user";
		String password = "<password>";
		String spl  = "search index=airlinedata| stats count by ArrDelay";
        long numRecs = Long.MAX_VALUE;
        Pair<String,Iterator<SearchResult>> myresult = getSplunkSearchResultIterator(
                     host, port, user,password,spl, Long.MAX_VALUE,null,SPLUNK_REST_SEARCH_TIMEOUT_SECS);
        Iterator<SearchResult> srItr = myresult.second();
        while(srItr.hasNext()) {
        	SearchResult sr = srItr.next();
        	logger.debug("SR --> " +sr.toString());
        }
	}

}
