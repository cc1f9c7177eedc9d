package com.splunk.df.search;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.security.SSLConfig;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.DFSLogger;
import com.splunk.logging.HttpEventCollectorSender;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaSparkContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main DFC process: listens for requests from search and hands them off to search executors.
 */
public class DFSSearchCoordinator implements DFSSearchConstants {
    static Logger logger= DFSLogger.getLogger(DFSSearchCoordinator.class);
    //todo: do we need to have a state for DFC lifecycle or do we rely on the time out
    // and have the search executors be managed by a dfc state?

    /**
     * id of the DFC instance
     */
    private final String dfcId;
    /**
     * the port configured by user / system for DFC
     */
    private int dfsCoordinatorPort;
    /**
     * the port of the DFS master (DFM)
     */
    private final int dfsMasterPort;
    /**
     * the start port used by DFW to receive data from search peers
     */
    private final int dfwReceivingDataPort;
    /**
     * the number of ports the DFW can listen for rdin connections for parallelization
     */
    private final int dfwReceivingDataPortCount;

    /**
     * JavaSparkContext instance
     *  Held in an array so that the reference can be shared with and set by the search executors
     */
    private JavaSparkContext [] jscs = new JavaSparkContext[1];
    /**
     * search id of initial top level query that launched this dfc
     */
    private String initialSid ;
    /**
     * number of cores to DFC
     */
    private final int dfcNumCores;

    /**
     * number of executors
     */
    private final int dfcNumExecutors;
    /**
     * Executor JVM memory requirements
     */
    private final int dfcExecutorMemMbs;
    /**
     * DFC driver memory requirements
     */
    private final int dfcDriverMemMbs;
    /**
     * max number of concurrent searches that can run
     */
    private final int dfcNumConcurrentSearches;
    /**
     *  maximum size of the packet to be transferred over the socket
     */
    private final long maxSearchResultSize;
    /**
     * maximum number of rows to reduce in one reduce partition
     */
    private final long maxReducePartitionSize;

    /** splunk version details **/
    private final SplunkReleaseVersion splunkVersion ;
    private final String splunkConf;

    /** used to fill in searchResultInfo fields **/
    SearchResultInfoUtils searchResultInfoUtils;

    /**
     * Flag to indicate that shutdown is in progress based on spark context or dfm state
     */
    private Boolean shutdownInProgress = Boolean.FALSE;
    /**
     * Flag that indicates if DFS instrumentation is enabled
     */
    private boolean isDfsInstrumentationEnabled;

    /**
     * Enable fast path if low latency mode is enabled
     */
    private final boolean lowLatencyMode;

    /**
     * Original DFC parameters from which we can de-reference individual parameters.
     */
    private final DFCParams dfcParamsObj;

    /**
     * thread pool to handle incoming search requests
     */
    private final DFSExecutorService searchExecutorSes;


    /**
     * Creates the coordinator from the launch parameters and starts monitoring the compute engine
     * @param dfcParams DFC launch parameters
     */
    public DFSSearchCoordinator(DFCParams dfcParams) {
        this.dfcParamsObj = dfcParams;
        this.lowLatencyMode = dfcParams.getLowLatencyMode();
        this.dfcId= dfcParams.getDfcId();
        this.dfsCoordinatorPort= dfcParams.getDfcPort(); //the port on which DFC is started
        this.dfsMasterPort = dfcParams.getDfmMasterPort();
        this.maxSearchResultSize = dfcParams.getMaxSearchResultSize();
        this.maxReducePartitionSize = dfcParams.getMaxReducePartitionSize();
        this.dfwReceivingDataPort= dfcParams.getDfwReceivingDataPort();
        this.dfwReceivingDataPortCount = dfcParams.getDfwReceivingDataPortCount();
        this.initialSid = dfcParams.getSid();
        this.dfcNumCores = dfcParams.getDfcNumCores();
        this.dfcNumExecutors = dfcParams.getDfcNumExecutors();
        this.dfcExecutorMemMbs = dfcParams.getDfcExecutorMemMbs();
        this.dfcDriverMemMbs = dfcParams.getDfcDriverMemMbs();
        this.dfcNumConcurrentSearches =  dfcParams.getDfcNumConcurrentSearches();
        this.searchExecutorSes = new DFSExecutorService();
        this.splunkVersion = new SplunkReleaseVersion(dfcParams.getSplunkVersion());
        this.splunkConf = dfcParams.getSplunkConf();
        this.isDfsInstrumentationEnabled = dfcParams.isDfsInstrumentationEnabled();
        logger.info(String.format("executor memory mbs: %d, driver memory mbs: %d, num concurrent searches: %d",
                dfcExecutorMemMbs, dfcDriverMemMbs, dfcNumConcurrentSearches));
        //launch a task that monitors the status of the spark context and exits dfc if spark context is stopped
        startComputeEngineStateMonitoring();
    }

