/*
 * Runs one distributed search inside a coordinator process. The constructor pulls settings, the
 * search tree and optional federated dataset and provider lists out of the request JSON, and
 * runInternal drives the search from there: it builds phases, sizes input partitions, sets up
 * receivers, acknowledges the search process over the writer and waits on the reader for its run
 * message, then builds the base input dataset and runs the batch search. dispatchResults and
 * sendToDispatchQueue turn results into CSV chunks and pass them through a bounded queue to an
 * inner callable, which writes length-prefixed frames, keep-alives and an end marker to the raw
 * output stream. runOnFailure and cleanup report errors and end the process.
 */
package com.splunk.df.search;

import com.google.common.util.concurrent.ListenableFuture;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOrderInfo;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.RestCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.search.HostPort;
import com.splunk.df.search.compute.ComputeEngine;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.ComputeEngineFactory;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.DistributedMetrics;
import com.splunk.df.search.compute.ExecutionHints;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SearchResultsReceiverStreaming;
import com.splunk.df.search.compute.SplunkConfSetter;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.security.NIOTls;
import com.splunk.df.security.SSLConfig;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.JsonObject;
import com.splunk.df.util.SidMetaInfoUtil;
import com.splunk.df.util.Utils;
import com.splunk.df.visitors.DfsSplFormatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterOutputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaSparkContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class DFSSearchExecutor extends DFCCallable{

    static final Logger logger = Logger.getLogger(DFSSearchExecutor.class);

    /**
     * A chunk size, not a cap. dispatchResults queues search results in batches of this many
     * records and queues the final, partly filled batch separately. The total number of results is
     * bounded by maxSearchResultSize instead.
     */
    private int DEFAULT_MAX_SEARCH_RESULTS = 100000;
    private final int dfcNumCores;
    private int numberOfSplunkPeers;
    private int numberOfLocalPeers;
    private final int dfcExecutorMemMbs;
    private final int dfcDriverMemMbs;
    private final long maxSearchResultSize;
    private final long maxReducePartitionSize;
    private JSONObject receivedInfo;
    private final String sid,shSignature;
    private final JSONObject dfsSearchAST;
    private final SearchResultInfoUtils searchResultsInfo;
    private BufferedWriter bw;
    private final OutputStream rawosToSplunk;
    private BufferedReader br;
    private Map<String, Integer> remoteSidToNumPeers;
    private JsonObject fshInfo;
    private DFSExecutionState dfsExecutionState;
    /**
     * sendResponseAndReceive sets ackSent and exceededTimeout. runOnFailure uses them to choose
     * how to report an error: an ack error before the acknowledgement, an end-of-search error SRI
     * after it, and nothing more to the search process when waiting for its run message timed out.
     */
    private boolean ackSent = false;
    private boolean exceededTimeout = false;
    /**
     * Set from the return of processLogs near the end of dispatchResults. While it is still false,
     * runOnFailure tries to fetch and write the executor logs itself.
     */
    private boolean processedLogs = false;
    /**
     * Holds the same context object that runInternal fills, so runOnFailure can read the
     * baseInputDD entry later if the search got that far.
     */
    private ComputeEngineContext savedCtxForFailure = null;
    private final int dfcNumExecutors;
    private final int dfcDriverCores;
    /**
     * getSriListWithRetry makes up to three fetch attempts and sleeps 2000 milliseconds after each
     * failed one.
     */
    private static final int EXECUTOR_LOGS_FETCH_RETRY_ATTEMPTS = 3;
    private static final int EXECUTOR_LOGS_FETCH_WAIT_TIME = 2000;
    /**
     * A one-element holder shared with the caller. runInternal stores the Spark context it creates
     * in slot 0, and setEngineContext passes it to the engine only when that slot is non-null.
     */
    private JavaSparkContext[] jscs = new JavaSparkContext[1];
    private boolean isFshExecution = false;
    /**
     * Static, so the SRI key order captured by the first getSriKeys call is reused by every later
     * call in this JVM, for both keep-alive chunks and result chunks.
     */
    private static boolean isSRIKeysCached = false;
    private static FieldMeta[] sriKeysCached = null;
    /**
     * Both start at zero and are set from the search process reply in sendResponseAndReceive. The
     * dispatcher is submitted only after that call, so it always sees the negotiated values.
     */
    private long maxKeepAliveTime;
    private int maxNumKeepAlive;
    private DFSPhaseFacilitator dfsPhaseFacilitator=null;
    private Socket connection; 
    private final int dfcCoresPerExecutor; 
    private DFSSearchCoordinator dfc; 
    private final int dfcConcurrentSearches; 
    private final String splunkConf; 
    private final int dfwReceivingDataPort;
    private final int dfwReceivingDataPortCount; 
    private final String dfcIpAddress; 
    private final DFSExecutorService searchExecutorSes;
    private final long estimatedEventCount; 
    private final String originalUser;
    private HashMap<Integer,FederatedDataSetInfo> datasetInfoMap=null; 
    private HashMap<String,FederatedDeploymentInfo> deploymentInfoMap=null; 
    DistributedDataset fshExecutorDD = null; 
    private FSHMetaPhaseExecutor fshMetaPhaseExecutor=null;
    private FSHJobsMapInfo fshJobsMapInfo=null;
    private boolean lowLatencyMode; 
    private final DFCParams dfcParamsObj;
    /**
     * estimateFederatedEventCount adds to this for every federated sid and sub-sid. The federated
     * and mixed receiver setups pass it on as their event count.
     */
    private long fshEventCount;
    private long fshMetaPhaseExecTimeout; 
    private HashMap<String, DFSPhaseFacilitator> inFlightScaledPhaseGenerationMap=null;
    private int dfwToDfcAuthRetryTimes;
    private int sslConfigServerSocketBacklogSize;
    private int rdinServerSocketBacklogSize;
    
    /**
     * Reads everything the search needs from the request JSON before any work starts, so a
     * malformed request fails here. Cores per executor are floored at one: 10 cores over 4
     * executors gives 2, while 2 cores over 4 executors gives 0, which is raised to 1. The
     * estimate pair from splunkConf supplies the initial peer count (first) and event count
     * (second). runInternal later replaces the peer count with the search head's reply.
     */
    public DFSSearchExecutor(DFSSearchCoordinator dfc, DFCParams dfcParamsObj, String searchId, JSONObject info, BufferedReader br, OutputStream rawos, JavaSparkContext[] jscs, Socket connection, long startConnect, int dfcNumCores, int dfcNumExecutors, int dfcExecutorMemMbs, int dfcDriverMemMbs, int dfcConcurrentSearches, long maxSearchResultSize, long maxReducePartitionSize, int dfwReceivingDataPort, int dfwReceivingDataPortCount, String splunkConf, DFSExecutorService searchExecutorSes, SearchResultInfoUtils srInfoHelper, boolean lowLatencyMode) {
        this.searchExecutorSes = searchExecutorSes; 
        this.dfcParamsObj = dfcParamsObj; 
        this.lowLatencyMode = lowLatencyMode;
        this.dfcNumExecutors = dfcNumExecutors;
        this.dfwReceivingDataPort = dfwReceivingDataPort; 
        this.dfwReceivingDataPortCount = dfwReceivingDataPortCount; 
        this.dfcConcurrentSearches = dfcConcurrentSearches; 
        this.dfc = dfc; 
	    this.dfcNumCores = dfcNumCores; 
        this.dfcExecutorMemMbs = dfcExecutorMemMbs; 
        this.maxSearchResultSize = maxSearchResultSize; 
        this.dfcCoresPerExecutor = Math.max(1, dfcNumCores / dfcNumExecutors); 
        this.dfcDriverMemMbs = dfcDriverMemMbs; 
        this.maxReducePartitionSize = maxReducePartitionSize; 
	    this.splunkConf = splunkConf;
	    Pair<Integer, Long> estimationInfo = Utils.getEstimatedEventCount(splunkConf); 
	    this.estimatedEventCount = estimationInfo.second().longValue(); 
	    this.numberOfSplunkPeers = estimationInfo.first().intValue();  
	    logger.debug(String.format("Estimated event count of the index being searched: %d", this.estimatedEventCount)); 
	    this.connection = connection; 
	    this.receivedInfo = info;
	    this.sid = searchId;
	    this.dfcDriverCores = dfcParamsObj.getDfcDriverCores();
	    this.searchResultsInfo = srInfoHelper; 
	    // Putting the finished flag into the SRI now, as false, means the key already exists
	    // before the SRI keys are first cached. Setting it to true for the last chunk then changes
	    // only a value, not the header.
	    this.searchResultsInfo.getSRI().getDataMap().put(REMOTE_SEARCH_QUERY_FINISHED, new Boolean(false));
	   
        // The instance name becomes shSignature. sendResponseAndReceive uses it to build the
        // remote_<name>_<id> keys for peer counts, so a missing name stops the search here.
        String searchHeadInstanceName = receivedInfo.getString(DFSProtocolConstants.PROTO_DFS_SPLUNK_SERVER_NAME.toString()); 
        
        if (searchHeadInstanceName == null) {
            logger.error(String.format("Splunk search head instance name not set: %s", this.sid));
            throw new RuntimeException(String.format("splunk search head instance name not set: %s", this.sid));
        }
        else {
            this.shSignature = searchHeadInstanceName;
            logger.info(String.format("Search head instance name used for generating remote sids on dfs side is: %s", this.shSignature));
        }

        originalUser = receivedInfo.getString(DFSProtocolConstants.PROTO_DFS_USER_ID.toString());
        String dfcIpAddressStr = receivedInfo.getString(DFSProtocolConstants.PROTO_DFS_DFC_IP_ADDRESS.toString());
        if(dfcIpAddressStr == null || "".equals(dfcIpAddressStr.trim())){
            logger.info("Splunk server.conf does not have dfc_ip_address set. So try to get from localhost address." );
            dfcIpAddressStr = Utils.getLocalHostAddress();
        }else if("127.0.0.1".equals(dfcIpAddressStr.trim())){
            throw new DFSException(logger, "Invalid host IP address '127.0.0.1' is defined in server.conf for the Data Fabric Coordinator (DFC) process." ); 
        }
        this.dfcIpAddress = dfcIpAddressStr;
        
        logger.debug("dfcIpAddress="+ this.dfcIpAddress);
    
        this.fshMetaPhaseExecTimeout = receivedInfo.getLong(DFSProtocolConstants.PROTO_DFS_META_PHASE_EXEC_TIMEOUT.toString());
        logger.debug("The fshMetaPhaseExecTimeout = " + fshMetaPhaseExecTimeout);
	    JSONObject dfsjob = (JSONObject)receivedInfo.get(DFSProtocolConstants.PROTO_DFS_SEARCH_STR.toString());
	    
	    // Only the first entry of the sources array is used as the search tree handed to
	    // DFSPhaseFacilitator.
	    this.dfsSearchAST = dfsjob.getJSONArray("sources").getJSONObject(0);
	    logger.debug("dfsSearchAST=" + this.dfsSearchAST);
	    // A request that carries federated info switches on federated handling: isFshExecution
	    // makes runInternal run the meta phase, and loadFSHInfo fills the dataset and provider
	    // maps. loadFSHInfo reads from the fshInfo field, so it must run after that field is
	    // assigned.
	    if(receivedInfo.has(DFSProtocolConstants.PROTO_DFS_FSH_INFO.toString())){
	        isFshExecution = true;  
	        fshInfo = JsonObject.fromJSONObject(receivedInfo.getJSONObject(DFSProtocolConstants.PROTO_DFS_FSH_INFO.toString()),new String[]{"password"});
	        logger.debug("The FSH blob-->" + fshInfo.toString());
	        loadFSHInfo(receivedInfo.getJSONObject(DFSProtocolConstants.PROTO_DFS_FSH_INFO.toString()));
	    }

	    this.jscs = jscs;
	    this.br = br; 
	    this.rawosToSplunk = rawos; 
	    // The writer wraps the same raw stream that the dispatcher later writes frames to. The ack
	    // line goes through this writer first, and the dispatcher only starts after that exchange.
	    this.bw = new BufferedWriter(new OutputStreamWriter(rawos, StandardCharsets.UTF_8));
	    this.remoteSidToNumPeers = new HashMap<String, Integer>();
	    this.maxKeepAliveTime = 0;
	    this.maxNumKeepAlive = 0;
        this.dfsExecutionState = DFSExecutionState.UNKNOWN;
        com.splunk.df.search.compute.spark.SparkUtils.getSparkHome(splunkConf);
        this.fshJobsMapInfo = new FSHJobsMapInfo();
        this.fshEventCount = 0L;
        this.dfwToDfcAuthRetryTimes = dfcParamsObj.getDfwToDfcAuthRetryTimes();
        this.sslConfigServerSocketBacklogSize = dfcParamsObj.getSslConfigServerSocketBacklogSize();
        this.rdinServerSocketBacklogSize = dfcParamsObj.getRdinServerSocketBacklogSize();

	    logger.info(String.format("Number of cores: %d, indexers: %d, executor memory in mbs: %d, driver memory in mbs: %d", dfcNumCores, this.numberOfSplunkPeers, dfcExecutorMemMbs, dfcDriverMemMbs));
	}

    /**
     * Datasets are keyed by their position in the datasets array, starting at 0, and every dataset
     * gets the same headN taken from the SRI. Providers are keyed by their federated.provider
     * name, so a repeated name keeps the last entry. scaledfshMaxSriCntr defaults to 5 when
     * absent.
     */
    private void loadFSHInfo(JSONObject jsonObject) {
        datasetInfoMap = new HashMap<Integer,FederatedDataSetInfo>();
        deploymentInfoMap = new HashMap<String,FederatedDeploymentInfo>();
        // Retrieve the list of datasets being federated
        JSONObject fshObject = fshInfo.getJSONObject("fshServiceAccountInfo");
        JSONArray dataSetArray = fshObject.getJSONArray("datasets");
        for(int i=0;i<dataSetArray.length();i++){
            JSONObject element = dataSetArray.getJSONObject(i);
            FederatedDataSetInfo federatedDataSetInfo = new FederatedDataSetInfo(
                    element.getString("dataset"),
                    element.getString("search"),
                    element.getString("federated.provider"),
                    i);
            
            //Attach headN command if any to the federated dataset
            federatedDataSetInfo.setHeadN(getHeadN(searchResultsInfo.getSRI()));
            datasetInfoMap.put(i,federatedDataSetInfo);
        }
        JSONArray deploymentArray = fshObject.getJSONArray("providers");    
        for(int i=0;i<deploymentArray.length();i++){
            JSONObject element = deploymentArray.getJSONObject(i);
            FSHSplunkExecutionType executionType;
            // A missing or empty executionMode becomes UNDEFINED. Any other value is upper-cased
            // and must match an FSHSplunkExecutionType constant, otherwise valueOf throws
            // IllegalArgumentException.
            if(element.has("executionMode")){
                if(element.getString("executionMode") == null || element.getString("executionMode").equals("")){
                    executionType = FSHSplunkExecutionType.UNDEFINED; 
                }else{
                    executionType = FSHSplunkExecutionType.valueOf(element.getString("executionMode").toUpperCase());
                }
            }else{
                executionType = FSHSplunkExecutionType.UNDEFINED;
            }
            FederatedDeploymentInfo federatedDeploymentInfo = new FederatedDeploymentInfo(
                    element.getString("ip"),
                    element.getInt("splunk.port"),
                    element.getString("federated.provider"),
                    element.getString("splunk.serviceAccount"),
                    element.getString("password"),
                    element.getString("splunk.app"),
                    element.getInt("scaledfshMaxRemotePipeline"),
                    executionType,
                    element.has("scaledfshMaxSriCntr")?element.getLong("scaledfshMaxSriCntr"):5L);
            deploymentInfoMap.put(element.getString("federated.provider"),federatedDeploymentInfo);
       }
    }

    /**
     * Returns the SRI time field parsed from its string form, or null when the SRI lacks the
     * field. A non-numeric string throws NumberFormatException from the Double constructor.
     */
    private static Double getSRITimeValue(SearchResult searchResultsInfo, FieldMeta field){
    	if (searchResultsInfo.containsField(field)) {
    		String val = (String)searchResultsInfo.getFieldValue(field);
    		return new Double(val);
    	}
    	return null;
    }

    /**
     * Picks how many records the rdout side is expected to produce. The MAX_NUM_RDOUT_RECORDS
     * environment variable overrides everything. Otherwise a non-positive estimate yields 0, and a
     * positive one is multiplied by the rdin boost. Low latency without boostPartitions resets the
     * boost to 1.0, boostPartitions squares it, and the result is never below 1.0. Example: an
     * estimate of 1,000,000 with boost 1.5 and boostPartitions gives 2.25 and 2,250,000 records.
     * In low latency mode without boosting it stays 1,000,000.
     */
    private static long getMaxRdOutRecords(long estimatedEventCount, boolean lowLatencyMode, boolean boostPartitions) {
        long numRdoutRecs = ComputeEngineConstants.DEFAULT_NUM_RDOUT_RECORDS; 
        String temp = System.getenv("MAX_NUM_RDOUT_RECORDS"); 
        if (temp != null) {
            numRdoutRecs = Long.valueOf(temp).longValue(); 
            logger.info(String.format("Setting the max rdout records to: %d based on envvar, this will override event count estimation from splunkd", numRdoutRecs)); 
        }
        else {
            if (estimatedEventCount <= 0) {
                logger.info(String.format("Setting the max rdout records to 0 as event count estimation from splunkd is 0")); 
                return 0L; 
            }
            double rdinBoost = Utils.getRdinBoost(); 
            if (lowLatencyMode && !boostPartitions) {
                // in low latency mode, we don't want partition amplification
                rdinBoost = 1.0; 
                logger.info(String.format("Rdin boost set to 1 since execution in low latency mode and there is no explicit instruction to boost partitions for | stats dc kind of processing")); 
            }
            if (boostPartitions) {
                rdinBoost *= rdinBoost; 
                logger.info(String.format("Rdin boost enhanced by a factor of itself since the query has | stats dc kind of processing: %.2f", rdinBoost)); 
            }
            rdinBoost = Math.max(1.0, rdinBoost); // cannot reduce the estimated count deduced from indexer heads
            numRdoutRecs = (long) (estimatedEventCount * rdinBoost); 
            logger.info(String.format("Setting the max rdout records to: %d based on estimation count from splunkd, boost: %.2f", numRdoutRecs, rdinBoost)); 
        }

        return numRdoutRecs; 
    }

    /**
     * Search and rest commands count as generating commands, and reaching one ends the upward walk
     * in getHeadSource.
     */
    private static boolean isGeneratingCommand(CommandNode cn) {
        return cn instanceof SearchCommand || cn instanceof RestCommand;
    }

    /**
     * Walks up the source chain and returns the first HeadCommand it meets. The walk ends with
     * null at a generating command or at a node with no source. Each parent is tested for being a
     * HeadCommand before it is itself tested as generating. Example: rdout ← eval ← head ← search
     * returns the head, while rdout ← eval ← search returns null once the search node is reached.
     */
    private static HeadCommand getHeadSource(CommandNode cn) {
        if (isGeneratingCommand(cn)) {
            logger.info(String.format("stopping since command node is a generating command: %s", cn.getCommandName())); 
            return null; 
        }

        CommandNode parent = cn.getSource(); 
        if (parent == null) {
            return null; 
        }

        if (parent instanceof HeadCommand) {
            return (HeadCommand) parent; 
        }

        return getHeadSource(parent); 
    }

    /**
     * Estimates the partition count for one rdout command. If a head command sits upstream, at
     * most limit × numPeers records can arrive, so the record estimate is lowered to that: a head
     * of 10 on 4 peers caps 1,000,000 expected records at 40. A limit of -1 or zero peers leaves
     * the estimate unchanged. The rdout node's partition keys give the field count, and
     * defaultPartitionCount turns records and fields into partitions. Any node other than
     * RdOutCommand is rejected with a RuntimeException.
     */
    private static int getRdinPars(ExecutionHints hints, CommandNode cn, long rdinRecs, int numPeers) {
        if (!(cn instanceof RdOutCommand)) {
            throw new RuntimeException(String.format("expected rdout command node but got %s", cn.getClass().getName())); 
        }

        RdOutCommand rcn = (RdOutCommand) cn; 
        HeadCommand hc = getHeadSource(rcn); 
        long maxHead = -1; 
        if (hc != null) {
            maxHead = Long.parseLong(hc.getLimit().toString()); 
            if (maxHead > -1 && numPeers > 0) {
                long totalRecs = maxHead * numPeers;
                rdinRecs = Math.min(totalRecs, rdinRecs);
                logger.info(String.format("capping number of recs from rdout to: %d based on pre-head assumption, and num index peers: %d, pre-head on each indexer: %d", rdinRecs, numPeers, maxHead)); 
            } 
        }

        HashSet<String> parKeys = Utils.getPartitionKeys(rcn); 
        int numFields = parKeys.size(); 
        logger.info(String.format("number of fields in rdout command node: %d, the fields are: %s", numFields, parKeys.toString())); 
        int numPars = hints.defaultPartitionCount(rdinRecs, numFields);
        return numPars; 
    }

    /**
     * The federated counterpart of getRdinPars. There is no rdout node or head cap here, so the
     * caller supplies the record count and the largest field count across datasets.
     */
    private static int getRdInPartitionsForFSH(ExecutionHints hints, long rdInRecs, int numFields){
        logger.info(String.format("Number of records %d and fields %d", rdInRecs, numFields));
        int numPars = hints.defaultPartitionCount(rdInRecs, numFields);
        return numPars; 
    }

    /* Whether remote search logs should be downloaded */ 
    private static boolean getRemoteDownloadMode(SearchResult searchResultsInfo) {
        if (searchResultsInfo.containsField(ComputeEngineConstants.FETCH_REMOTE_SEARCH_LOG)) {
            String frsl = (String)searchResultsInfo.getFieldValue(ComputeEngineConstants.FETCH_REMOTE_SEARCH_LOG); 
            // Downloads are on for "enabled", and for "disabledSavedSearches" only when the SRI
            // marks the search as not saved. Any other value, or a missing saved-search field in
            // that mode, leaves them off.
            if (frsl.equals("enabled") || (frsl.equals("disabledSavedSearches") && searchResultsInfo.containsField(ComputeEngineConstants.IS_SAVED_SEARCH) && !Boolean.valueOf((String)searchResultsInfo.getFieldValue(ComputeEngineConstants.IS_SAVED_SEARCH)))) 
                return true; 
        }
        return false; 
    }

    /**
     * The HEAD_N value in the SRI is a string that is parsed as an int; without it, the constant
     * default applies. loadFSHInfo attaches the result to every federated dataset.
     */
    private static int getHeadN(SearchResult searchResultsInfo) {
        if (searchResultsInfo.containsField(ComputeEngineConstants.HEAD_N))
            return Integer.parseInt((String)searchResultsInfo.getFieldValue(ComputeEngineConstants.HEAD_N));
        return ComputeEngineConstants.HEAD_N_DEFAULT;
    }
	/**
	 * Drives one search end to end, and the order of steps matters. The low latency check runs
	 * before any Spark context is built. The federated meta phase fills the in-flight map before
	 * scaled phase generation reads it. Receivers must exist before rdout commands get their host
	 * ports. The ack and run exchange must finish before peer counts are assigned. The dispatcher
	 * is started before dispatchResults feeds it, and it is awaited before the engine is closed.
	 */
	@Override
	protected Object runInternal() throws Exception {

		ComputeEngine engine = null;
        long start = System.currentTimeMillis();

        logger.info(String.format("Dfs search executor: running new search: sid: %s", this.sid));
        SidMetaInfoUtil.getInstance().init(this.sid, this.shSignature); 
        // datasetInfoMap is still null here when the request carried no federated info.
        dfsPhaseFacilitator = new DFSPhaseFacilitator(dfsSearchAST, datasetInfoMap);
        boolean canExecuteInLowLatencyMode = dfsPhaseFacilitator.canExecuteInLowLatencyMode();
        // Low latency mode requested by the caller is a hard requirement. A phase with unsupported
        // commands fails the search rather than falling back to Spark.
        if (lowLatencyMode && !canExecuteInLowLatencyMode) {
            String message = String.format("sid: %s needs to execute in low latency mode but contains unsupported commands in low latency mode: %s", sid, dfsPhaseFacilitator.getUnsupportedCmdsInLowLatencyMode().toString());
            logger.error(message);
            throw new RuntimeException(message);
        }

		logger.info(String.format("low latency mode: %b, can execute dag in low latency mode: %b", lowLatencyMode, canExecuteInLowLatencyMode));

        // Only the Spark path creates a Java Spark context and reports job info to the
        // coordinator. Low latency mode instead gets a scratch directory, published through a
        // system property.
        if (!lowLatencyMode) {
            this.jscs[0] = com.splunk.df.search.compute.spark.SparkUtils.createJavaSparkContext(dfcParamsObj);
            dfc.sendDfsJobInfo(receivedInfo, sid);
            lowLatencyMode = false; 
            logger.info("spark context constructed since dfs is not executing in low latency mode");
        }
        else {
            String lowLatencyScratch = Utils.createScratchDirectory(); 
            System.setProperty("low.latency.computation.scratch.directory", lowLatencyScratch);
            logger.info(String.format("scratch directory for low latency execution: %s", lowLatencyScratch));
        }

        // setEngineContext fills this context before the first engine is built from it.
        ComputeEngineContext ctx = new ComputeEngineContext();
        this.setEngineContext(ctx);
        this.savedCtxForFailure = ctx; // will be used in case of failure
         

        ComputeEngineConstants.EngineType engineType = ComputeEngineConstants.EngineType.SPARK; 
        if (lowLatencyMode) {
            engineType = ComputeEngineConstants.EngineType.SPLUNK; 
            logger.info("execution will happen in low latency mode");
        }
	    // This first engine is used only for the empty datasets and the receiver setup. A second
	    // engine is built from the same context once baseInputDD and the peer and search counts
	    // have been added.
	    engine = ComputeEngineFactory.getInstance().newInstance(engineType, ctx);
        logger.info(String.format("compute engine type constructed: %s", engine.getClass().getName()));

	    // Hints are read from the context after the engine has been built from it. The partition
	    // estimates in the switch below use them, while dispatchResults tolerates them being
	    // absent.
	    ExecutionHints hints = (ExecutionHints) ctx.get("execution.hints");
   
        /* Federation meta processing phase: Executes dag for phase 1 of federated execution: fetch candidate datasets based on the datacond */ 
    
        if(isFshExecution){
            long metaProcessingStart = System.currentTimeMillis();
            fshMetaPhaseExecutor = new FSHMetaPhaseExecutor();
            inFlightScaledPhaseGenerationMap = new HashMap<String, DFSPhaseFacilitator>();
            logger.info(String.format("The number of federated datasets is %d", datasetInfoMap.size()));
            fshExecutorDD = fshMetaPhaseExecutor.executeDistributedMetaPhase(engine.emptyDataset(),datasetInfoMap,deploymentInfoMap,inFlightScaledPhaseGenerationMap,fshMetaPhaseExecTimeout,dfcParamsObj);
            logger.info(String.format("FSH MetaProcessing time taken=%d milliseconds.",System.currentTimeMillis()-metaProcessingStart));
        } 
        
        // Scaled generation is chosen only when a meta phase ran and reported scaled execution.
        // Without federated info, checkIfScaledExecution is false.
        if(checkIfScaledExecution()){
            logger.info("DFS search has federated scaled executions.");
            dfsPhaseFacilitator.generatePhasesForScaledExecution(fshJobsMapInfo,inFlightScaledPhaseGenerationMap);
        }else{
            dfsPhaseFacilitator.generatePhases(fshJobsMapInfo);
        } 

        int numberOfRemoteSearches = dfsPhaseFacilitator.getNumberOfRemoteSearches();
        int numberOfFSHSearches = fshJobsMapInfo.getNumberOfFederatedSearch();
        DistributedDataset root = null;
        Pair<DistributedDataset, List<HostPort>> receiversAndHostPorts = null;
        DistributedDataset receiversdd = null;
        HashMap<String, Integer> federatedSidToNumPeers = null;
        // Filled by estimateFederatedEventCount with each federated sid's field count, then handed
        // to the engine as fshRemoteFieldNumMap.
        HashMap<String, Integer> logicalToFieldNum = new HashMap<String, Integer>();;
        Pair<Integer, Long> pInfo = null;
        List<HostPort> hostPortsList = null;
        assert(numberOfRemoteSearches >= 0);
        assert(numberOfFSHSearches >= 0);
        ArrayList<RemoteSearchInfo> remoteSearchInfoArrayList = new ArrayList<RemoteSearchInfo>();
        // Defaults for the partition size and count. Every handled branch of the switch overwrites
        // both.
        long parSize = Long.MAX_VALUE; 
        int numPars = 1; 
        // Stays -1 when TLS is off or when the keystore provider server fails to start. That
        // failure is only logged, and -1 is still passed to the receiver setup.
        int keyStoreProviderPort= -1;
        
        // Start the SSLConfig Provider server thread if TLS is enabled in local deployment
        if(SSLConfig.getInstance().isTlsEnabled()){
            try{
                keyStoreProviderPort = NIOTls.startSSLConfigInfoProviderServer(sid, dfcIpAddress, searchExecutorSes, dfc, searchResultsInfo, sslConfigServerSocketBacklogSize);
            }catch(Exception ex){
                logger.error("Error starting the keystore info provider");
                logger.error(ex.getMessage());
            }
        }       
           
        // Get dfs_remote_search_timeout from conf parameters.
        // and add into ComputeEngineContext
        long dfsRemoteSearchTimeoutSecs = dfcParamsObj.getDfsRemoteSearchTimeoutSec();  
        ctx.addContext("DFS_REMOTE_SEARCH_TIMEOUT_SECS", dfsRemoteSearchTimeoutSecs);
        logger.info("dfs_remote_search_timeout (in second) = "+ dfsRemoteSearchTimeoutSecs);

        // Post Phase Generation
        dfsExecutionState = dfsPhaseFacilitator.getCurrentDFSExecutionState();
        boolean boostPartitions = dfsPhaseFacilitator.shouldBoostPartition();
        logger.info("Post Phase Facilitation DFS execution state:"+dfsExecutionState.toString()); 
        
        // A one-element array, so estimatePartitionForLocalDep can report that the record estimate
        // was cut to the hint maximum. After the handshake, runInternal then marks the context as
        // partial.
        boolean[] partialExecution = new boolean[1]; 
       
        ArrayList<String> remoteSidList=null;
        switch(dfsExecutionState){    
            // Local cluster only: partitions are sized from the local estimate and receivers are
            // built with the local event count. Each rdout command is then pointed at the
            // receivers' host ports. This branch passes false where the federated branches pass
            // true to createReceiversDD.
            case LOCAL_ONLY:
                assert(numberOfRemoteSearches > 0);
                assert(numberOfFSHSearches == 0);
                remoteSidList = dfsPhaseFacilitator.getRemoteSidList();
                pInfo = estimatePartitionForLocalDep(remoteSearchInfoArrayList, remoteSidList, hints,numberOfRemoteSearches, lowLatencyMode, boostPartitions, partialExecution);
                numPars = pInfo.first();
                parSize = pInfo.second();
                root = engine.emptyDataset();
                
                receiversAndHostPorts = ReceiversDDFactory.createReceiversDD(root, dfwReceivingDataPort, dfwReceivingDataPortCount, numPars, keyStoreProviderPort, this.dfcIpAddress, this.dfcNumCores, false , this.dfcCoresPerExecutor, this.dfcNumExecutors, engine,estimatedEventCount, lowLatencyMode, this.dfcDriverCores, dfwToDfcAuthRetryTimes, rdinServerSocketBacklogSize);
                receiversdd = receiversAndHostPorts.first(); // receiversdd used to fetch the records from the workers.
                hostPortsList = receiversAndHostPorts.second();
                dfsPhaseFacilitator.updateRDoutWithListeners(hostPortsList); // Once we get the list after receiversdd creation, update the rdouts.
                break;

            // Federated only: the federated estimate supplies partition count and size. It also
            // fills remoteSearchInfoArrayList and logicalToFieldNum and accumulates fshEventCount
            // for the receivers. For scaled execution, the rdout listeners and search info are
            // updated with the receiver host ports before the trigger. executeFSHTrigger then
            // starts the federated searches and returns peers per base sid.
            case FEDERATED_ONLY:
                assert(numberOfRemoteSearches == 0);
                assert(numberOfFSHSearches > 0);
                remoteSidList = dfsPhaseFacilitator.getFSHRemoteSidList();
                assert(!fshJobsMapInfo.isEmpty());
                pInfo = estimateFederatedEventCount(remoteSearchInfoArrayList,remoteSidList,fshJobsMapInfo,logicalToFieldNum,hints);
                numPars = pInfo.first();
                parSize = pInfo.second();
                root = engine.emptyDataset();
                
                receiversAndHostPorts = ReceiversDDFactory.createReceiversDD(root, dfwReceivingDataPort, dfwReceivingDataPortCount, numPars, keyStoreProviderPort, this.dfcIpAddress, this.dfcNumCores, true , this.dfcCoresPerExecutor, this.dfcNumExecutors, engine,fshEventCount, lowLatencyMode, this.dfcDriverCores, dfwToDfcAuthRetryTimes, rdinServerSocketBacklogSize);
                receiversdd = receiversAndHostPorts.first(); // receiversdd used to fetch the records from the workers.
                hostPortsList = receiversAndHostPorts.second();
                
                if (this.checkIfScaledExecution()) {
                    fshJobsMapInfo.updateRDoutwithListenersForScaledFSH(hostPortsList);
                    fshJobsMapInfo.populateFederatedSearchInfo(inFlightScaledPhaseGenerationMap, searchResultsInfo.getSRI(), datasetInfoMap, deploymentInfoMap);
                    logger.info("******************************************");
                    fshJobsMapInfo.dumpFSHMap();
                    logger.info("******************************************");
                }
             
                // trigger the federated searches and get the number of peers per base sid
                federatedSidToNumPeers = FSHTriggerDDFactory.executeFSHTrigger(fshExecutorDD,datasetInfoMap,fshJobsMapInfo.getFSHSerializableJobsInfo(),hostPortsList,originalUser,searchResultsInfo.getSRI(),dfsRemoteSearchTimeoutSecs);
                assert(federatedSidToNumPeers != null);
                ctx.addContext("fshRemoteFieldNumMap",logicalToFieldNum);
                break;
            // Mixed mode sizes both sides. The local estimate runs with low latency and boosting
            // forced off. The partition counts of the two estimates are added, and the larger
            // partition size is kept. Example: 8 local and 4 federated partitions, with sizes
            // 125,000 and 50,000, give 12 partitions of size 125,000. The receivers get the
            // federated plus the local event count.
            case MIXED_MODE:
                // Local cluster remote searches together with federated searches.
                assert(numberOfRemoteSearches > 0);
                assert(numberOfFSHSearches > 0);
                remoteSidList = dfsPhaseFacilitator.getRemoteSidList();
                pInfo = estimatePartitionForLocalDep(remoteSearchInfoArrayList, remoteSidList, hints,numberOfRemoteSearches, false, false, partialExecution);
                numPars = pInfo.first();
                parSize = pInfo.second();

                remoteSidList = dfsPhaseFacilitator.getFSHRemoteSidList();
                assert(fshJobsMapInfo.isEmpty());

                pInfo = estimateFederatedEventCount(remoteSearchInfoArrayList,remoteSidList,fshJobsMapInfo,logicalToFieldNum,hints);
                numPars += pInfo.first();
                parSize = Math.max(parSize,pInfo.second());
                root = engine.emptyDataset();
                long totalEventCount = fshEventCount + estimatedEventCount;
                
                receiversAndHostPorts = ReceiversDDFactory.createReceiversDD(root, dfwReceivingDataPort, dfwReceivingDataPortCount, numPars, keyStoreProviderPort, this.dfcIpAddress, this.dfcNumCores, true , this.dfcCoresPerExecutor, this.dfcNumExecutors, engine,totalEventCount, lowLatencyMode, this.dfcDriverCores, dfwToDfcAuthRetryTimes, rdinServerSocketBacklogSize);
                receiversdd = receiversAndHostPorts.first(); // receiversdd used to fetch the records from the workers.
                hostPortsList = receiversAndHostPorts.second(); 
                dfsPhaseFacilitator.updateRDoutWithListeners(hostPortsList);
                

                //update hostports for scaled fsh
                if(this.checkIfScaledExecution()){
                    fshJobsMapInfo.updateRDoutwithListenersForScaledFSH(hostPortsList);
                    fshJobsMapInfo.populateFederatedSearchInfo(inFlightScaledPhaseGenerationMap, searchResultsInfo.getSRI(), datasetInfoMap, deploymentInfoMap);
                }

                // Start the federated search execution.
                federatedSidToNumPeers = FSHTriggerDDFactory.executeFSHTrigger(fshExecutorDD,datasetInfoMap,fshJobsMapInfo.getFSHSerializableJobsInfo(),hostPortsList, originalUser, searchResultsInfo.getSRI(), dfsRemoteSearchTimeoutSecs);
                assert(federatedSidToNumPeers != null);
                ctx.addContext("fshRemoteFieldNumMap",logicalToFieldNum);
                break;
            case UNKNOWN:
                throw new UnsupportedOperationException("Phase generation failed, DFS execution state unknown.");
        }

        // numberOfSplunkPeers has to be set here.
        this.numberOfSplunkPeers = this.sendResponseAndReceive(); // sends the response and receives search messages from SSP
        logger.info(String.format("Updated the number of splunk indexer peer based on response from sh: %d", this.numberOfSplunkPeers));
        // Zero can arise only in local-only mode, from an empty or all-zero splunkpeers list,
        // because the other states always return 1.
        if(this.numberOfSplunkPeers == 0){
            throw new DFSException(logger, "Number of indexers is 0 so shutting down the search.");
        }
        
        if(partialExecution[0] == true){
            ctx.addContext("DFS_PARTIAL_EXECUTION",true);
            logger.info("setting execution in partial mode");    
        }

        logger.info(String.format("The number of searches being registered for execution in the data layer in remoteSearchInfoArrayList is=%d.",remoteSearchInfoArrayList.size()));
        
        // Fills in the peer counts that the estimators left as -1. Local sids take their count
        // from the map built from the search head's reply. Federated and scaled sids are mapped to
        // their base sid and take the count the trigger returned for it; a missing entry fails the
        // search.
        for(int i=0;i<remoteSearchInfoArrayList.size();i++){
            RemoteSearchInfo currInfo = remoteSearchInfoArrayList.get(i);
            if(!currInfo.isFSH() && !currInfo.isScaledFSH()){
                int numPeers=this.remoteSidToNumPeers.get(currInfo.sid()).intValue();
                currInfo.setNumPeers(numPeers);
                logger.info(String.format("Number of peers sending results in Local cluster sid=%s is %d",currInfo.sid(),numPeers));
            }else{
                String baseSid = fshJobsMapInfo.lookupBaseSid(currInfo.sid());
                if(baseSid!=null && federatedSidToNumPeers.containsKey(baseSid)){
                    currInfo.setNumPeers(federatedSidToNumPeers.get(baseSid));
                    logger.info(String.format("For base sid=%s the number of peers is set to=%d, this helps in tracking the number of query finished",baseSid,federatedSidToNumPeers.get(baseSid)));
                }else{
                    throw new DFSException(String.format("BaseSid=%s is a FSH search but the number of peers is missing",baseSid));
                }
            }
        }

        RemoteSearchInfo[] remoteSearchInfos= new RemoteSearchInfo[remoteSearchInfoArrayList.size()];
        remoteSearchInfoArrayList.toArray(remoteSearchInfos);
        
        // The base input dataset reads from the receivers for every registered remote search,
        // using the parSize chosen by the estimates.
        DistributedDataset baseDD = BaseInputDDFactory.createInputDD(receiversdd, remoteSearchInfos, parSize, ctx);
     
	    logger.info(String.format("base dd object: %s", baseDD));
	    // Stored as a pair with the partition size. runOnFailure reads this entry back through
	    // savedCtxForFailure, so its presence marks that the input stage was built.
	    ctx.addContext("baseInputDD", new Pair<DistributedDataset, Long> (baseDD, parSize)); 
        ctx.addContext("numSplunkIndexers", this.numberOfSplunkPeers); 
        ctx.addContext("numRemoteSearches", (numberOfFSHSearches + numberOfRemoteSearches)); 
        logger.debug(String.format("Number of remote searches set into context: %d", numberOfRemoteSearches)); 

        // Built again so the engine sees baseInputDD, numSplunkIndexers and numRemoteSearches,
        // which were added to the context after the first engine was created.
        engine = ComputeEngineFactory.getInstance().newInstance(engineType, ctx);

        boolean[] shutdownDispatch = new boolean[1];
        shutdownDispatch[0] = false;
        // The capacity of 10 gives back-pressure: sendToDispatchQueue retries its offer every
        // second until the dispatcher frees a slot or an abort is flagged.
        LinkedBlockingDeque<ChunkToDispatch> chunkDispatchQueue = new LinkedBlockingDeque<ChunkToDispatch>(10);
        
        // Set by the dispatcher's runOnFailure. dispatchResults checks it for every row and
        // sendToDispatchQueue checks it while waiting, so producer work stops once the writer has
        // failed.
        final Throwable[] abort = new Throwable[1];
        // asynchronous sender
        ListenableFuture dispatchFuture = this.searchExecutorSes.submit(new DFCCallable() {

            private int currentKeepAliveCount = 0;
            @Override
            protected Object runInternal() throws Exception {
                
                boolean shutdownRequested = false; 
                long lastTransmitTime = System.currentTimeMillis();

                // Each turn polls for up to 10 ms. An empty poll either finishes the stream, arms
                // shutdown, sends a keep-alive or loops again, and a real chunk resets the
                // keep-alive count. Shutdown takes two empty polls: the first sees
                // shutdownDispatch and sets shutdownRequested, and the next writes the end marker
                // and closes the stream. Chunks queued before the flag are therefore still sent.
                while (true) {
                    long curTime = System.currentTimeMillis(); 
                    ChunkToDispatch chunkToDispatch = chunkDispatchQueue.poll(10, TimeUnit.MILLISECONDS);
                    long pollingTime = System.currentTimeMillis() - curTime;
                    if (pollingTime > 1000){
                        logger.debug("Time spent to poll from dispatch queue: " + pollingTime);
                    }
                    if (chunkToDispatch == null) {
                        if (shutdownRequested) {
                            logger.debug("Shutting down dispatcher since shutdown had been requested and no more chunks left to process");
                            // Write data end marker 
                            ByteBuffer bb = ByteBuffer.allocate(4);
                            bb.putInt(0);
                            byte[] endMarkerBuff = bb.array();
                            rawosToSplunk.write(endMarkerBuff);
                            // close
                            rawosToSplunk.flush();
                            rawosToSplunk.close();
                            return null; 
                        }
                        if (shutdownDispatch[0]) {
                            logger.debug("Requesting shutdown of dispatch thread after all remaining result chunks are sent to splunkd"); 
                            // keep the output stream open
                            shutdownRequested = true; 
                        }
                        long timeSinceLastTransmit = System.currentTimeMillis() - lastTransmitTime;
                        // Keep-alives go out only before shutdown is armed, and only after more
                        // than maxKeepAliveTime milliseconds without a transmission. With a limit
                        // of 4, four consecutive keep-alives are sent with no real chunk between
                        // them; at the next idle interval the count is 4, which is not below the
                        // limit, so the search fails with a DFSException.
                        if (!shutdownRequested && timeSinceLastTransmit > maxKeepAliveTime) {
                            if (this.currentKeepAliveCount >= maxNumKeepAlive)
                                 throw new DFSException(logger, String.format("Search timed out, dfc has sent %d keep alive; maxKeepAliveTime %d", currentKeepAliveCount,maxKeepAliveTime));
                           chunkToDispatch = getKeepAlive();  
                           currentKeepAliveCount++;
                           logger.info("Sending keep alive number: "+ currentKeepAliveCount + " at " + System.currentTimeMillis());
                        } else {
                            continue; 
                        }
                    } else {
                        currentKeepAliveCount = 0;
                    }

                    String payload; 
                    // The frame body is the header, a newline and the SRI CSV, followed by the
                    // results CSV only when the chunk reports a non-zero result set size.
                    if (chunkToDispatch.getSRSetSize() == 0)
                        payload = String.format("%s\n%s",chunkToDispatch.getHeader(), chunkToDispatch.getSri()); 
                    else
                    payload = String.format("%s\n%s%s", chunkToDispatch.getHeader(), chunkToDispatch.getSri(), chunkToDispatch.getSrSet());
                    byte[] payloadToSend = payload.getBytes(StandardCharsets.UTF_8); 
                    int sizeOfPayload = payloadToSend.length; 

                    // write size (reversed)
                    ByteBuffer bb = ByteBuffer.allocate(4);
                    bb.putInt(sizeOfPayload); 
                    byte[] sizebuff = bb.array(); 
                    ArrayUtils.reverse(sizebuff); 
                    rawosToSplunk.write(sizebuff); 

                    // write payload
                    rawosToSplunk.write(payloadToSend);

                    rawosToSplunk.flush();
                    // Only completed writes move lastTransmitTime, keep-alive frames included, so
                    // idle time is measured from the last frame of any kind.
                    lastTransmitTime = System.currentTimeMillis(); 
                }
            }

            @Override
            protected Object runOnFailure(Throwable t) {
                logger.error(String.format("error executing search: %s", t.getMessage()), t); 
                if (!(t instanceof DFSException))
                    t = new DFSException(logger, String.format("Error caused while sending chunk to splunk search process , error cause=%s", t.getMessage()));
                abort[0] = t;
                searchResultsInfo.sendEndofSearchErrorSRI(Thread.currentThread(),t);
                DFSSearchExecutor.this.dfc.informMasterDfcShutdown(); 
                return t; 
            }

            private boolean isCached = false; 
            private ChunkToDispatch keepAlive; 
            
            // Builds the keep-alive once and then reuses it: an SRI-only chunk whose CSV header is
            // the cached SRI keys and whose single record holds the SRI values at build time. The
            // values are copied by position from the map's value order, so they match the header
            // only while that order matches the cached keys. Later SRI changes do not reach the
            // cached keep-alive.
            private ChunkToDispatch getKeepAlive() throws Exception {
                if (!isCached) {
                    // construct one
                    FieldMeta[] sriKeys = getSriKeys(searchResultsInfo.getSRI());
                    
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    BufferedWriter chunkWriter = new BufferedWriter(new OutputStreamWriter(baos));
                    final CSVPrinter csvPrinter = CSVFormat.DEFAULT.withHeader(SearchResultsWriter.convert(sriKeys)).print(chunkWriter); 
                    Object[] sriValues = new Object[sriKeys.length];
                    
                    System.arraycopy(searchResultsInfo.getSRI().getDataMap().values().toArray(), 0, sriValues, 0, sriKeys.length);
                    csvPrinter.printRecord(sriValues);

                    csvPrinter.flush();
                    String sriPayload = new String(baos.toByteArray());
                    keepAlive = new ChunkToDispatch(sriPayload, new String()); 
                    isCached = true; 
                }                 
                return keepAlive;
           }
        });
        
        //Retrieve the releaseVersion 
        SplunkReleaseVersion version = dfc.getSplunkVersion();
        logger.debug("Splunk version:"+version.toString());

	    logger.info("Compute Engine executing the following search "+dfsPhaseFacilitator.getDFSPhase().accept(new DfsSplFormatter()));
	    // Builds the result dataset for the final phase; dispatchResults pulls its rows later.
	    DistributedDataset srdd = engine.executeBatchSearch(dfsPhaseFacilitator.getDFSPhase());
        HashMap<String,Pair<String,String>> remoteSidToDataSetDeployment = new HashMap<String, Pair<String,String>>();
        // The map from remote sid to dataset and deployment is needed only when federated searches
        // ran, to label their metrics in getSri. In local-only mode it stays empty.
        if(!dfsExecutionState.equals(DFSExecutionState.LOCAL_ONLY)){
            populateFSHMetricsLookup(remoteSidToDataSetDeployment,fshJobsMapInfo);
        } 
	    logger.info(String.format("+++++++++++++++++++ created dag for sid: %s, about to run dispatch results", sid));
	    // dispatchResults only queues chunks and sets shutdownDispatch. The following get blocks
	    // until the dispatcher has returned, which happens after it writes the end marker, and
	    // only then is the engine closed.
	    this.dispatchResults(engine, srdd, chunkDispatchQueue, shutdownDispatch, abort, sid, ctx, remoteSidToDataSetDeployment);

        //wait for successful completing of dispatch
        dispatchFuture.get();

        logger.info(String.format("Sid: %s: all srs dispatched to splunkd, hence shutting down the search executor, total time taken: %d millis", sid, System.currentTimeMillis() - start));
        engine.close();
        logger.info(String.format("engine closed so will shutdown the jvm process: sid: %s", sid));
		return null;
	}

    /**
     * False whenever no meta phase ran, since fshMetaPhaseExecutor is created only for federated
     * requests.
     */
    private boolean checkIfScaledExecution(){
        if(this.fshMetaPhaseExecutor!=null && this.fshMetaPhaseExecutor.checkIfScaledExecution()){
            return true;
        }
        return false;
    }

    /**
     * Maps every federated sid in the jobs map to its dataset name and the deployment that serves
     * that dataset, so getSri can label incoming metrics. A sid listed under two datasets keeps
     * the last pair.
     */
    private void populateFSHMetricsLookup(HashMap<String,Pair<String,String>> remoteSidToDataSetDeployment,FSHJobsMapInfo fshJobsMapInfo) {
        Iterator<Map.Entry<String, HashMap<String, ArrayList<CommandNode>>>> fshMapIterator = fshJobsMapInfo.getIterator();
        while (fshMapIterator.hasNext()) {
            Map.Entry<String, HashMap<String, ArrayList<CommandNode>>> fromIterator = fshMapIterator.next();
            String dataset = fromIterator.getKey();
            for (Map.Entry<String, ArrayList<CommandNode>> entry : fromIterator.getValue().entrySet()) {
                String sid = entry.getKey();
                String deployment = Utils.getDeploymentForDataSet(dataset,datasetInfoMap);
                remoteSidToDataSetDeployment.put(sid,new Pair<String,String>(dataset,deployment));
            }
        }
    }


    @Override
    protected Object runOnFailure(Throwable t) throws Exception {
        logger.error(String.format("error received while running search executor: %s", t.getMessage()), t); 
        
        if (!ackSent) {
            logger.error("Exception encountered prior to sending acknowledgement response for search query"); 
            searchResultsInfo.sendAckError(Thread.currentThread(), t); 
        }
        else if (!exceededTimeout) {
            if(!processedLogs){
               //savedCtxForFailure has context
               Pair<DistributedDataset,Long> pair = (Pair<DistributedDataset,Long>) savedCtxForFailure.get("baseInputDD");
               if(pair==null){
                  //exception is thrown from base input dd i.e the map task of rdin 
               }else{
                   DistributedDataset srdd = pair.first();  
                   logger.error("Processing logs when an exception occurs");
                   processLogs(getSriListWithRetry(srdd.getsriDD()), Utils.isDownloadRemoteLogEnabled(savedCtxForFailure));
              }  
            }
            logger.error("Exception encountered during execution. Sending exception details to splunk search process"); 
            searchResultsInfo.sendEndofSearchErrorSRI(Thread.currentThread(), t); 
        }
    
        logger.error(String.format("Error running search: sid: %s, reason: %s", sid, t.getMessage()), t); 
        this.dfc.informMasterDfcShutdown(); 
        closeConnectionToSplunkdSCP(t); 
        return t; 
    }

    @Override
    protected void cleanup() {
        // call System.exit and shutdown this process
        dfc.informMasterDfcShutdown(); 
        logger.info(String.format("Bye - Will shutdown dfc process since search is over, dfc id: %s", this.sid)); 
        System.exit(0);
    }

    /**
     * Copies sizing, identity and configuration values into the context under fixed string keys
     * read by the compute engines. The start and end times are put as null when the SRI lacks
     * them. SplunkConfSetter adds settings from splunkConf last.
     */
    private void setEngineContext(ComputeEngineContext ctx){
        if (this.jscs[0] != null)  {
            ctx.addContext("java.spark.context", this.jscs[0]); 
            logger.info("set spark context into compute engine context"); 
        }
        ctx.addContext("numCores", this.dfcNumCores);
        ctx.addContext("driver.cores", this.dfcDriverCores);
        ctx.addContext("sid", this.sid);
        ctx.addContext("executor.memory.mbs", this.dfcExecutorMemMbs); 
        ctx.addContext("driver.memory.mbs", this.dfcDriverMemMbs); 
        ctx.addContext("cores.per.executor", this.dfcCoresPerExecutor); 
        ctx.addContext("dfc.concurrent.searches", this.dfcConcurrentSearches);
        ctx.addContext("MAX_REDUCE_PARTITION_SIZE", this.maxReducePartitionSize); 
        ctx.addContext("externalSource", "RdinTransformer"); 
        ctx.addContext("splunkConf", this.splunkConf);
        
        /* add context for remote log download */ 
        ctx.addContext(ComputeEngineConstants.FETCH_REMOTE_SEARCH_LOG.toString(), getRemoteDownloadMode(this.searchResultsInfo.getSRI()));

    /* search time range */
	ctx.addContext(ComputeEngineConstants.SRI_START_TIME.toString(),getSRITimeValue(this.searchResultsInfo.getSRI(),ComputeEngineConstants.SRI_START_TIME));
	ctx.addContext(ComputeEngineConstants.SRI_END_TIME.toString(),getSRITimeValue(this.searchResultsInfo.getSRI(),ComputeEngineConstants.SRI_END_TIME));
    
    SplunkConfSetter.setConfig(this.splunkConf, ctx);
    }

    /**
     * Sizes input partitions for the local cluster's remote searches. The expected record total is
     * capped at hints.maxRecords, and a cap flags partial execution. The i-th sid is paired with
     * the i-th rdout command, so both lists must share one order. The largest partition count and
     * the smallest partition size are kept: 1,000,000 records over 8 partitions gives 125,000, and
     * a second search with 20 partitions raises the count to 20 and lowers the size to 50,000.
     * Each sid is registered with -1 peers.
     */
    private Pair<Integer, Long> estimatePartitionForLocalDep(ArrayList<RemoteSearchInfo> remoteSearchInfoArrayList,ArrayList<String> remoteSidList,ExecutionHints hints,int numberOfRemoteSearches,boolean lowLatencyMode, boolean boostPartitions, boolean[] partialExecution){
        int numPartitions = 1;
        long parSize = Long.MAX_VALUE;
       
	    long maxRecords = getMaxRdOutRecords(this.estimatedEventCount, lowLatencyMode, boostPartitions);
     	long max = hints.maxRecords();

        if (maxRecords > max) {
            partialExecution[0] = true;
            logger.warn(String.format("will execute in partial mode since total records: %d is > max allowed records: %d", maxRecords, max));
            maxRecords = max; 
        }

        for(int i=0;i<numberOfRemoteSearches;i++){
           String curRemoteSid = remoteSidList.get(i);
           logger.debug(String.format("Remote sid: %s", curRemoteSid));

           // estimate partitions
           int lnumPars = getRdinPars(hints, dfsPhaseFacilitator.getRdOutCommand(i), maxRecords, this.numberOfSplunkPeers);
           numPartitions = Math.max(lnumPars, numPartitions);
           long lparSize = Math.max(1, maxRecords / lnumPars); 
           parSize = Math.min(parSize, lparSize);

           remoteSearchInfoArrayList.add(new RemoteSearchInfo(curRemoteSid,-1)); // -1: number of peers not known yet, set after the search head responds
           logger.info(String.format("Remote search to be executed: sid: %s, max recs expected: %d, number of partitions: %d, partition size: %d", curRemoteSid, maxRecords, lnumPars, lparSize));
        }
        return new Pair<Integer, Long>(numPartitions,parSize);
    }

    /**
     * Registers every federated search and sums the event estimates into the fshEventCount field.
     * For a sid marked for scaled execution, each sub-sid counts the dataset's full estimate once
     * and is registered as scaled; only the first sub-sid carries the parent sid. Other sids are
     * registered as plain federated searches. The sum goes through getMaxRdOutRecords with the
     * boost applied but not squared, and partitions use the largest field count. Example: two
     * plain sids of 500,000 events each, with a boost of 1.0, give 1,000,000 records.
     */
    private Pair<Integer, Long> estimateFederatedEventCount(ArrayList<RemoteSearchInfo> remoteSearchInfoArrayList,ArrayList<String> remoteSidList,FSHJobsMapInfo fshJobsMapInfo, HashMap<String,Integer> logicalToFieldNum,ExecutionHints hints){
        int numPartitions = 1; 
        long parSize = Long.MAX_VALUE; 
        int maxFshNumFields = 0;
        int sidCntr = 0;
        Iterator<Map.Entry<String, HashMap<String, ArrayList<CommandNode>>>> fshMapIterator = fshJobsMapInfo.getIterator();
        while (fshMapIterator.hasNext()) {
            Map.Entry<String, HashMap<String, ArrayList<CommandNode>>> fromIterator = fshMapIterator.next();
            String dataset = fromIterator.getKey();
            FederatedDataSetInfo dsInfo = Utils.getDataSetInfo(dataset, datasetInfoMap); 
            logger.info("Dataset under consideration for estimation ==>" + dataset);
            for (Map.Entry<String, ArrayList<CommandNode>> entry : fromIterator.getValue().entrySet()) {
                String curRemoteSid = entry.getKey();
                logger.info("The current remote SID ==>" + curRemoteSid); 
                if(fshJobsMapInfo.isSidCandidateForScaledExecution(curRemoteSid)){
                   ArrayList<String> remoteSids = fshJobsMapInfo.getSubSidsForRdin(curRemoteSid);
                   for(int i=0;i<remoteSids.size();i++){
                       fshEventCount+= dsInfo.getEstimatedEventCount();
                       maxFshNumFields = Math.max(maxFshNumFields,dsInfo.getNumFields());
                       if(i==0){
                          remoteSearchInfoArrayList.add(new RemoteSearchInfo(remoteSids.get(i),-1,false,true,curRemoteSid));
                       }else{
                          remoteSearchInfoArrayList.add(new RemoteSearchInfo(remoteSids.get(i),-1,false,true,null));
                       }
                       logicalToFieldNum.put(remoteSids.get(i),dsInfo.getNumFields());
                       logger.info("Adding Scaled FSH remote search sid==>"+ remoteSids.get(i) + "to the remoteSearchInfo Array" );
                   }
                }else{
                   fshEventCount+= dsInfo.getEstimatedEventCount();
                   maxFshNumFields = Math.max(maxFshNumFields,dsInfo.getNumFields());
                   remoteSearchInfoArrayList.add(new RemoteSearchInfo(curRemoteSid,-1,true,false,null));
                   logicalToFieldNum.put(curRemoteSid,dsInfo.getNumFields());
                   logger.info("Adding Regular remote search sid==>"+curRemoteSid + "to the remoteSearchInfo Array" );
                }
            }
        }
         
        logger.info(String.format("For federated datasets total event count=%d and number of fields=%d",fshEventCount,maxFshNumFields));
        long maxRecords = getMaxRdOutRecords(fshEventCount, false, false);
        int fshNumPartitions = getRdInPartitionsForFSH(hints, maxRecords, maxFshNumFields);
        parSize = Math.min(parSize, Math.max(1,maxRecords / fshNumPartitions));
        return new Pair<Integer,Long>(fshNumPartitions,parSize);
    }


    /**
     * Sends an error line when a cause is given, then closes the reader and the writer. Each step
     * catches its own failure, so a failed write or close does not stop the later closes.
     */
    private void closeConnectionToSplunkdSCP(Throwable t) {
        if (bw != null && t != null)  {
            try {
                bw.write(String.format("%s,error from dfc: %s\n", t.getMessage())); 
            } catch (Throwable t1) {
                logger.error(String.format("Error writing response to splunkd search child process: %s, reason: %s", this.sid, t.getMessage()), t); 
            }
        }

        if (br != null) {
            try {
                br.close(); 
            } catch (Throwable t1) {
                logger.error(String.format("Error closing read stream with splunkd search child process: sid: %s, reason: %s", this.sid, t1.getMessage()), t1); 
            }
        }

        if (bw != null) {
            try {
                bw.close(); 
            } catch (Throwable t1) {
                logger.error(String.format("Error closing write stream with splunkd search child process: sid: %s, reason: %s", this.sid, t1.getMessage()), t1); 
            }
        }
    }

    /**
     * Folds the per-executor SRIs into one. Empty SRIs are skipped, and the last non-empty one
     * becomes the result and receives the totals for unread records, records read, read time and
     * write time. Federated metrics are counted once per remote sid, labelled with dataset and
     * deployment, and joined with # together with a totals line. The second element pairs the
     * consolidated JSON, which is null when no metrics came, with the joined string.
     */
    private static Pair<SearchResult, Pair<JSONObject,String>> getSri(Iterator<SearchResult> sris,HashMap<String,Pair<String,String>> remoteSidToDataSetDeployment) {
        SearchResult retSr = null;
        long totalUnread = 0; 
        long totalRecs = 0; 
        long totalReadTime = 0; 
        long totalWriteTime = 0; 

        ArrayList<String> fshMetricsArray = new ArrayList<String>();
        long consolidatedEventCount = 0;
        long consolidatedScanCount = 0;
        long consolidatedResultCount = 0;
        HashSet<String> fshTracker = new HashSet<String>();
        JSONObject fshConsolidated = null;

        int numSris = 0; 
        boolean isAnyMetricNonScaled = false;
        long[] totalPartitionCutOffUnreadRecs = new long[1]; 
        int[] numExecutorsReportingCutOff = new int[1]; 
        long[] maxRdingTimeoutReported = new long[1]; 
        int[] numExecutorsReportingRdinTimeout = new int[1]; 
        while (sris.hasNext()) {
            numSris++; 
            SearchResult sr = sris.next();
            if(!sr.getDataMap().isEmpty()){
                retSr = sr;
                if (retSr.containsField(RDIN_NUM_UNREAD_SRS)) {
                    long unread = (long) retSr.getDataMap().get(RDIN_NUM_UNREAD_SRS);
                    totalUnread += unread; 
                }

                // The cache stats array holds the record count, write time and read time at
                // indexes 0, 1 and 2.
                if (retSr.containsField(RDIN_CACHE_READ_STATS)) {
                    long[] rdinstats = (long[]) retSr.getDataMap().get(RDIN_CACHE_READ_STATS);
                    totalRecs += rdinstats[0]; 
                    totalWriteTime += rdinstats[1]; 
                    totalReadTime += rdinstats[2]; 
                }

                if (retSr.containsField(RDIN_PARTIAL_EXECUTION_TIMEOUTS)) {
                    logger.warn(String.format("executor: %s reporting %d partial read timeouts", retSr.getFieldValue(RDIN_PARTIAL_EXECUTION_TIMEOUTS_EXECUTOR).toString(), retSr.getFieldValue(RDIN_PARTIAL_EXECUTION_TIMEOUTS))); 
                }

                DistributedMetrics.reportMetrics(retSr, totalPartitionCutOffUnreadRecs, numExecutorsReportingCutOff, maxRdingTimeoutReported, numExecutorsReportingRdinTimeout); 
                
                if (retSr.containsField(FSH_REMOTE_METRICS)) {
                    // De-serialize the FSHMetricInfoList and set into SR
                    FSHMetricsInfoList deserFSHMetricsInfoList = (FSHMetricsInfoList) retSr.getDataMap().get(FSH_REMOTE_METRICS);
                    List<FSHMetricsInfo> fshMetricsInfoList = deserFSHMetricsInfoList.getFshMetricsInfoArrayList();
                    Iterator<FSHMetricsInfo> itr = fshMetricsInfoList.iterator();
                    while(itr.hasNext()){
                        FSHMetricsInfo fshMetricsInfo = itr.next();
                        if(fshMetricsInfo == null){
                            logger.warn("FSH metrics is null, should not happen since dfs workers already filter out null metrics");
                        }else{
                            // We need to filter out doubly counted metric here
                            if(!fshTracker.contains(fshMetricsInfo.getRemoteSid())){
                                logger.info("Trying to populate FSH Metrics for sid==>"+fshMetricsInfo.getRemoteSid());
                                // Every reported sid must appear in the lookup built by
                                // populateFSHMetricsLookup, which supplies the dataset and
                                // deployment names.
                                Pair<String,String> info = remoteSidToDataSetDeployment.get(fshMetricsInfo.getRemoteSid());
                                fshMetricsInfo.setDataSetName(info.first());
                                fshMetricsInfo.setDeploymentName(info.second()); 
                                if(!fshMetricsInfo.isFshMetricsScaled() && !isAnyMetricNonScaled){
                                    isAnyMetricNonScaled = true;
                                }
                                consolidatedEventCount += fshMetricsInfo.getEventCount();
                                consolidatedResultCount += fshMetricsInfo.getResultCount();
                                consolidatedScanCount += fshMetricsInfo.getScanCount();
                                fshMetricsArray.add(fshMetricsInfo.toString());
                                fshTracker.add(fshMetricsInfo.getRemoteSid());
                            }
                        }
                    }
                }
            }
        }

        if (numExecutorsReportingCutOff[0] > 0 && totalPartitionCutOffUnreadRecs[0] > 0) {
            logger.warn(String.format("approximately %d executors reported about %d unread records due to partition cut off to avoid excessive memory pressures", numExecutorsReportingCutOff[0], totalPartitionCutOffUnreadRecs[0])); 
        }

        if (numExecutorsReportingRdinTimeout[0] > 0 && maxRdingTimeoutReported[0] > 0) {
            logger.warn(String.format("approximately %d executors reported %d millis max rdin timeout", numExecutorsReportingRdinTimeout[0], maxRdingTimeoutReported[0])); 
        }

        // Construct fshConsolidated_metrics
        // this is done only if we have seen some fsh metrics.
        StringBuilder sb = new StringBuilder();
        if (fshMetricsArray.size() > 0) {
            // The result count appears in the totals line and in the JSON only when at least one
            // metric is not scaled; with scaled metrics only, only the event and scan counts are
            // reported.
            if (isAnyMetricNonScaled) {
                fshMetricsArray.add(String.format("FSH Total Counts: totalEventCount=%d totalScanCount=%d totalResultCount=%d", consolidatedEventCount,consolidatedScanCount,consolidatedResultCount));
            } else {
                fshMetricsArray.add(String.format("FSH Total Counts: totalEventCount=%d totalScanCount=%d", consolidatedEventCount,consolidatedScanCount));
            }
            
            fshConsolidated = new JSONObject();
            fshConsolidated.put("_fsh_consolidated_event_count", consolidatedEventCount);
            fshConsolidated.put("_fsh_consolidated_scan_count", consolidatedScanCount);
            if (isAnyMetricNonScaled) {
                fshConsolidated.put("_fsh_consolidated_result_count", consolidatedResultCount);
            }
            for (int i = 0; i < fshMetricsArray.size(); i++) {
                sb.append(fshMetricsArray.get(i));
                if (i+1 < fshMetricsArray.size()) {
                    sb.append("#");
                }
            }
        }
        logger.info("FSH metrics collected at the DFC:"+sb.toString());
        logger.debug(String.format("Number of sris read: %d", numSris)); 

        // Add all the counters into the returned sri 
        if (retSr != null) {
            retSr.getDataMap().put(RDIN_NUM_UNREAD_SRS, totalUnread); 
            retSr.getDataMap().put(RDIN_TOTAL_RECS_READ, totalRecs); 
            retSr.getDataMap().put(RDIN_TOTAL_READ_TIME, totalReadTime); 
            retSr.getDataMap().put(RDIN_TOTAL_WRITE_TIME, totalWriteTime); 
        }
        Pair<JSONObject,String> toSend = new Pair<JSONObject,String>(fshConsolidated,sb.toString());
        return new Pair<SearchResult,Pair<JSONObject,String>>(retSr,toSend); 
    }

    /**
     * Only a streaming receiver needs closing; a bulk iterator or a null is left alone.
     */
    private static void close(Object receiver) throws IOException {
        if (receiver == null)
            return;

        if (receiver instanceof SearchResultsReceiverStreaming) {
            SearchResultsReceiverStreaming srr = (SearchResultsReceiverStreaming) receiver;
            srr.close(); 
        }
    }
    
    /**
     * Keeps the collection's iteration order, which for a key set decides the CSV column order.
     */
    private static FieldMeta[] convertToArray(Collection<FieldMeta> fields){
        FieldMeta[] fieldsMeta = new FieldMeta[fields.size()];
        Iterator<FieldMeta> iter = fields.iterator();
        int i=0;
        while(iter.hasNext()){
            FieldMeta field = iter.next();
            fieldsMeta[i] = field;
            i++;
        }   
        return fieldsMeta;
    }

    /**
     * Caches the key order of the first SRI passed in for the whole JVM, and later calls ignore
     * their argument. Callers copy SRI values by position, so the data map must keep the same keys
     * in the same order after that first call.
     */
    public static FieldMeta[] getSriKeys(SearchResult sri) {
        if(!isSRIKeysCached){
            HashMap<FieldMeta,Object> sriData = sri.getDataMap();
            Set<FieldMeta> sriKeys = sriData.keySet();
            sriKeysCached = convertToArray(sriKeys);
            logger.info("SRI Header " + Arrays.toString(sriKeysCached)); 
            isSRIKeysCached = true;
        }
        return sriKeysCached;
    }
 
    /**
     * A search for which no executor sent a non-empty SRI is failed with a DFSException.
     */
    private static Pair<SearchResult, Pair<JSONObject,String>> processSri(ArrayList<SearchResult> sris, String sid,HashMap<String,Pair<String,String>> remoteSidToDataSetDeployment) {
        Pair<SearchResult, Pair<JSONObject,String>> info = getSri(sris.iterator(),remoteSidToDataSetDeployment);
        SearchResult sri = info.first();
        if (sri == null) {
            throw new DFSException(logger, String.format("Could not find sri for search: sid: %s", sid)); 
        }

        logger.debug(String.format("SRI processing done, %s", sri.toString()));
        return info;
    }

    /**
     * Makes up to three attempts and waits 2000 ms after each failure. After the last failure it
     * returns an empty list, so log processing finds nothing instead of failing.
     */
    private static ArrayList<SearchResult> getSriListWithRetry(DistributedDataset dd) {
        for (int i = 0; i < EXECUTOR_LOGS_FETCH_RETRY_ATTEMPTS; i++){
            try {
                return getSriList(dd);
            } catch (Throwable t) {
                String errorMsg = String.format("Attempt to fetch logs from executor failed. Reason = %s . Will try %s more times.", t.getMessage(), (EXECUTOR_LOGS_FETCH_RETRY_ATTEMPTS - 1) - i);
                logger.error(String.format(errorMsg, t.getMessage()), t);
                try {
                    Thread.sleep(EXECUTOR_LOGS_FETCH_WAIT_TIME); 
                } catch (InterruptedException ie) {
                    logger.debug("Interrupted fetching logs from executor"); 
                }
                
            }
        }
        return new ArrayList<SearchResult>(); 
    }
    
    /**
     * Pulls every SRI of the dataset into memory in retrieval order.
     */
    private static ArrayList<SearchResult> getSriList(DistributedDataset dd) {
        ArrayList<SearchResult> srs = new ArrayList<SearchResult>(); 
        Iterator<SearchResult> itr = dd.retrieve(); 
        while (itr.hasNext()) 
            srs.add(itr.next());
        
        return srs; 
    }
    
    /*
     * Log tracking for QF presence: logs, per executor, the remote indexer
     * addresses whose QF was reported missing.
     */
    private static void processIPToQFMapping(ArrayList<SearchResult> sris) {
        
        // Does nothing unless tracking is enabled. Any error while reading the maps is logged and
        // swallowed, so it cannot fail a search that has already dispatched its results.
        if (!ReceiversDDFactory.enableIpToQFTracking())
            return; 
        try {
            logger.info("Processing indexer IP to QF mapping");
            HashMap<String, Set<String>> missingQF = new HashMap<String,Set<String>>(); 
            Iterator<SearchResult> sriIter = sris.iterator(); 
            while(sriIter.hasNext()) {
                SearchResult sr = sriIter.next();
                if(!sr.getDataMap().isEmpty() && sr.containsField(DFS_RECORD_IP_QF_MAPPING_FIELD)) { 
                    String executorHostKey = (String)sr.getFieldValue(DFS_IP_QF_MAPPING_HOSTKEY_FIELD); 
                    HashMap<String, Boolean> ipToQFMap = (HashMap<String, Boolean>) sr.getFieldValue(DFS_RECORD_IP_QF_MAPPING_FIELD); 
                    for (Map.Entry<String,Boolean> entry : ipToQFMap.entrySet()) {
                        // A false value marks that indexer address as missing QF for that
                        // executor. Missing addresses are grouped by executor host key and then
                        // logged with one warning each.
                        if (!entry.getValue()) {
                            // Found a missing QF 
                            Set<String> executorMissingQFs = missingQF.get(executorHostKey); 
                            if (executorMissingQFs == null) {
                                executorMissingQFs = new HashSet<String>(); 
                                missingQF.put(executorHostKey, executorMissingQFs); 
                            }
                            executorMissingQFs.add(entry.getKey()); 
                        }
                    }
                } 
            }
            for (Map.Entry<String, Set<String>> skippedQFEntries : missingQF.entrySet()) {
                Iterator<String> skippedQFs = skippedQFEntries.getValue().iterator(); 
                while (skippedQFs.hasNext()) {
                    logger.warn(String.format("QF Missing: ExecutorID: %s , Remote indexer address: %s", skippedQFEntries.getKey(), skippedQFs.next())); 
                }
            }
        } 
        catch(Exception ex) {
            logger.error("Error processing missing QFs", ex);
        }
    }

/* 
    remote log download context */ 
    private static boolean processLogs(ArrayList<SearchResult> sris, boolean downloadRemoteLog) {
    // Returns true whether or not logs were downloaded. Each SRI names a receiver field that holds
    // compressed log bytes, and the first bytes seen for each receiver are kept. Each entry is
    // inflated into DISPATCH_DIR/phase_dfs/remote_logs/<receiver>.dfs.log. A failed write is
    // logged, and the next file is still tried.
    if (!downloadRemoteLog)
           return true; 
    logger.debug("Gathering executor logs..");

    Iterator<SearchResult> logItr = sris.iterator();
           
    HashMap<FieldMeta, byte[]> remoteLogs = new HashMap<FieldMeta, byte[]>();
    while(logItr.hasNext()) {
        SearchResult sr = logItr.next();
        if(!sr.getDataMap().isEmpty() && sr.containsField(DFC_EXECUTOR_LOG)) {

            String receiver = (String)sr.getFieldValue(DFC_EXECUTOR_LOG);
                    FieldMeta fm = FieldMeta.newFieldMeta(receiver); 
                    if (sr.containsField(fm) && !remoteLogs.containsKey(fm))
            remoteLogs.put(fm, (byte[]) sr.getFieldValue(fm));
        }
    }

    File remoteLogDir = new File(new File(System.getProperty("DISPATCH_DIR"),"phase_dfs"), "remote_logs"); 
    // Now decompress each log file 
    Iterator<Map.Entry<FieldMeta, byte[]>> it = remoteLogs.entrySet().iterator();
    while (it.hasNext()) {
        Map.Entry<FieldMeta, byte[]> pair = it.next();
        String fileName = pair.getKey()+"."+"dfs.log";
        File remoteLogFile = new File(remoteLogDir, fileName);  

        try{
          writeToLogFile(pair.getValue(), remoteLogFile);
        }catch(Exception ex){
          logger.error("Exception writing log ",ex);
        }
        it.remove(); 
    }
    return true;
    }
    
    /**
     * Inflates zlib-compressed bytes while copying them into the file; FileUtils.openOutputStream
     * creates any missing parent directories.
     */
    private static void writeToLogFile(byte[] compressedContent, File remoteLogFile) throws IOException{

      InputStream bis = new ByteArrayInputStream(compressedContent);
      FileOutputStream fout = FileUtils.openOutputStream(remoteLogFile);

      OutputStream ios = new InflaterOutputStream(fout); 
      IOUtils.copy(bis, ios);
    }

    /**
     * Uses the widest of up to 100 sampled results as the field count. An empty sample, or one
     * whose results have no fields, gives 2.
     */
    private static int estimateNumFlds(DistributedDataset srdd) {
    List<SearchResult> sample = srdd.retrieve(100); 
    Iterator<SearchResult> iter = sample.iterator();
    int numFlds = -1; 
        while (iter.hasNext()) {
          SearchResult sr = iter.next(); 
          int srNumFlds = sr.getDataMap().size();
          numFlds = Math.max(srNumFlds, numFlds); 
        }
    if (numFlds < 1) {
        numFlds = 2; 
    }
        return numFlds; 
    }
    
    /**
     * Pulls the final rows and feeds them to the dispatcher. The result dataset is cached to disk
     * and counted first, because the count drives coalescing and the choice of receiver. SRIs are
     * retrieved and consolidated before any row, so their totals and federated metrics are in
     * every chunk's control record. It ends by processing logs and QF mappings and setting
     * shutdownDispatch. Any error closes the receiver and is rethrown as a DFSException.
     */
    @SuppressWarnings("rawtypes")
    private void dispatchResults(ComputeEngine engine, DistributedDataset srdd, LinkedBlockingDeque<ChunkToDispatch> chunkDispatchQueue, boolean[] shutdownDispatch, Throwable[] abort, String sid, ComputeEngineContext ctx, HashMap<String,Pair<String,String>> remoteSidToDataSetDeployment) {
        Iterator<SearchResult> srr = null; 
        try {
            logger.info(String.format("computed search results will be retrieved: sid: %s", sid)); 

            boolean firstSR = true; 
            // cache the final result dd
            srdd = srdd.cacheDisk(); 
            engine.setCurrentJobDescription(String.format("counting records before dispatching to search head (sid = %s)", sid));
            long count = srdd.count(); 
            logger.info(String.format("final results dd count: %d", count)); 
            
            // Unordered Spark results may be coalesced to fewer partitions. The hinted count,
            // raised to at least the core count, is applied only when it is below the current
            // partitioning. Example: with 200 partitions, a hint of 12 and 16 cores, the target is
            // 16 and coalesce runs; with 10 partitions nothing changes.
            if (!srdd.ordered() && !lowLatencyMode) {
                int numFlds = estimateNumFlds(srdd); 
                logger.info(String.format("estimated number of fields in the search results: %d", numFlds));  
                ExecutionHints hints = (ExecutionHints) ctx.get("execution.hints");
                if (hints != null) {
                    int numPars = hints.defaultPartitionCount(count, numFlds);
                    // ensure atleast as many cores
                    numPars = Math.max(this.dfcNumCores, numPars); 
                    if (numPars < srdd.partitions()) {
                        int oldPars = srdd.partitions(); 
                        srdd = srdd.coalesce(numPars); 
                        logger.info(String.format("reduced partition count of the results dd to: %d, previous: %d", srdd.partitions(), oldPars));  
                    } 
                    else {
                        logger.info(String.format("results dd num partitions: %d is less or equal to the calculated: %d hence will not change:", srdd.partitions(), numPars)); 
                    }
                }
            }
            logger.info(String.format("number of partitions in results dd: %d", srdd.partitions())); 
            
            DistributedDataset sriDD = srdd.getsriDD();
            logger.info(String.format("Number of partitions of the sri dd: %d", sriDD.partitions()));  
            
            if (Utils.isDfsElasticModeEnabled()) {
                engine.unconstrainedParallelism(false); 
                logger.info(String.format("set engine to constrained mode since sris would be retrieved from the workers with rdin receivers"));  
            }
            engine.setCurrentJobDescription(String.format("retrieving control information (sid = %s)", sid));
            long startSri = System.currentTimeMillis(); 
            Iterator<SearchResult> sriItr = sriDD.retrieve();
            ArrayList<SearchResult> sris = new ArrayList<SearchResult>(); 
            while (sriItr.hasNext()) {
                sris.add(sriItr.next()); 
            }
            logger.info(String.format("time taken to retrieve sris: %d millis", System.currentTimeMillis() - startSri)); 

            Pair<SearchResult, Pair<JSONObject,String>> sriInfo = processSri(sris, sid,remoteSidToDataSetDeployment);
            SearchResult consolidatedSri = sriInfo.first();
            // All four totals exist here because getSri writes them into the SRI it returns.
            long totalUnreadSrs = (long) consolidatedSri.getFieldValue(RDIN_NUM_UNREAD_SRS); 
            long totalRdinRecs = (long) consolidatedSri.getFieldValue(RDIN_TOTAL_RECS_READ); 
            long totalRdinReadTime = (long) consolidatedSri.getFieldValue(RDIN_TOTAL_READ_TIME); 
            long totalRdinWriteTime = (long) consolidatedSri.getFieldValue(RDIN_TOTAL_WRITE_TIME); 
            // These per-record costs feed only the debug log. With zero records read, the double
            // divisions give NaN or infinity instead of throwing.
            double rdinReadTimePerRec = (double) totalRdinReadTime / (double) totalRdinRecs; 
            double rdinWriteTimePerRec = (double) totalRdinWriteTime / (double) totalRdinRecs; 

            if (totalUnreadSrs > 0) {
                logger.warn(String.format("Rdin could not process all records (unread recs: %d) due to lack of read partitions", totalUnreadSrs)); 
            }

            logger.debug(String.format("num rdin recs: %d, write time: %d millis,  read time: %d millis, write millis per record: %.5f, read millis per record: %.5f", totalRdinRecs, totalRdinWriteTime, totalRdinReadTime, rdinWriteTimePerRec, rdinReadTimePerRec)); 
            //Check for fsh only execution state
            logger.info("DFS EXECUTION STATE: "+this.dfsExecutionState.toString());
            // Federated and mixed searches carry the consolidated JSON and the #-joined metrics
            // string in the SRI that is sent with each chunk.
            if(!dfsExecutionState.equals(DFSExecutionState.LOCAL_ONLY)){
                // Add the fshMetrics into the SRI
                Pair<JSONObject,String> fshInfo = sriInfo.second();
                searchResultsInfo.getSRI().getDataMap().put(FSH_CONSOLIDATED_METRICS, fshInfo.first());
                searchResultsInfo.getSRI().getDataMap().put(FSH_REMOTE_METRICS, fshInfo.second());
                logger.debug("Adding to SRI: " + sriInfo.second());
            }
          
        boolean[] toAddWarning = new boolean[]{false};
            // The unread count becomes a warning on the SRI. toAddWarning makes the next queued
            // chunk print its SRI record twice, and the flag is cleared after that chunk.
            if (totalUnreadSrs > 0) {
                String message = String.format("Number of SearchResults not processed is %d, please increase either DEFAULT_PARTITION_BOOST or DFS_RDIN_BOOST.", totalUnreadSrs); 
                searchResultsInfo.addWarning(message); 
                toAddWarning[0] = true; 
            }

            // send sri
            String[] sriKeys =  SearchResultsWriter.convert(getSriKeys(searchResultsInfo.getSRI()));

            logger.info(String.format("dag to be executed for fetching final search results: %s, number of records: %d", srdd.toString(), count)); 
            
            engine.setCurrentJobDescription(String.format("retrieving search results (sid=%s), records to fetch: %d", sid, count)); 

            // Outside low latency mode, a streaming receiver is used whenever TLS is on or the
            // count reaches Utils.getMaxLimitRecords(). Otherwise rows are fetched in bulk,
            // limited to maxSearchResultSize when that fits in an int.
            if (!lowLatencyMode && SSLConfig.getInstance().isTlsEnabled()) {
                srr = new SearchResultsReceiverStreaming(sid, srdd, maxSearchResultSize, this.dfcIpAddress, this.dfcParamsObj.getDfmMasterPort(), this.dfcParamsObj.getDfcId()); 
                logger.info(String.format("Will execute streaming reads since tls is enabled, number of records: %s", count)); 
            }
            else if (!lowLatencyMode && (count >= Utils.getMaxLimitRecords())) {
                srr = new SearchResultsReceiverStreaming(sid, srdd, maxSearchResultSize, this.dfcIpAddress, this.dfcParamsObj.getDfmMasterPort(), this.dfcParamsObj.getDfcId()); 
                logger.info(String.format("Will execute streaming reads since records are higher: %d", count));
            }
            else {
                if (maxSearchResultSize < Integer.MAX_VALUE) {
                    List<SearchResult> results =  srdd.retrieve((int) maxSearchResultSize); 
                    srr = results.iterator(); 
                } else {
                    srr = srdd.retrieve();
                }
                logger.info(String.format("Will bulk fetch since either low latency mode or the number of records is low: %d", count)); 
            }
            Iterator<SearchResult> srsItr = srr;

            ArrayList<SearchResult> toSendSRChunk = new ArrayList<SearchResult>(this.DEFAULT_MAX_SEARCH_RESULTS);

            HashSet<FieldMeta> srKeys = new HashSet<FieldMeta>();
            long srsCounter = 0L;
            long headerCost = 0L;
	    int numPrints = 100;
            // Stops at maxSearchResultSize rows even if more are available. Header keys are merged
            // across all rows seen so far, so a later chunk may have more columns than an earlier
            // one but never fewer.
            while (srsItr.hasNext() && srsCounter < maxSearchResultSize) {
               SearchResult sr = srsItr.next(); 
               srsCounter++; 
	       // Up to 100 rows are logged, and only when debug logging is enabled.
	       if (numPrints>0){
	       		if (logger.isDebugEnabled()){
               		    logger.info(String.format("Received sr: %s",sr.toString()));
			}
	       	    numPrints--;
	       }
               // if any of the sends fail due to serialization errors etc. the search is failed and terminated
               if (abort[0] != null) {
                  logger.error("DispatchQueue Thread has aborted, DFC will not be sending any more results to Splunk Search Process");
                  throw new IllegalStateException("DispatchQueue has shutdown, search:" + sid + " aborted; possible cause timeout.");
               }

               boolean keysChanged;
               long start = System.currentTimeMillis(); 
               // The time spent merging this row's keys into srKeys is added up for the cost log.
               keysChanged = Utils.updateHeaderFields(srKeys, sr); 
               headerCost += (System.currentTimeMillis() - start); 

               if(keysChanged) {
                  logger.debug(String.format("Search results keys have changed hence the header to search head would change: new keys: %s", srKeys.toString()));
               }
               if (firstSR) {
                   logger.debug("SR Header " + srKeys.toString()); 
                   firstSR = false; 
               }

               toSendSRChunk.add(sr);
               // push a full chunk to the dispatch queue
               if (toSendSRChunk.size() >= DEFAULT_MAX_SEARCH_RESULTS) {

                  sendToDispatchQueue(toSendSRChunk, searchResultsInfo.getSRI(), srKeys, sriKeys, chunkDispatchQueue, abort, toAddWarning);
                  logger.info(String.format("Pushed %d srs to splunkd dispatch queue, total srs dispatched till now: %d", toSendSRChunk.size(), srsCounter)); 

                  // clear the chunk
                  toSendSRChunk.clear();
               }
            }
            // Before the last, partly filled chunk is queued, the finished flag is set to true so
            // that chunk's control record reports completion.
            if (!toSendSRChunk.isEmpty()) {
                searchResultsInfo.getSRI().getDataMap().put(REMOTE_SEARCH_QUERY_FINISHED, new Boolean(true));
                sendToDispatchQueue(toSendSRChunk, searchResultsInfo.getSRI(), srKeys, sriKeys, chunkDispatchQueue, abort, toAddWarning);
                logger.info(String.format("Pushed %d srs to splunkd dispatch queue, total srs dispatched till now: %d", toSendSRChunk.size(), srsCounter)); 
                toSendSRChunk.clear();
            }

            logger.info(String.format("Will close the receiver since all records read"));
            close(srr);
            logger.info(String.format("Cost of processing header for all records: %d millis, number of records processed: %d", headerCost, count)); 
            logger.info(String.format("Search has ended and all possible search results (count: %d, actual srses received: %d) have been pushed to the dispatch queue", count, srsCounter)); 
            engine.setCurrentJobDescription(String.format("retrieving control information (sid = %s)", sid));
            // Check if the remote logs are allowed to be downloaded. 
            this.processedLogs = processLogs(sris, Utils.isDownloadRemoteLogEnabled(ctx));

            // Both passes reuse the SRIs fetched before the rows. Setting processedLogs just above
            // keeps runOnFailure from fetching logs again.
            processIPToQFMapping(sris); 
                    
            // shutdown dispatch 
            shutdownDispatch[0] = true;
            return; 
        } catch (Throwable t) {
               logger.error("Receiver error", t); 
               // The receiver is closed on failure too. A close error is only logged, so the
               // original cause is what gets rethrown.
               if (srr != null) {
                  try {
                      close(srr); 
                  } catch (Throwable t1) {
                     logger.error(String.format("Error closing the search results receiver, reason: %s, sid: %s", t1.getMessage(), sid)); 
                  }
               }
               throw new DFSException(logger, String.format("Error dispatching search results (sid=%s), reason=%s", sid, t.getMessage()), t); 
        } 
    }
     
     
    /**
     * Encodes one chunk as two CSV texts and queues it. The results CSV has the current key union
     * as its header, one row per result, blanks for absent or NullField values and newline-joined
     * multi-value arrays. The control CSV has the cached SRI keys as its header and one record of
     * SRI values. Queueing waits in one-second offers and fails with the dispatcher's error once
     * abort is set.
     */
    private void sendToDispatchQueue(ArrayList<SearchResult> toSendSRChunk, SearchResult sri, HashSet<FieldMeta> srkeys, String[] sriKeys, LinkedBlockingDeque<ChunkToDispatch> chunkDispatchQueue, Throwable[] abort, boolean[] toAddWarning) throws IOException, InterruptedException {

       // Send the data
       ByteArrayOutputStream baos = new ByteArrayOutputStream();

       
       BufferedWriter chunkWriter = new BufferedWriter(new OutputStreamWriter(baos, StandardCharsets.UTF_8));
       FieldMeta[] srKeysArr = convertToArray(srkeys);
       CSVPrinter csvPrinter = CSVFormat.DEFAULT
                          .withHeader(SearchResultsWriter.convert(srKeysArr))
                          .print(chunkWriter); 
      
       for (int i = 0; i < toSendSRChunk.size(); ++i) {
          HashMap<FieldMeta, Object> data = toSendSRChunk.get(i).getDataMap();
          for (int j = 0; j < srKeysArr.length; ++j) {
              FieldMeta key = srKeysArr[j];
              Object value = data.get(key);
              if (value == null || (value != null && value instanceof SearchResultFactory.NullField)){
                    // send blank field
                    csvPrinter.print("");
              } else {
                    // a multi-value cell is joined with newlines, as SearchResultsWriter does
                    csvPrinter.print(value instanceof Object[] ? org.apache.commons.lang.StringUtils.join((Object[]) value, "\n") : value);
             }
          }

          csvPrinter.println();
       }
       csvPrinter.flush();

       String srsPayload = new String(baos.toByteArray(), StandardCharsets.UTF_8); 
       // generate control info string
       baos = new ByteArrayOutputStream(); 
       chunkWriter = new BufferedWriter(new OutputStreamWriter(baos, StandardCharsets.UTF_8));
       csvPrinter = CSVFormat.DEFAULT
                          .withHeader(sriKeys)
                          .print(chunkWriter); 
       Object[] sriValues = new Object[sriKeys.length];
       // The data map must hold at least sriKeys.length entries, or arraycopy throws
       // ArrayIndexOutOfBoundsException. The values are taken in the map's iteration order.
       System.arraycopy(sri.getDataMap().values().toArray(), 0, sriValues, 0, sriKeys.length);
       csvPrinter.printRecord(sriValues); 
       // Add the Warning string if it is present
       if(toAddWarning[0]){
	        csvPrinter.printRecord(sriValues); // second copy
		toAddWarning[0] = false;
	    }

       csvPrinter.flush(); 
       String sriPayload = new String(baos.toByteArray(), StandardCharsets.UTF_8);

       // queue for dispatch to splunkd
       ChunkToDispatch chunkToDispatch = new ChunkToDispatch(sriPayload, srsPayload); 
       while (!chunkDispatchQueue.offer(chunkToDispatch, 1, TimeUnit.SECONDS)) {
          if (abort[0] != null) {
             throw new DFSException(logger, String.format("Aborting search results dispatch (sid: %s) since abort requested due to error: %s", this.sid, abort[0].getMessage()), abort[0]); 
          }
       }
    }
    
    /**
     * Performs the handshake with the search process. It writes an ACK line with the response JSON
     * and marks ackSent, then polls the reader every 10 ms for up to 900,000 ms, which is 15
     * minutes. It fails early if the socket reports that it is not connected. The reply must start
     * with the run-search token; that token and one separator character are stripped, and the rest
     * is parsed as JSON. Any failure is rethrown wrapped in a DFSException.
     */
    private int sendResponseAndReceive() {
        // construct the response
        
        JSONObject toSend = createResponseToSplunkSP();
        
        // send response 
        try{
            // send ack
            String payload = String.format("%s,%s\n", DFSProtocolConstants.PROTO_DFS_ACK.toString(), toSend.toString());
            bw.write(payload);
            bw.flush();
            logger.info(String.format("Payload sent to splunkd: %s", payload));

            ackSent = true; 
            
            // read response
            Instant start = Instant.now();

            while (!br.ready()) {
                if (Duration.between(start, Instant.now()).toMillis() > 900000L) {
                    exceededTimeout = true;
                    throw new DFSException("Timeout exceeded while waiting for trigger from Splunk search process to execute search \n");
                }

                if(!connection.isConnected()){
                    String error = String.format("connection closed: %s", this.sid);
                    throw new RuntimeException(error); 
                }
                
                try { 
                    Thread.sleep(10);
                } catch (Throwable t) {
                    //ignore
                }
            }

            String request = br.readLine(); 
            if (request == null) {
                throw new DFSException(logger, String.format("Splunkd returned null response: %s", this.sid)); 
            }
            
            logger.info("Splunk Search Process has started the distributed search execution, notifying DFC:request received at DFC from  Splunkd:--->"+request);

            // trim start command
            if (!request.startsWith(DFSProtocolConstants.PROTO_DFS_RUN_SEARCH.toString())) {
                throw new DFSException(logger, String.format("Received incorrect response from splunk search process: %s", request)); 
            }
            
            request = request.substring(DFSProtocolConstants.PROTO_DFS_RUN_SEARCH.toString().length() + 1); 
            logger.debug(String.format("Meta info received from sh (%s): %s", this.sid, request));
            // parse response
            JSONObject j = new JSONObject(request);
            int maxNumPeers = 0; 

            // Each entry has the form id:count, and the count is stored under
            // remote_<shSignature>_<id>, the key runInternal uses for local sids. Example: entries
            // a:3 and b:5 store two keys and give a maximum of 5.
            JSONArray a = j.getJSONArray("splunkpeers");
            for(int i=0;i<a.length();i++){ 
                String[] split = a.getString(i).split(":");
                int numPeers = Integer.parseInt(split[1]);
                this.remoteSidToNumPeers.put(String.format("remote_%s_%s", this.shSignature, split[0]), numPeers); 
                maxNumPeers = Math.max(maxNumPeers, numPeers); 
            }

            maxKeepAliveTime = (long) j.getDouble(DFSProtocolConstants.PROTO_DFS_KEEPALIVE.toString()); 
            maxNumKeepAlive = j.getInt(DFSProtocolConstants.PROTO_DFS_MAX_NUM_KEEPALIVE.toString()); 
            // A non-positive timeout falls back to 900 without the quarter division, giving
            // 900,000 ms. Otherwise a timeout of 300 becomes ceil(300/4) = 75 and then 75,000 ms.
            if (maxKeepAliveTime <= 0) {
                logger.warn("Invalid splunkd side time out specified: " + maxKeepAliveTime);
                maxKeepAliveTime = 900L;  
            }
            else {
                maxKeepAliveTime = (long) Math.ceil((double)maxKeepAliveTime/4.0); 
            }
            maxKeepAliveTime = maxKeepAliveTime * 1000; 
            // keep alive interval is a quarter of the splunkd side timeout, in millis

            if(this.dfsExecutionState!=DFSExecutionState.LOCAL_ONLY){
                return 1;
            }
            // return number of peers
            return maxNumPeers;
        } catch (Throwable t) {
            throw new DFSException(logger, "Error communicating with splunk search process", t); 
        } 
    }

    /**
     * Mixed mode answers with the local-cluster payload, so the search process is given the local
     * remote searches. Federated-only mode answers with empty sid and search lists, and an unknown
     * state throws.
     */
    private JSONObject createResponseToSplunkSP(){
        JSONObject response = null;
        switch(this.dfsExecutionState){
            case LOCAL_ONLY:// fall through
            case MIXED_MODE:
                response = createLocalOnlyJsonPayload();
                break;
            case FEDERATED_ONLY:
                response = createFederatedOnlyJsonPayload();
                break;
            case UNKNOWN:
                throw new UnsupportedOperationException("DFS:Unknown execution state.");
        }
        return response;
    }

    /**
     * Describes a phase with no local remote searches: the sid and search arrays stay empty, the
     * order is fixed to _time with ASC set to the string "false", and no parallelism restrictions
     * are sent. dfsExecutionMode is the enum ordinal, so reordering DFSExecutionState changes the
     * number that is sent.
     */
    private JSONObject createFederatedOnlyJsonPayload(){
        JSONObject obj = new JSONObject();
        JSONObject dfsObject = new JSONObject();
        dfsObject.put("dfsExecutionMode",this.dfsExecutionState.ordinal());
        dfsObject.put("dfsSearch", this.dfsPhaseFacilitator.getDFSPhase().accept(new DfsSplFormatter()));
        
        JSONArray sidList = new JSONArray();  
        dfsObject.put("remoteSID", sidList);

        JSONArray columnOrder = new JSONArray();
        for(String coOrder: this.dfsPhaseFacilitator.getColumnOrder()){
            columnOrder.put(coOrder);
        }
        dfsObject.put("columnOrder", columnOrder);

        JSONArray remoteSearchList = new JSONArray();  
        dfsObject.put("remoteSearches", remoteSearchList);
   
        JSONArray orderArray = new JSONArray();  
        JSONObject object5 = new JSONObject();
        object5.put("field", "_time");
        object5.put("ASC", "false");
        orderArray.put(object5);
        dfsObject.put("orderInfo", orderArray);

        JSONObject meta = new JSONObject();
        meta.put("isStartPaused", false);
        meta.put("allowRemoteTimeLine", false);
        meta.put("shouldShortCircuit",false);
        meta.put("isPrevPhaseOrdered", true);
        meta.put("FshOnlyExecution", this.dfsExecutionState == DFSExecutionState.FEDERATED_ONLY);
        meta.put("remoteParallelismRestrictions",new JSONArray());  

        dfsObject.put("metaInfo", meta);
        obj.put("dfsInfo", dfsObject);

        return obj;
    }

    /**
     * Fills the same structure from the phase facilitator: the sids to send, the column order, the
     * remote search strings, the per-phase sort fields, and the paused, short-circuit and
     * parallelism settings. ASC carries whatever getAscending returns. FshOnlyExecution is always
     * false here, because this payload is built only for the local-only and mixed states.
     */
    private JSONObject createLocalOnlyJsonPayload(){

        JSONObject obj = new JSONObject();
        JSONObject dfsObject = new JSONObject();
        dfsObject.put("dfsExecutionMode",this.dfsExecutionState.ordinal());
        dfsObject.put("dfsSearch", this.dfsPhaseFacilitator.getDFSPhase().accept(new DfsSplFormatter()));
        
        JSONArray sidList = new JSONArray();
        for(String sid: this.dfsPhaseFacilitator.getToSendSidList()){
            sidList.put(sid);
        }
        dfsObject.put("remoteSID", sidList);

        JSONArray columnOrder = new JSONArray();
        for(String coOrder: this.dfsPhaseFacilitator.getColumnOrder()){
            columnOrder.put(coOrder);
        }
        dfsObject.put("columnOrder", columnOrder);

        JSONArray remoteSearchList = new JSONArray();
        for (String search : this.dfsPhaseFacilitator.getRemoteSearchJobs()) {
            remoteSearchList.put(search);
            logger.debug(String.format("remote search: %s", search));
        }
        dfsObject.put("remoteSearches", remoteSearchList);
        
        JSONArray orderArray = new JSONArray();
        
        for(CommandOrderInfo coInfo: this.dfsPhaseFacilitator.getOrderForSearchPhases()){
            JSONObject object5 = new JSONObject();
            object5.put("field", coInfo.getOrderField());
            object5.put("ASC", coInfo.getAscending());
            orderArray.put(object5);
        }

        dfsObject.put("orderInfo", orderArray);

        JSONObject meta = new JSONObject();
        meta.put("isStartPaused", this.dfsPhaseFacilitator.isSearchStartPaused());
        meta.put("allowRemoteTimeLine", false);
        meta.put("shouldShortCircuit",this.dfsPhaseFacilitator.isShortCircuit());
        meta.put("isPrevPhaseOrdered", true);
        meta.put("FshOnlyExecution", this.dfsExecutionState == DFSExecutionState.FEDERATED_ONLY);
        meta.put("remoteParallelismRestrictions",new JSONArray(this.dfsPhaseFacilitator.getRemoteSearchParallelismRestrictions()));
        
        dfsObject.put("metaInfo", meta);
        obj.put("dfsInfo", dfsObject);

        return obj;
    }
}
