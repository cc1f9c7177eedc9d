/*
 * Builds the input dataset that reads search results from the process-wide
 * NIOSearchResultsReceiverManager. Each partition of receiversDD becomes a lazy iterator that
 * pulls result chunks until about parSize records are read. The dataset is disk-cached when
 * several remote searches must be filtered from it. A second dataset, built from the same
 * receiversDD, holds at most one latest SRI per partition, is cut to fewer partitions, and is
 * attached to the result. Timeouts, caching and partition limits come from the compute context and
 * environment variables, with constants as defaults.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.MapPartitioner;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.transformers.FieldExtractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class BaseInputDDFactory implements DFSSearchConstants, ComputeEngineConstants {

    static final Logger logger = Logger.getLogger(BaseInputDDFactory.class);

    //can be overridden via envvar
    private static boolean abortOnRdoutTimeout = false;
    static{
	// Boolean.parseBoolean yields true only for "true" in any case; any other set value turns the
	// option off.
	String temp = System.getenv("DFS_ABORT_ON_RDOUT_TIMEOUT");
	if ( temp != null ){
            abortOnRdoutTimeout = Boolean.parseBoolean(temp);
            logger.info(String.format("abort search on rdout timeout set to: %b based on envvar", abortOnRdoutTimeout));	            
	} else {
            logger.info(String.format("abort search on rdout timeout: %b", abortOnRdoutTimeout));
	}
    }
    
    /**
     * Returns seconds, not millis: "30" gives 30 and the caller multiplies by 1000; an unparsable
     * value keeps the default and is only logged.
     */
    private static long getPartialExecutionTimeout(){
	long timeout = DEFAULT_PARTIAL_EXECUTION_TIMEOUT_SECS ;
	
	String timeoutStr = System.getenv("DFS_PARTIAL_EXECUTION_TIMEOUT_SECS");
	boolean setViaEnvvar = false;
	if ( timeoutStr != null && !timeoutStr.trim().isEmpty() ){
	    try{
		timeout = Long.parseLong(timeoutStr);
		setViaEnvvar  = true;
	    } catch (Throwable t){
		logger.warn(String.format("could not parse partial execution timeout to long: %s", timeoutStr));
	    }
	}
	
	logger.info(String.format("set partial execution timeout to: %d secs, based on envvar: %b", timeout, setViaEnvvar));
	return timeout;
    }
    
   private static long getRdinSampleSize(){
	long sample = DEFAULT_RDIN_SAMPLE_SIZE ;
	
	String sampleStr = System.getenv("DFS_RDIN_SAMPLE_SIZE");
	boolean setViaEnvvar = false;
	if ( sampleStr != null && !sampleStr.trim().isEmpty() ){
	    try{
		// The long is later cast to int for retrieve, so values above Integer.MAX_VALUE do not
		// survive as given.
		sample = Long.valueOf(sampleStr);
		setViaEnvvar  = true;
	    } catch (Throwable t){
		logger.warn(String.format("could not parse rdin sample size to long: %s", sampleStr));
	    }
	}
	
	logger.info(String.format("rdin sample size set to: %d, via envvar ? :%b", sample, setViaEnvvar));
	return sample;
   }

    public static DistributedDataset createInputDD(DistributedDataset receiversDD, final RemoteSearchInfo[] remoteSearchInfos, final long parSize,
	    ComputeEngineContext ctx) {
	logger.info(String.format("Base rdin dd partition size: %d", parSize));
	long timeout = DEFAULT_NEXT_RDOUT_SR_TIMEOUT_MILLIS;
	if(ctx.hasContext("DFS_REMOTE_SEARCH_TIMEOUT_SECS"))
	{
	    // The context stores seconds, e.g. 20 becomes 20000 ms; the value must be a boxed Long,
	    // since a cast to long from Object throws for an Integer.
	    timeout = (long)ctx.get("DFS_REMOTE_SEARCH_TIMEOUT_SECS") * 1000;
	}
	
	// partial execution
	
	final boolean partialExecution;
	final long partialExecutionTimeout;
	{
	    boolean partial = false;
	    long partialTimeout = -1;
	    // Only the key's presence turns partial execution on; its value is never read, and the
	    // timeout stays -1 when it is off.
	    if ( ctx.hasContext("DFS_PARTIAL_EXECUTION") ){
		partial = true;
		partialTimeout = getPartialExecutionTimeout()*1000;
	    } 
	    partialExecution = partial;
	    partialExecutionTimeout = partialTimeout;	    
	}

	final long rdoutTimeoutMillis = timeout;
        DistributedDataset srDD = receiversDD.transform(new MapPartitioner(){

	    private static final long serialVersionUID = 1L;

	    @Override
	    public FieldExtractor.ExtractionHint fieldExtractionHint() {
		return FieldExtractor.ExtractionHint.UNKNOWN;
	    }

	    @Override
	    public Iterator<SearchResult> mapPartitions(int parid, Iterator<SearchResult> srs) {

		// One SRContext per partition is set on every record the partition returns, so they all
		// share one count of records in the partition.
		final SearchResult.SRContext parCtx = new SearchResult.SRContext(-1);

		return new Iterator<SearchResult>() {

		    NIOSearchResultsReceiverManager.SearchResultChunk chunk = null;
		    long srReturnedSoFar = 0;
		    
		    @Override
		    public boolean hasNext() {

			//if there is no receiver configured, then there is no point in reading anything
			if ( !NIOSearchResultsReceiverManager.getInstance().isReceiverStarted() ){
			    return false;
			}

			if ( chunk != null && chunk.hasNext() ){
			    return true;
			}

			// The limit is checked only once the current chunk is drained, so a partition can
			// return more than parSize records: with parSize 100 and 100 returned, 100 > 100 is
			// false and another whole chunk is fetched.
			if(parCtx.getSrsInPartition() > parSize || srReturnedSoFar > parSize){
			    return false;
			} else {
			    chunk = 
				    NIOSearchResultsReceiverManager.getInstance().getNextSearchResultChunk(remoteSearchInfos, true, rdoutTimeoutMillis, abortOnRdoutTimeout, partialExecution, partialExecutionTimeout);
			    if ( chunk != null && chunk.hasNext() ){
				return true;
			    }

			    if(logger.isDebugEnabled()) {}
			    return false;
			}
		    }

		    @Override
		    public SearchResult next() {

			// Depends on hasNext having loaded chunk first; srReturnedSoFar counts toward the
			// parSize limit checked in hasNext.
			SearchResult ret = chunk.next();
			ret.setContext(parCtx);
			srReturnedSoFar++;
			return ret;
		    }

		    @Override
		    public void remove() {
		    }
		    
		};
	    }

	    @Override
	    public boolean repartition() {
		return false;
	    }

	    @Override
	    public String desc() {
		return "baseInputDdReadFromNIOReciever";
	    }});
        
       //with more than one remote search the base srDD is cached on disk for per remote sid filtration
       
       if ( remoteSearchInfos.length > 1){
	   // Caching lets each per-remote-search filter reread stored records, since the iterator
	   // above consumes chunks from the receiver and cannot replay them.
	   srDD = srDD.cacheDisk();
	   logger.info(String.format("Since number of remote searches > 1: %d - the dd is cached (disk) for per remote sid filtration", remoteSearchInfos.length));
       } else {
	   logger.info(String.format("Since number of remote searches < 2: %d the dd is NOT cached for per remote sid filtration", remoteSearchInfos.length));
       }
       
       String cacheBaseDDStr = System.getenv("DFC_CACHE_BASE_DD");
       if(cacheBaseDDStr != null && Boolean.valueOf(cacheBaseDDStr)){
	   long start = System.currentTimeMillis();
	   if ( remoteSearchInfos.length == 1 ){
	       // With several remote searches the dataset is already cached above, so only the
	       // single-search case needs caching here.
	       srDD = srDD.cacheDisk();
	       logger.info(String.format("as instructed by envvar - caching the base dd for read stats even though it is a single sourced dag"));
	   }
	   // count forces a full read; Math.max keeps a 0 ms run from dividing by zero, and 5000
	   // records in 2000 ms logs 2 records per ms.
	   long count = srDD.count();
	   long elapsed = System.currentTimeMillis()-start;
	   logger.info(String.format("number of records read by base dd: %d, total time: %d millis, recs read per millis: %d", count, elapsed, count/Math.max(1L, elapsed)));
	   
	   // Sampling is for logging only; any failure is logged and the dataset is still returned.
	   try{
	       List<SearchResult> sample = srDD.retrieve((int)getRdinSampleSize());
	       logger.info(String.format("sample records received by base dd: "));
	       for ( Iterator<SearchResult> si = sample.iterator(); si.hasNext(); ){
		   SearchResult sr = si.next();
		   logger.info(String.format("sample based dd record: %s", sr.toString()));
	       }
	   } catch ( Throwable t ){
	       logger.warn(String.format("error fetching sample records from rdin dataset: %s", t.getMessage()));
	   }
       }
        
       logger.info(String.format("Number of partitions of rdin dataset: %d", srDD.partitions()));
       
       MapPartitioner sriMapper = new MapPartitioner(){

	    private static final long serialVersionUID = 1L;

	    @Override
	    public FieldExtractor.ExtractionHint fieldExtractionHint() {
		//field extraction is disabled for this dataset
		return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
	    }

	    @Override
	    public Iterator<SearchResult> mapPartitions(int parid, Iterator<SearchResult> srs) {
		
		//if there is no receiver configured, then there is no point in reading anything
		if ( !NIOSearchResultsReceiverManager.getInstance().isReceiverStarted() ){
		    // An empty iterator keeps the partition valid when the receiver is not running.
		    return new ArrayList<SearchResult>().iterator();
		}
		
		if ( !srs.hasNext() ){
		    logger.warn(String.format("receiversdd should have at least one host port control record within a partition: par id%d", parid));
		    return new ArrayList<SearchResult>().iterator();
		}
		// Only the first record of each receiversDD partition is read as the host-port control
		// record; at most one SRI is produced per partition.
		SearchResult sr = srs.next();		
		ArrayList<SearchResult> sris = new ArrayList<SearchResult>(3);
		
		SearchResult sri = NIOSearchResultsReceiverManager.getInstance().getLatestSRI(remoteSearchInfos, sr, rdoutTimeoutMillis, abortOnRdoutTimeout);
		if ( sri != null ){
		    sris.add(sri);
		}
		
		return sris.iterator();
	    }

	    @Override
	    public boolean repartition() {
		return false;
	    }

	    @Override
	    public String desc() {
		return "basedInputDdGetSriFromNIOReceiver";
	    }};
       
       //create the sriDd
       DistributedDataset sriDD = receiversDD.transform(sriMapper);
       //repartition it to fewer partitions
       
       int currPars = sriDD.partitions();
       int compactPars = compactSriPartitions(currPars);
       // With DFS_MAX_SRI_PARTITION_COUNT=16 and 200 partitions, the SRI dataset is repartitioned
       // to 16; with 10 partitions it is left as is.
       if ( compactPars < currPars ){
	   sriDD = sriDD.repartition(compactPars);
	   logger.info(String.format("repartitioning sri dd to: %d partitions for faster retrieval, not coalescing to avoid moving tasks",compactPars));
       }
       
       //attach sridd to srdd
       srDD = srDD.setSriDD(sriDD);
       
       logger.info(String.format("Number of partitions in sriDD: %d, and number of pars in receivers dd: %d", sriDD.partitions(), srDD.partitions()));
       
       return srDD;
    }

    /**
     * The result comes from the configured maximum alone, raised to at least 1, so "0" or "-5"
     * gives 1; an unparsable value keeps the default.
     */
    private static int compactSriPartitions(int pars) {
	int maxPars = DEFAULT_MAX_SRI_PARTITION_COUNT;
	String maxParsStr = System.getenv("DFS_MAX_SRI_PARTITION_COUNT");
	boolean setViaEnvvar = false;
	if ( maxParsStr != null && !maxParsStr.trim().isEmpty() ){
	    try{
		maxPars = Integer.valueOf(maxParsStr);
		setViaEnvvar = true;
	    } catch ( Throwable t ){
		logger.warn(String.format("could not parse %s to int - sri max partitions", maxParsStr));
	    }
	}
	int ret = maxPars;
	ret = Math.max(1, ret);
	
	logger.info(String.format("max sri pars set to: %d, by envvar: %b", ret, setViaEnvvar));
	return ret;
    }
}