    /**
     * returns splunk version
     * @return splunk version object
     */
    public SplunkReleaseVersion getSplunkVersion() {
        return splunkVersion;
    }

    /**
     * Starts a thread that monitors the status of the compute engine
     * and depending on the state of the compute engine will shutdown the DFC.
     */
    private void startComputeEngineStateMonitoring() {
        searchExecutorSes.submit(new DFCCallable() {
            @Override
            public Object runInternal() throws Exception {
                while (true) {
                    JavaSparkContext sc =jscs[0];

                    if (sc != null && sc.sc().isStopped()) {
                        synchronized (shutdownInProgress) {
                            if ( !shutdownInProgress ) {
                                logger.info(String.format("since shutdown is not in progress will have to inform DFS master that DFC spark context is shutdown"));
                                //inform DFM that dfc has shutdown
                                informMasterDfcShutdown();
                            } else {
                                logger.info(String.format("DFC spark context has been shutdown but there is shutdown already in progress hence not informing the DFM again"));
                            }
                        }
                        logger.warn(String.format("dfc compute engine state is stopped hence will shutdown dfc for id: %s", dfcId));
                        System.exit(-1);
                    }

                    Thread.sleep(10000L);
                }
            }

            @Override
            public Object runOnFailure(Throwable throwable) throws Exception {
                //do nothing,
                return null;
            }
        });
    }

    /**
     * Maximum number of rdout records, can be overridden with the MAX_NUM_RDOUT_RECORDS env var
     * @return max number of rdout records
     */
    private static long getMaxRdOutRecords() {
        long numRdoutRecs = ComputeEngineConstants.DEFAULT_NUM_RDOUT_RECORDS ;
        String temp = System.getenv("MAX_NUM_RDOUT_RECORDS");
        if ( temp != null ) {
            numRdoutRecs = Long.valueOf(temp);
        }
        return numRdoutRecs;
    }

    /**
     * Function to bind the port for listening for the searches.
     * @param port port number from which to start
     * @return ServerSocket instance of the socket that's created
     */
    private static ServerSocket createListener(int port) {
        while (true) {
            if ( port > 65535 ) {
                throw new DFSException("Max allowed port to start dfc listener is reached.");
            }
            try {
                return new ServerSocket(port, 0, InetAddress.getByName(null));
            } catch (Throwable t) {
                logger.error(String.format("Could not start dfc listener on port: %d, will retry with next available port", port));
                port++;
            }
        }
    }

    /**
     * Starts the DFC listener, informs the DFM that the DFC is running, fetches the SSL config
     * and handles every incoming connection in a separate task until the listener stops.
     */
    public void execute() {
        ServerSocket listener = null;
        Socket socket = null;
        try {
            listener = createListener(dfsCoordinatorPort);
            dfsCoordinatorPort = listener.getLocalPort();
            logger.info(String.format("Started DFC listener on: %s", listener.getLocalSocketAddress().toString()));

            //inform the master that the DFC is running
            informMasterDfcRunning();
            getSSLConfigFromDFM();

            while ((socket = listener.accept()) != null) {
                logger.debug(String.format("Received connection on dfs search coordinator: %d", dfsCoordinatorPort));
                //todo: since a DFC can run multiple queries, need a scavenger thread to clean up state of any cached memory
                //that might be left over unless cache eviction is taking care of by Spark;
                //todo:  keep a cache of queries that have come through whose parsed representation will be prepared so
                //todo; that it can be quickly evicted
                //todo: see if this can be put into socket factory method
                boolean keepalive = socket.getKeepAlive();
                if ( !keepalive ) {
                    socket.setKeepAlive(true);
                }
                final Socket temps = socket;
                //handle the request in a separate task, ok to use blocking IO
                final long startConnect = System.currentTimeMillis();
                searchExecutorSes.submit(new DFCCallable() {
                    @Override
                    protected Object runInternal() throws Exception {
                        StringBuilder input = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(temps.getInputStream(),
                                StandardCharsets.UTF_8));

                        switch ( checkRequest(br, input)) {
                            case PROTO_DFS_NEW_SEARCH_REQUEST:
                                OutputStream rawos = temps.getOutputStream();
                                //hand off to search executor to handle a search coming from search peer
                                executeNewRequest(input, br, rawos, temps, startConnect);
                                break;
                            case PROTO_DFS_SHUTDOWN:
                                executeShutDown(input);
                                break;
                            case PROTO_DFS_SEARCH_COORDINATOR_UPDATE:
                                executeSearchUpdate();
                                break;
                            //invoked when the DFC status is queried
                            case PROTO_DFS_COORDINATOR_STATUS:
                                executeCoordinatorStatusRequest(new BufferedWriter(new OutputStreamWriter(temps.getOutputStream())));
                                break;
                            case PROTO_DFS_MONITOR_REQ:
                                //todo; implement open channel to respond to queries about running job etc
                                break;
                            default:
                                logger.error("Search sent incorrect message to DFS coordinator");
                                executeInvalidRequest();
                        }
                        return null;
                    }

                    @Override
                    protected Object runOnFailure(Throwable throwable) throws Exception {
                        SearchResultInfoUtils.sendAckError(Thread.currentThread(), temps.getOutputStream(), throwable);
                        //something went wrong, so notify dfm to cancel jobs associated with this dfc
                        informMasterDfcShutdown();
                        return null;
                    }
                });
            }
        } catch (Throwable t) {
            logger.error(String.format("Could not start dfc instance for id: %s", dfcId), t);
        } finally {
            try {
                if (listener != null) {
                    listener.close();
                }
            } catch (IOException e) {
                logger.error("Error Trying to close listener:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Function responsible for checking if the DFC instance can be shutdown
     * @return boolean indicating if it's ok to stop DFC
     */
    private static boolean canShutdownDfc() {
        boolean shutdown = true;
        String shutdownStr = System.getenv("DFS_CAN_SHUTDOWN_DFC");
        if ( shutdownStr != null ) {
            try {
                shutdown = Boolean.valueOf(shutdownStr);
            } catch (Throwable t) {
                logger.info(String.format("could not parse can shutdown envvar: %s, reason: %s", shutdownStr, t.getMessage()));
            }
        }
        return shutdown;
    }

    /**
     * Stops the spark context if shutting down the DFC is allowed
     * @param input arguments of the shutdown request
     */
    protected void executeShutDown(StringBuilder input) {
        boolean shutdownDfc = canShutdownDfc();
        if ( shutdownDfc ) {
            logger.info("DFC service shutdown requested:" + input);
            //turn off the running task at DFC level with spark
            if (jscs[0] != null) {
                jscs[0].stop();
            } else {
                //no spark context to stop (no search yet, or low latency mode): the monitor would never see it stop
                informMasterDfcShutdown();
                System.exit(0);
            }
        } else {
            logger.info(String.format("received request to shutdown dfc but ignored: %s", input));
        }
    }

    /**
     * No-op handler for invalid requests
     */
    private void executeInvalidRequest() {
        return;
    }

    private void executeSearchUpdate() {
    }

    /**
     * Notify DFM that the coordinator is running
     */
    private void informMasterDfcRunning() {
        logger.info("DFC has come up and notifying DFM --dfm port:" + dfsMasterPort);
        try {
            Socket toSend = new Socket ("127.0.0.1",dfsMasterPort);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(toSend.getOutputStream()));
            String payload = String.format("%s,%s,%d,%s,%d\n", DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE.toString(),
                    dfcId, DFSSearchCoordinatorState.RUNNING.ordinal(), initialSid, dfsCoordinatorPort);
            bw.write(payload);
            bw.flush();
            toSend.close();

        } catch (Throwable t) {
            logger.error(t);
            //todo: should we exit? since this means the master is gone
            throw new RuntimeException(t);
        }
    }

    /**
     * Notify DFM of the shutdown event so that it can clean up any state(s) rapidly
      */
    public void informMasterDfcShutdown() {

        try {
            synchronized (shutdownInProgress) {
                shutdownInProgress  = Boolean.TRUE;
            }
            logger.info(String.format("marked shutdown in progress so that we don't re-inform DFM when we discover that the DFC spark context has gone down"));
            long start = System.currentTimeMillis();
            Socket toSend = new Socket ("127.0.0.1",dfsMasterPort);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(toSend.getOutputStream()));
            String payload = String.format("%s,%s,%d,%s,%d\n", DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE.toString(),
                    dfcId ,DFSSearchCoordinatorState.SHUTDOWN.ordinal(), initialSid, dfsCoordinatorPort);
            bw.write(payload);
            bw.flush();
            toSend.close();
            logger.info(String.format("Informed DFS master that DFC will be shutdown: dfc id: %s, time taken: %d millis",
                    dfcId, (System.currentTimeMillis()-start) ));
        } catch (Throwable t) {
            logger.error(String.format("Could not inform master of dfc shutdown: %s", t.getMessage()), t);
            //we will not again throw an error
        }
    }

    /**
     *  obtain SSL configuration from DFM to be used by both DFC and DFW
     */

    private void getSSLConfigFromDFM() {
        try {
            Socket socketToGetSSLConfig = new Socket ("127.0.0.1",dfsMasterPort);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socketToGetSSLConfig.getOutputStream()));
            String payload = String.format("%s\n", DFSProtocolConstants.PROTO_DFS_SSL_CONFIG_REQ.toString());
            bw.write(payload);
            bw.flush();
            logger.info("Send SSLConfig Request");


            BufferedReader br = new BufferedReader(new InputStreamReader(socketToGetSSLConfig.getInputStream()));

            SSLConfig.getInstance(br.readLine());
            socketToGetSSLConfig.close();
            logger.info("Received SSLConfig Info");



        } catch (Throwable t) {
            logger.error("Cannot get SSLConfig from DFM", t);
            throw new RuntimeException(t);
        }
    }

    /**
     * Method used to respond to DFC status query from Splunk
     * @param writeToSplunkSearchProces writer to send the status to
     */
    private void executeCoordinatorStatusRequest(BufferedWriter writeToSplunkSearchProces) {
       logger.info(String.format("Received request for DFC status"));
        try {
            String payload = "dfc.running";
            if (jscs[0]!=null && jscs[0].sc().isStopped()) {
                payload="dfc.stopped";
                logger.warn(String.format("Compute engine context is stopped hence this DFC should be shutdown"));
            }
            writeToSplunkSearchProces.write(String.format("%s\n", payload));
            writeToSplunkSearchProces.flush();
            writeToSplunkSearchProces.close();
            //IMP:  have to shutdown DFC if the compute engine is stopped
            if (jscs[0]!=null && jscs[0].sc().isStopped()) {
              logger.warn(String.format("Shutting down dfc since compute engine is stopped"));
              System.exit(-1);
            }

        } catch (Throwable t) {
            logger.error(t);
            throw new RuntimeException(t);
        }

    }

    /**
     * Parses a new search request and submits a search executor for it
     * @param blob request arguments (JSON)
     * @param br reader of the connection
     * @param rawos output stream of the connection
     */
    private void executeNewRequest(StringBuilder blob, BufferedReader br, OutputStream rawos, Socket connection, long startConnect) throws JSONException {
        JSONObject dfsObject = new JSONObject(blob.toString());
        String searchId = dfsObject.getString(DFSProtocolConstants.PROTO_DFS_SID.toString());
        logger.info("Received search id"+searchId);
        // preset values in the searchResultInfo for this search, which will be used for every query (supply default values)
        SearchResultInfoUtils requestSriUtils = new SearchResultInfoUtils(rawos, getSearchResultsInfo((String) dfsObject.get(DFSProtocolConstants.PROTO_DFS_SRI.toString())));
        searchResultInfoUtils = requestSriUtils;

        long maxRdoutRecs = getMaxRdOutRecords();
        int numPars = Math.max(1, (int) (maxRdoutRecs / DEFAULT_RDIN_PARTITION_SIZE));
        logger.info(String.format("Number of rdout records: %d, total number of rdin partitions: %d", maxRdoutRecs, numPars));
        DFSSearchExecutor searchExecutor = new DFSSearchExecutor(this,  dfcParamsObj, searchId, dfsObject, br, rawos, jscs, connection, startConnect, dfcNumCores, dfcNumExecutors, dfcExecutorMemMbs,
                dfcDriverMemMbs, dfcNumConcurrentSearches, maxSearchResultSize, maxReducePartitionSize, dfwReceivingDataPort, dfwReceivingDataPortCount, splunkConf, searchExecutorSes, requestSriUtils, lowLatencyMode);
        searchExecutorSes.submit(searchExecutor);
    }

    /** Called by the search executor once it has built the Spark context of the search. */
    void sendDfsJobInfo(JSONObject dfsObject, String searchId) {
        if (jscs[0]!=null && isDfsInstrumentationEnabled) {
            String appId = jscs[0].sc().applicationId();
            String appName = jscs[0].appName();
            String sri  = dfsObject.getString("sri").replace("\\\"","\"");
            String dfsQuery = "";
            try {
                CSVParser csvParser = new CSVParser(new StringReader(sri), CSVFormat.DEFAULT.withHeader());
                List<CSVRecord> csvRecordList = csvParser.getRecords();
                dfsQuery = csvRecordList.get(0).get("_search");
                csvParser.close();
            } catch (Exception e) {
                logger.error("Exception Caught!!", e);
            }
            String url = jscs[0].sc().getConf().get("spark.metrics.conf.*.sink.splunk.url");
            String token = jscs[0].sc().getConf().get("spark.metrics.conf.*.sink.splunk.token");
            logger.info(String.format("DFS Instrumentation HEC Endpoint: %s", url));

            HttpEventCollectorSender splunkSender = new HttpEventCollectorSender(url, token, "",
                    "", 10000, 10, 10240, "sequential", getMetadata());
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("appId", appId);
            fields.put("appName", appName);
            fields.put("searchId", searchId);
            fields.put("dfsQuery", dfsQuery);
            splunkSender.send("", "dfsJobInfo","", "", fields, "", "");
            splunkSender.flush();
        }
    }

    /**
     * Deserializes the SRI string to searchResultInfo object
     * @param infocsv csv with a header row and a data row
     * @return the search result info
     */
    private SearchResult getSearchResultsInfo(String infocsv) {

        try {
            CSVParser parser = new CSVParser(new CharArrayReader(infocsv.toCharArray()), CSVFormat.DEFAULT);
            Iterator<CSVRecord> recs = parser.iterator();
            CSVRecord header = recs.next();
            CSVRecord data = recs.next();

            int size = header.size();
            SearchResult.SRHashMap<SearchResult.FieldMeta, Object> dataMap = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(size * 2);
            for (int i = 0; i < size; i++) {
                String field = header.get(i);
                String val = data.get(i);
                dataMap.put(SearchResult.FieldMeta.newFieldMeta(field), val);
            }
            parser.close();
            return SearchResultFactory.getInstance().createSearchResult(dataMap, new SearchResult.FieldMeta[0], new Object[0]);
        } catch (Throwable throwable) {
            throw new RuntimeException("Failed to deseralize searchResultsInfo");
        }
    }

    private Hashtable<String, String> getMetadata() {
        Hashtable<String, String> metadata = new Hashtable<String, String>();
        try{
            String host = InetAddress.getLocalHost().getHostName();
            metadata.put("host", host);
        } catch (Exception e) {}
        return metadata;
    }

    /**
     * Checks the incoming request to the coordinator port
     * @param br Buffered Reader to extract meta info from
     * @param arguments StringBuilder of chars to read into
     * @return the read protocol
     * @throws IOException
     */
    private DFSProtocolConstants checkRequest(BufferedReader br, StringBuilder arguments) throws IOException {
        DFSProtocolConstants status = null;

        String input = br.readLine();
        if (input.startsWith(DFSProtocolConstants.PROTO_DFS_NEW_SEARCH_REQUEST.toString())) {
            input = input.substring(DFSProtocolConstants.PROTO_DFS_NEW_SEARCH_REQUEST.toString().length()+1);
            status = DFSProtocolConstants.PROTO_DFS_NEW_SEARCH_REQUEST;
        } else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE.toString())) {
            input = input.substring(DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE.toString().length()+1);
            status = DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE;
        } else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SHUTDOWN.toString())) {
            status=DFSProtocolConstants.PROTO_DFS_SHUTDOWN;
            input = input.substring(DFSProtocolConstants.PROTO_DFS_SHUTDOWN.toString().length()+1);

        } else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_COORDINATOR_STATUS.toString())) {
            status=DFSProtocolConstants.PROTO_DFS_COORDINATOR_STATUS;
        }

        if (status == null) {
            status = DFSProtocolConstants.PROTO_DFS_INVALID_REQUEST;
        }

        arguments.append(input);
        return status;
    }

    /**
     * Joins the arguments with commas for logging
     * @param args arguments
     * @return comma separated arguments
     */
    private static String printArgs(String [] args) {
        StringBuilder sb = new StringBuilder();
        int len = args.length;
        for (int i = 0; i < len; i++) {
            String arg = args[i];
            sb.append(arg);
            if (i < len-1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public static void main(String [] dfsArgs) {

        String argsStr = printArgs(dfsArgs);
        logger.info("Data Fabric Search (DFS) Version: 1.1.1");
        if (logger.isDebugEnabled()){
            logger.info(String.format("data fabric coordinator launched with params [ %s ]", argsStr));
        }

        //register time at which we start up the dfc instance
        System.setProperty("DFC_START_TIME_MILLIS", String.valueOf(System.currentTimeMillis()));

        //DFCParams contains the object from DFSSearchDispatcher, e.g., memory requirements, cores, etc
        if ( dfsArgs.length  < 1) {
            throw new RuntimeException(String.format("DFC launched without path to application arguments!"));
        }

        try {
            String dfcParamPath = dfsArgs[0];
            String dfcParams = new String(Files.readAllBytes(Paths.get(dfcParamPath)));
            DFCParams dfcParamsObj = DFCParams.fromJson(dfcParams);
            if ( !dfcParamsObj.getLowLatencyMode()) {
                logger.debug(String.format("DFC parameters received from dfc search dispatcher: %s", dfcParamsObj.toString()));
            }

            //register time at which the dfc was launched
            long dfcLaunchTimeMillis = dfcParamsObj.getDfcLaunchTimeMillis();
            System.setProperty("DFC_LAUNCH_TIME_MILLIS", String.valueOf(dfcLaunchTimeMillis));
            System.setProperty("DFC_EXTRA_KRYO_CLASSES", dfcParamsObj.getExtraKryoClasses());

            //setup the coordinator
            DFSSearchCoordinator coord = new DFSSearchCoordinator(dfcParamsObj);
            coord.execute();

            //close spark context if not already stopped
            if (coord.jscs[0]!=null) {
                coord.jscs[0].stop();
            }

        } catch (Throwable t) {
            logger.error(String.format("Error starting DFC instance: %s", t.getMessage()), t);
            throw new RuntimeException(String.format("Could not start DFC: %s", t.getMessage()));
        }
    }

}
