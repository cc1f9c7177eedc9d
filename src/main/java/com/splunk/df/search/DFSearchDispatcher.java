/*
 * Handles one request from splunkd to run a search on a compute cluster. The constructor pulls
 * every setting out of the JSON payload into fields. runInternal then either finds a coordinator
 * already registered for the search id or reserves a slot and launches one through startDfc.
 * Coordinator entries live in a shared DFSResourceManager, and every add or remove on it happens
 * while synchronized on that manager, so concurrent dispatchers see one consistent count. startDfc
 * sizes driver and worker memory and cores from cluster info, search-head memory and environment
 * overrides, then polls until the coordinator is RUNNING. Outcomes go back to splunkd as ACK, WARN
 * or FAILED lines on the writer.
 */
package com.splunk.df.search;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.ast.DfsJsonParser;
import com.splunk.df.search.compute.ComputeEngineClusterInfo;
import com.splunk.df.search.compute.ComputeEngineClusterManagerFactory;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.DFSLicenseException;
import com.splunk.df.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DFSearchDispatcher class that handles request from splunkd,
 * starts a new DFC if needed, and once the DFC is running,
 * informs splunkd of the port it listens on.
 * 
 */
public class DFSearchDispatcher extends DFCRunnable implements DFSSearchConstants {
    /**
     * Shared by the instance code and every static getter below, which log each value they read.
     */
    final static Logger logger = Logger.getLogger(DFSearchDispatcher.class);
    /**
     * startDfc compares dfc_control_port only against this upper bound; no lower bound is checked.
     */
    public final static int MAX_ALLOWED_PORT = 65535;
    /**
     * Channel back to splunkd. Each message is a single newline-terminated, comma-separated line,
     * flushed right after writing.
     */
    private BufferedWriter writeToSplunk = null;
    /**
     * Set equal to the sid in the constructor. Together with executionType it is the key under
     * which DFSResourceManager stores this search's coordinator entry.
     */
    private String dfcId;
    private String dfsSid;
    /**
     * First element of the search payload's sources array. It is parsed into a command tree only
     * when startDfc has picked low-latency mode.
     */
    private JSONObject dfsSearchAST;
    private String sparkHome;
    private int dfsMasterPort;
    private DFExecutionType executionType;
    /**
     * Value of dfs_compute_engine_mode_deprecated. Mode 2 lets the sizing logic choose low
     * latency, mode 1 forces it, and any other value disables it.
     */
    private int computeEngineMode;
    private DFSResourceManager dfsResourceManager;
    private int coordinatorControlPort;
    /**
     * Upper bound on coordinators registered in DFSResourceManager. It is also passed to startDfc
     * as the divisor for the search head's memory and cores.
     */
    private int coordinatorNumSlots;
    private int executorNumSlots;
    /**
     * When false, executorNumSlots just copies coordinatorNumSlots, and runInternal skips the
     * cluster-wide application limit.
     */
    private boolean executorNumSlotsEnabled;
    private long maxReducePartitionSize;
    private int workerReceivingDataPort;
    private int workerReceivingDataPortCount;
    /**
     * Static, so each constructor overwrites the value shared by all instances. runInternal and
     * startDfc read whatever the most recently constructed dispatcher stored.
     */
    private static String sparkMasterWebUrl;
    private static int sparkMasterConnectTimeout;
    /**
     * Together with pbsEnabled, turns on the check that every cluster worker host is a known
     * search peer.
     */
    private boolean sparkWorkerCheckingEnabled;
    private String splunkVersion;
    private String extraKryoClasses;
    private String splunkConf;
    private String searchHeadName;
    /**
     * Never 0 after construction, because getMaxSearchResultSize maps 0 to Long.MAX_VALUE.
     */
    private long maxSearchResultSize;
    private boolean pbsEnabled;
    private boolean isDfsInstrumentationEnabled;
    private int dfsInstrumentationMode;
    private String dfsInstrumentationHecEndpoint;
    private String dfsInstrumentationHecToken;
    /**
     * Peer host names exactly as listed in the payload. startDfc adds their resolved forms when it
     * validates workers.
     */
    private ArrayList<String> splunkAllSearchPeers;
    private boolean isSearchFederated;
    private static int headN;
    private long dfsRemoteSearchTimeoutSec;
    private boolean licenseCheckEnabled;
    /**
     * Licensed vCPU count from splunkConf.license. startDfc compares it with cores already used
     * plus cores required to decide between WARN and ACK.
     */
    private int dfsLicensedVcpu;
    //this field indicates whether the running number of cores exceeds the licensed limit of cores for the DFS app.
    private boolean exceededLicensedCores = false;

    /**
     * Reads and validates the whole payload up front. Any missing key or wrong type inside the try
     * block becomes a FAILED line to splunkd plus a RuntimeException, so a dispatcher is never
     * built half-configured.
     */
    public DFSearchDispatcher(StringBuilder input, int dfsPort, BufferedReader br, BufferedWriter bw,
            DFSResourceManager dfsResourceManager) {

      logger.info(String.format("input string to DFM received, length: %d", input.length()));  

      // Malformed JSON throws here, before the try block, so no FAILED line is written for it.
      JSONObject obj = new JSONObject(input.toString());

      this.writeToSplunk = bw;

      // Read before the try block so the failure message in the catch can name the search. A
      // missing sid propagates without any reply to splunkd.
      this.dfsSid = obj.getString("sid");

      // We will create a direct mapping between dfcId and sid.
      try {
		this.sparkHome = getSparkHome(obj);
        this.coordinatorControlPort = getCoordinatorControlPort(obj);
        this.coordinatorNumSlots = getCoordinatorNumSlots(obj);
        this.executorNumSlotsEnabled = isExecutorNumSlotsEnabled(obj);
        // The fallback keeps the field meaningful when the limit is off. For example, disabled
        // with dfc_num_slots 3 gives executorNumSlots 3.
        this.executorNumSlots = this.executorNumSlotsEnabled ? getExecutorNumSlots(obj) : this.coordinatorNumSlots;
        this.maxReducePartitionSize = getMaxReducePartitionSize(obj);
        this.workerReceivingDataPort = getWorkerReceivingDataPort(obj);
        this.maxSearchResultSize = getMaxSearchResultSize(obj);
        this.workerReceivingDataPortCount = getWorkerReceivingDataPortCount(obj);

        // Using the sid as the id gives each search its own coordinator entry. A second request
        // with the same sid finds the existing entry instead of launching again.
        this.dfcId = dfsSid;
        logger.debug(String.format("will use sid as dfc id: %s, hence each search would run in a separate dfc instance",dfcId));
        this.dfsSearchAST = getDFSSearchAST(obj);

        this.dfsMasterPort = dfsPort;
        // Always BATCH here, so every entry this class registers or removes uses the BATCH key.
        this.executionType = DFExecutionType.BATCH;
        this.computeEngineMode = getComputeEngineMode(obj);
        this.dfsResourceManager = dfsResourceManager;
        this.splunkVersion = obj.getString("splunkVersion");
        // Comes from the environment, not the payload; defaults to enabled.
        this.licenseCheckEnabled = isDFSLicenseCheckEnabled();
        this.dfsLicensedVcpu = getDFSLicensedVcpu(obj);
        // Optional key; when absent the coordinator receives null.
        if(obj.has("extraKryoRegisteredClasses")) {
          this.extraKryoClasses = obj.getString("extraKryoRegisteredClasses");
        }
        else {
          this.extraKryoClasses = null;
        }
        //inject splunkConf to DFSSearchCoordinator
        this.splunkConf = obj.getJSONObject("splunkConf").toString();
        this.searchHeadName = obj.getString("SplunkServerName");
        // These two static fields are read later by both runInternal and startDfc to reach the
        // cluster manager.
        this.sparkMasterWebUrl = getSparkMasterWebURL(obj);
        this.sparkMasterConnectTimeout = getSparkMasterTimeout(obj);
        this.sparkWorkerCheckingEnabled = getSparkWorkerCheckingEnabled(obj);
        this.pbsEnabled = getPBSEnabled(obj);
        this.splunkAllSearchPeers = getPBSAllSearchPeers(obj);
        this.isSearchFederated = getFSHEnabled(obj);
        this.isDfsInstrumentationEnabled = isDFSInstrumentationEnabled(obj);
        // The mode, endpoint and token are read only when instrumentation is on; otherwise they
        // keep their defaults, 0 and null.
        if (this.isDfsInstrumentationEnabled) {
          this.dfsInstrumentationMode = getDFSInstrumentationMode(obj);
          this.dfsInstrumentationHecEndpoint = getDFSInstrumentationHecEndpoint(obj);
          this.dfsInstrumentationHecToken = getDFSInstrumentationHecToken(obj);
        }
        this.dfsRemoteSearchTimeoutSec = getDFSRemoteSearchTimeoutSec(obj);

        if (Utils.isDfsElasticModeEnabled()) {
        }
        }
      catch (Exception t) {
        // The full stack trace is kept only in the log. splunkd gets a fixed message pointing to
        // the log file.
        logger.error(ExceptionUtils.getFullStackTrace(t));
        sendDfcFailureToSplunkd(writeToSplunk, dfsSid,"Error while trying to process request to start Data Fabric Coordinator from splunk search process. Refer to Data Fabric Master logs(SPLUNK_HOME/var/log/splunk/dfs.log) for details.");
        // The original exception is not attached, so callers see only this generic message.
        throw new RuntimeException("Unable to process request");
      }
    }

    /**
     * Reads from splunkConf.dfs_settings rather than limits.conf. getInt throws if the key is
     * missing or not a number.
     */
    protected static int getComputeEngineMode(JSONObject obj) {
      int computeEngineMode = DFSearchDispatcher.getDFSExecutionFromThePayload(obj)
          .getInt("dfs_compute_engine_mode_deprecated");
      logger.debug(String.format("Compute Engine Mode: %d.", computeEngineMode));
      return computeEngineMode;
    }

    /**
     * Like the other limits.conf getters, this reads splunkConf → limits.conf → dfs and throws
     * JSONException when the key is absent.
     */
    protected static int getCoordinatorControlPort(JSONObject obj) {
      int port = DFSearchDispatcher.getDFSConfParam(obj).getInt("dfc_control_port");
      logger.debug(String.format("DFC control port (dfc_control_port): %d",port));
      return port;
    }

    /**
     * This count caps concurrent coordinators in runInternal and divides search-head memory and
     * cores in startDfc.
     */
    protected static int getCoordinatorNumSlots(JSONObject obj) {
      int numSlots = DFSearchDispatcher.getDFSConfParam(obj).getInt("dfc_num_slots");
      logger.debug(String.format("# of DFCs per Search Head (dfc_num_slots): %d", numSlots));
      return numSlots;
    }

    protected static int getExecutorNumSlots(JSONObject obj) {
      int numSlots = DFSearchDispatcher.getDFSConfParam(obj).getInt("dfw_num_slots");
      logger.debug(String.format("(dfw_num_slots) (or) # of DFCs across Search Head Cluster : %d", numSlots));
      return numSlots;
    }

    protected static boolean isExecutorNumSlotsEnabled(JSONObject obj) {
      // Read from dfs_settings; getBoolean accepts a JSON boolean or the strings "true"/"false"
      // and throws otherwise.
      boolean isExecutorNumSlotsEnabled = DFSearchDispatcher.getDFSExecutionFromThePayload(obj).getBoolean("dfw_num_slots_enabled");
      logger.debug(String.format("executor num slots enabled:" + isExecutorNumSlotsEnabled));
      return isExecutorNumSlotsEnabled;
    }

    /**
     * Passed to Utils.getStartupWorkers and to the coordinator's parameters.
     */
    protected static long getMaxReducePartitionSize(JSONObject obj) {
      long maxReducePartitionSize = DFSearchDispatcher.getDFSConfParam(obj).getLong("dfs_max_reduce_partition_size");
      logger.debug(String.format("Maximum reduce partition size (dfs_max_reduce_partition_size): %d",maxReducePartitionSize));
      return maxReducePartitionSize;
    }

    protected static long getMaxSearchResultSize(JSONObject obj) {
      // Example: 0 becomes Long.MAX_VALUE, and 500000 stays 500000.
      long maxSearchResultSize = DFSearchDispatcher.getDFSConfParam(obj).getLong("dfs_max_search_result_size");
      // dfs_max_search_result_size == 0 -> No limit
      // Arbitrary setting to Long.Max since DFC expects a long.
      maxSearchResultSize = (maxSearchResultSize == 0) ? Long.MAX_VALUE : maxSearchResultSize;
      logger.debug(String.format("Maximum search result size (dfs_max_search_result_size): %d", maxSearchResultSize));
      return maxSearchResultSize;
    }

    protected static int getWorkerReceivingDataPort(JSONObject obj) {
      int port = DFSearchDispatcher.getDFSConfParam(obj).getInt("dfw_receiving_data_port");
      logger.debug(String.format("DFW receiving data port (dfw_receiving_data_port): %d",port));
      return port;
    }

    /**
     * Handed unchanged to the coordinator along with the base receiving port.
     */
    protected static int getWorkerReceivingDataPortCount(JSONObject obj) {
      int count = DFSearchDispatcher.getDFSConfParam(obj).getInt("dfw_receiving_data_port_count");
      logger.debug(String.format("DFW receiving data port count (dfw_receiving_data_port_count): %d",count));
      return count;
    }

    protected static long getDFSRemoteSearchTimeoutSec(JSONObject obj) {
      // Read as a long and forwarded to DFCParams without conversion.
      long dfsRemoteSearchTimeoutSec = DFSearchDispatcher.getDFSConfParam(obj).getLong("dfs_remote_search_timeout");
      logger.debug(String.format("dfs_remote_search_timeout: %d",dfsRemoteSearchTimeoutSec));
      return dfsRemoteSearchTimeoutSec;
    }
    
    /**
     * Unlike most getters, reads the top-level splunk_dfs_manager object, not splunkConf.
     */
    protected static boolean getPBSEnabled(JSONObject obj) {
      return obj.getJSONObject("splunk_dfs_manager").getBoolean("pbsEnabled");
    }

    /**
     * Copies the peer list in order. An empty array gives an empty list, and a non-string element
     * makes getString throw.
     */
    protected static ArrayList<String> getPBSAllSearchPeers(JSONObject obj) {
      JSONArray peers = obj.getJSONObject("splunk_dfs_manager").getJSONArray("splunkAllSearchPeers");
      ArrayList<String> splunkAllSearchPeers = new ArrayList<String>();

      for(int i = 0; i < peers.length(); i++){
        splunkAllSearchPeers.add(peers.getString(i));
      }
      return splunkAllSearchPeers;
    }

    /**
     * splunkConf → dfs_settings holds the execution switches: compute engine mode, worker slot
     * toggle and federation flag.
     */
    protected static JSONObject getDFSExecutionFromThePayload(JSONObject obj) {
      return obj.getJSONObject("splunkConf").getJSONObject("dfs_settings");
    }

    /**
     * splunkConf → limits.conf → dfs is the common parent of every numeric limit read above.
     */
    protected static JSONObject getDFSConfParam(JSONObject obj) {
      return obj.getJSONObject("splunkConf").getJSONObject("limits.conf").getJSONObject("dfs");
    }

    /**
     * Only the first source is used. An empty sources array makes getJSONObject(0) throw, which
     * the constructor reports as FAILED.
     */
    protected static JSONObject getDFSSearchAST(JSONObject obj) {
      return obj.getJSONObject(DFSProtocolConstants.PROTO_DFS_SEARCH_STR.toString()).getJSONArray("sources").getJSONObject(0);
    }

    /**
     * Reads splunkConf.server; the value becomes the launcher's first argument in startDfc.
     */
    protected static String getSparkHome(JSONObject obj) {
      String host = obj.getJSONObject("splunkConf").getJSONObject("server").getString("spark_home");
      logger.debug(String.format("Spark Home (spark_home): %s", host));
      return host;
    }

    protected static boolean getSparkWorkerCheckingEnabled(JSONObject obj) {
      return obj.getJSONObject("splunk_dfs_manager").getBoolean("spark_worker_checking_enabled");
    }

    /**
     * Reads the same dfs_settings object as getDFSExecutionFromThePayload.
     */
    protected static boolean getFSHEnabled(JSONObject obj) {
      return obj.getJSONObject("splunkConf").getJSONObject("dfs_settings").getBoolean("isFshExecution");
    }

    /**
     * Feeds getSparkMasterWebURL only; the cluster manager's own master URL is used for the
     * launch.
     */
    protected static String getSparkMasterHost(JSONObject obj) {
      String host = obj.getJSONObject("splunkConf").getJSONObject("server").getString("spark_master_host");
      logger.debug(String.format("Spark Master Host (spark_master_host): %s",host));
      return host;
    }

    /**
     * The timeout is logged with %s, which formats the int normally.
     */
    protected static int getSparkMasterTimeout(JSONObject obj) {
      int sparkMasterTimeout = obj.getJSONObject("splunkConf").getJSONObject("server").getInt("spark_master_connect_timeout");
      logger.debug(String.format("Spark Master Timeout (spark_master_host): %s",sparkMasterTimeout));
      return sparkMasterTimeout;
    }

    /**
     * Combined with the host into the web URL used to query cluster info and active applications.
     */
    protected static int getSparkMasterWebUIPort(JSONObject obj) {
      int port = obj.getJSONObject("splunkConf").getJSONObject("server").getInt("spark_master_webui_port");
      logger.debug(String.format("Spark Master WebUI Port (spark_master_webui_port): %d",port));
      return port;
    }

    //return http://<spark.master.host>:<spark.master.webui.port>
    public static String getSparkMasterWebURL(JSONObject obj) {
      String protocol = "http";
      String auth = null;
      String host = getSparkMasterHost(obj);
      int port = getSparkMasterWebUIPort(obj);
      String path = null;
      String query = null;
      String fragment = null;
  
      String url;
      try{
        URI uri = new URI(protocol, auth, host, port, path, query, fragment);
        url = uri.toString();
      } catch (Exception e){
        throw new RuntimeException(e.getMessage());
      }
      logger.info(String.format("Spark Master Web URL: %s", url));
      return url;
    }

    protected static boolean isDFSInstrumentationEnabled(JSONObject obj) {
      // optBoolean makes a missing key mean disabled, unlike the other getters, which throw on
      // absence.
      boolean isDfsInstrumentionEnabled = DFSearchDispatcher.getDFSConfParam(obj).optBoolean("dfs_instrumentation_enabled", false);
      logger.debug(String.format("DFS instrumentation enabled "+ isDfsInstrumentionEnabled));
      return isDfsInstrumentionEnabled;
    }

    protected static int getDFSInstrumentationMode(JSONObject obj) {
      int dfsInstrumentationMode = DFSearchDispatcher.getDFSConfParam(obj).getInt("dfs_instrumentation_mode");
      logger.debug(String.format("DFS Instrumentation mode : %d", dfsInstrumentationMode));
      return dfsInstrumentationMode;
    }

    protected static String getDFSInstrumentationHecEndpoint(JSONObject obj) {
      // getString throws if the key is missing. The constructor reaches this only when
      // instrumentation is enabled.
      String dfsInstrumentationHecEndpoint = DFSearchDispatcher.getDFSConfParam(obj).getString("dfs_instrumentation_hec_endpoint");
      logger.debug(String.format("DFS instrumentation endpoint: %s",dfsInstrumentationHecEndpoint));
      return dfsInstrumentationHecEndpoint;
    }

    protected static String getDFSInstrumentationHecToken(JSONObject obj) {
      String dfsInstrumentationHecToken = DFSearchDispatcher.getDFSConfParam(obj).getString("dfs_instrumentation_hec_token");
      // Only whether the token is non-empty is logged, never its value.
      logger.debug(String.format("DFS instrumentation HEC token set: %b", !dfsInstrumentationHecToken.isEmpty()));
      return dfsInstrumentationHecToken;
    }
    

      /**
       * Function that is used by the dfm to feed back a message to the splunkd if
       * the start dfc request was successful.
       * 
       * @param writeToSplunk
       * @param dri The resource info holding the dfc port
       * @param sid The search id
       */
      private void sendDfcMessageToSplunkd(BufferedWriter writeToSplunk, DFSResourceManager.DFSResourceInfo dri, String sid) {
        // inform splunk of the port and host th DFC is listening on.
        try {
          String payload = "";
          if (exceededLicensedCores) {          
            String warnMsg = "Your DFS search exceeds the allocated vCPU limit at this point in time." +
            "Please contact your account representative for options regarding additional vCPUs for "+
              "DFS.";
            payload = String.format("%s,127.0.0.1:%d,%s\n", DFSProtocolConstants.PROTO_DFS_WARN.toString(), dri.getDfcPort(), warnMsg);
          }
          else {
            payload = String.format("%s,127.0.0.1:%d\n", DFSProtocolConstants.PROTO_DFS_ACK.toString(), dri.getDfcPort());
          }
                    
          writeToSplunk.write(payload);
          writeToSplunk.flush();
          logger.info(String.format("Informed splunk about the state of the coordinator: %s, for sid: %s", payload, sid));
        } catch (IOException io) {
          // Not caught in runInternal's reply branch, so a broken pipe ends runInternal with this
          // exception.
          throw new RuntimeException(io);
        }
      }

      /**
       * Function that is used by the dfm to feed back a message to the splunkd if the start dfc request failed.
       * @param writeToSplunk
       * @param sid The search id
       * @param errMsg The error message
       */
      private static void sendDfcFailureToSplunkd(BufferedWriter writeToSplunk, String sid, String errMsg) {
        try {
          logger.error(String.format("Informing splunk that Data Fabric Coordinator could not be started for sid=%s .%s", sid, errMsg));
          // Line is "<FAILED>,<errMsg>"; any commas in errMsg are written as they are.
          String payload = String.format("%s,%s\n", DFSProtocolConstants.PROTO_DFS_FAILED.toString(), errMsg);
          writeToSplunk.write(payload);
          writeToSplunk.flush();
        } catch (IOException io) {
          throw new RuntimeException(io);
        }
      }

      /**
       * function to get total ram size of the search head in mb
       * @return mbs of ram
       */
      private static int totalMemoryMbs() {
        try {
          // Uses reflection so the class needs the platform-specific bean only at run time. On a
          // JVM whose bean is not that type, the else branch throws.
          OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
          Class<?> beanClass = Class.forName("com.sun.management.OperatingSystemMXBean");
          if (beanClass.isInstance(os)) {
            Method memorySize = beanClass.getMethod("getTotalPhysicalMemorySize");
            memorySize.setAccessible(true);
            
            // invoke the getter and convert bytes to mb
            return (int) ((long) memorySize.invoke(os) / 1048576);
          } else {
            throw new RuntimeException(String.format("could not get the total physical memory of the search head member"));
          }
        } catch (Exception e) {
          // Every failure, including the one from the else branch, is rewrapped with only its
          // message. startDfc's callers report it through the generic failure path.
          throw new RuntimeException(String.format("error getting the total ram size of the search head member: %s", e.getMessage()));
        }
      }

      private static double getMaxDfcExecutorMemoryMbs() {
        // Default cap 24576 MB (24 × 1024). A set but non-numeric value makes Double.valueOf throw
        // out of this method.
        double maxMemMbs = 24 * 1024;
        String maxMemMbsStr = System.getenv("DFC_MAX_EXECUTOR_MEMORY_MBS");
        if (maxMemMbsStr != null && !maxMemMbsStr.trim().isEmpty()) {
          maxMemMbs = Double.valueOf(maxMemMbsStr);
        }
        return maxMemMbs;
      }

      //returns false if the DFS_LICENSING_ENABLED envvar disables the licensing check on DFS
      private static boolean isDFSLicenseCheckEnabled() {
        //by default licence is enabled
        boolean enabled = true;
        // Unset or blank keeps the default true. Otherwise Boolean.parseBoolean gives true only
        // for "true" in any case, so "yes" or "1" disables the check.
        String licensingEnabled = System.getenv("DFS_LICENSING_ENABLED");
        if(licensingEnabled != null && !licensingEnabled.trim().isEmpty()) {
          enabled = Boolean.parseBoolean(licensingEnabled);
        }
        return enabled;
      }

      private static int getDFSLicensedVcpu(JSONObject obj) {
         // Throws if splunkConf.license or its vcpu key is missing, which fails construction.
         return obj.getJSONObject("splunkConf").getJSONObject("license").getInt("vcpu");
      }

      private static double getMaxDfcDriverMemoryMbs() {
        // Default cap 102400 MB (100 × 1024). It is applied after the 1 GB floor in startDfc.
        double maxMemMbs = 100 * 1024;
        String maxMemMbsStr = System.getenv("DFC_MAX_DRIVER_MEMORY_MBS");
        if (maxMemMbsStr != null && !maxMemMbsStr.trim().isEmpty()) {
          maxMemMbs = Double.valueOf(maxMemMbsStr);
          logger.debug(String.format("dfc max driver memory has been set through envvar: %d", (int)maxMemMbs));
        }
        return maxMemMbs;
      }

      private static double getWorkerMemRatio() {
        // Default 0.8. An unparsable or empty value is caught, logged and leaves 0.8.
        double ratio = 0.8;
        String ratioStr = System.getenv("DFC_WORKER_MEM_RATIO");
        if (ratioStr != null) {
          try {
            ratio = Double.valueOf(ratioStr);
            logger.info(String.format("cluster memory breather ratio per dfs worker node: %.2f overridden by envvar", ratio));
          } catch (Throwable t) {
            logger.warn(String.format("could not parse cluster memory breather ratio: %s into double", ratioStr));
          }
        }
        logger.info(String.format("cluster memory breather ratio per dfs worker node: %.2f", ratio));
        return ratio;
      }

      private static double getShDfcMemRatio() {
        // Default 0.75. Parsing failures keep the default and log a warning, as in
        // getWorkerMemRatio.
        double ratio = 0.75;
        String ratioStr = System.getenv("DFC_SH_MEM_RATIO");
        if (ratioStr != null) {
          try {
            ratio = Double.valueOf(ratioStr);
            logger.info(String.format("ratio of search head memory to be used for all DFC instances overriden by envvar: %s, value: %.2f", "DFC_SH_MEM_RATIO", ratio));
          } catch (Throwable t) {
            logger.warn(String.format("could not parse search head mmeory ratio for DFC set through (%s): %s to double", "DFC_SH_MEM_RATIO", ratioStr));
          }
        }
        logger.info(String.format("ratio of total DFC memory to the search head memory: %.2f", ratio));
        return ratio;
      }

      /**
       * function to check if a query is low latency supported
       * if it has any source, the source is low latency supported
       * @param searchQuery
       * @return whether query is low latency supported
       */
      private static boolean isLowLatencySupportedCommand(CommandNode searchQuery) {
        //generating commands are always supported by low latency
        if(searchQuery.isGenerating()) {
          return true;
        }
        // Walks the command tree depth-first. A generating node returns true right away without
        // checking its own name or sources; any other node must be supported by name, and so must
        // each of its sources. Example: stats over a generating search passes if stats is
        // supported.
        DFSSupportedProcessors processors = DFSSupportedProcessors.getInstance();
        if (!processors.isProcessorSupportedByLowLatency(searchQuery.getCommandName())) {
          logger.debug(String.format("Command '%s' is not supported by low-latency.", searchQuery.getCommandName()));
          return false;
        }
        for(CommandNode sourceNode : searchQuery.getSources()) {
          if (!isLowLatencySupportedCommand(sourceNode)) {
            return false;
          }
        }
        return true;
      }

      private static int getUsableShMemoryMbs() {
        // Throws RuntimeException if physical memory cannot be read, which aborts startDfc.
        int totalMemoryInSHMbs = totalMemoryMbs();
        logger.info(String.format("Total available memory in the search head: %d mb", totalMemoryInSHMbs));
        // reduce by dfcMemory ratio to avoid unwanted gc on splunkds as well as os dropping things to swap space
        int usableMemoryMbs = (int)(totalMemoryInSHMbs * getShDfcMemRatio());
        logger.info(String.format("Total usable memory in the search head: %d mb", usableMemoryMbs));
        return usableMemoryMbs;
      }

      private static boolean isLowLatencyEnabled(int computeEngineMode) {
        boolean enabled = false;
        // Only mode 2 keeps the low-latency choice made by Utils.getStartupWorkers.
        if (computeEngineMode == 2) {
          enabled = true;
        }
        logger.info(String.format("Low latency enabled set to %b", enabled));
        return enabled;
      }

      private static boolean getAlwaysExecuteLowLatency(int computeEngineMode) {
        boolean always = false;
        // Only mode 1 forces low latency regardless of what the sizing chose.
        if (computeEngineMode == 1) {
          always = true;
        }
        logger.info(String.format("Always execute in low latency mode: %b", always));
        return always;
      }

      private static int getDfwToDfcAuthRetryTimes() {
        // Default 3 retries. An unparsable value is logged and ignored.
        int dfwToDfcAuthRetryTimes = 3;
        String dfwToDfcAuthRetryTimesStr = System.getenv("DFW_TO_DFC_AUTH_RETRY_TIMES");
        if (dfwToDfcAuthRetryTimesStr != null) {
          try {
            dfwToDfcAuthRetryTimes = Integer.valueOf(dfwToDfcAuthRetryTimesStr);
            logger.info(String.format("DFW to DFC authentication retry times to be used for all DFW instances overriden by envvar: %s, value: %d", "DFW_TO_DFC_AUTH_RETRY_TIMES", dfwToDfcAuthRetryTimes));
          } catch (Throwable t) {
            logger.warn(String.format("could not parse DFW to DFC authentication retry times set through (%s): %s to int", "DFW_TO_DFC_AUTH_RETRY_TIMES", dfwToDfcAuthRetryTimesStr));
          }
        }
        return dfwToDfcAuthRetryTimes;
      }

      private static int getSSLConfigServerSocketBacklogSize() {
        // Default 0 when unset; the value goes unchanged into DFCParams.
        int sslConfigServerSocketBacklogSize = 0;
        String sslConfigServerSocketBacklogSizeStr = System.getenv("SSLCONFIG_SERVER_SOCKET_BACKLOG_SIZE");
        if (sslConfigServerSocketBacklogSizeStr != null) {
          try {
            sslConfigServerSocketBacklogSize = Integer.valueOf(sslConfigServerSocketBacklogSizeStr);
            logger.info(String.format("SSLConfig server socket backlog size to be used for all DFC instances overriden by envvar: %s, value: %d", "SSLCONFIG_SERVER_SOCKET_BACKLOG_SIZE", sslConfigServerSocketBacklogSize));
          } catch (Throwable t) {
            logger.warn(String.format("could not parse SSLConfig server socket backlog size set through (%s): %s to int", "SSLCONFIG_SERVER_SOCKET_BACKLOG_SIZE", sslConfigServerSocketBacklogSizeStr));
          }
        }
        return sslConfigServerSocketBacklogSize;
      }

      private static int getRdinServerSocketBacklogSize() {
        // Default 0 when unset, handled the same way as the SSL config backlog above.
        int rdinServerSocketBacklogSize = 0;
        String rdinServerSocketBacklogSizeStr = System.getenv("RDIN_SERVER_SOCKET_BACKLOG_SIZE");
        if (rdinServerSocketBacklogSizeStr != null) {
          try {
            rdinServerSocketBacklogSize = Integer.valueOf(rdinServerSocketBacklogSizeStr);
            logger.info(String.format("Rdin server socket backlog size to be used for all DFW instances overriden by envvar: %s, value: %d", "RDIN_SERVER_SOCKET_BACKLOG_SIZE", rdinServerSocketBacklogSize));
          } catch (Throwable t) {
            logger.warn(String.format("could not parse Rdin server socket backlog size set through (%s): %s to int", "RDIN_SERVER_SOCKET_BACKLOG_SIZE", rdinServerSocketBacklogSizeStr));
          }
        }
        return rdinServerSocketBacklogSize;
      }

      //return minimum number of cores for dfc, default to 2 cores
      private static int getMinDfcDriverCores() {
        int cores = 2;
        String coresStr = System.getenv("DFS_MIN_DFC_CORES");
        boolean setViaEnvvar = false;
        try {
          // When the variable is unset, Integer.valueOf(null) throws NumberFormatException. The
          // catch then keeps 2 and logs a warning, so setViaEnvvar is true only after a successful
          // parse.
          cores = Integer.valueOf(coresStr);
          setViaEnvvar = true;
        } catch (Throwable t) {
          logger.warn(String.format("could not parse envvar %s to int min dfc cores, reason: %s", coresStr, t.getMessage()));
        }
        logger.info(String.format("dfc min cores set to: %d by envvar: %b", cores, setViaEnvvar));
        return cores;
      }

      //return maximum number of cores for dfc, default to 4 cores
      private static int getMaxDfcDriverCores() {
        int cores = 4;
        String coresStr = System.getenv("DFS_MAX_DFC_CORES");
        boolean setViaEnvvar = false;
        try {
          // Same pattern as the minimum: unset or non-integer keeps the default 4.
          cores = Integer.valueOf(coresStr);
          setViaEnvvar = true;
        } catch (Throwable t) {
          logger.warn(String.format("could not parse envvar %s to int max dfc cores, reason: %s", coresStr, t.getMessage()));
        }
        logger.info(String.format("dfc max cores set to: %d by envvar: %b", cores, setViaEnvvar));
        return cores;
      }

      /**
       * method that starts a DFC based out of the options passed in the request.
       * 
       * @param sparkHome
       * @param dfcId
       * @param dfsMasterPort
       * @param dfsSid
       * @param dri
       * @param resourceMgr
       * @param executionType
       * @param maxSearchResultSize
       * @param maxNumberOfDFCperSH
       * @param coordinatorControlPort
       * @param maxReducePartitionSize
       * @param workerReceivingDataPort
       * @param workerReceivingDataPortCount
       * @throws DFSLicenseException
       */
      private void startDfc(String sparkHome, String dfcId, int dfsMasterPort, String dfsSid,
          DFSResourceManager.DFSResourceInfo dri, DFSResourceManager resourceMgr, DFExecutionType executionType,
          long maxSearchResultSize, int maxNumberOfDFCperSH, int coordinatorControlPort, long maxReducePartitionSize,
          int workerReceivingDataPort, int workerReceivingDataPortCount,
          String splunkVersion, String extraKryoClasses, String splunkConf, String searchHeadName, boolean isDfsInstrumentationEnabled,
          int dfsInstrumentationMode, String dfsInstrumentationHecEndpoint, String dfsInstrumentationHecToken,
          boolean pbsEnabled, ArrayList<String> splunkAllSearchPeers, boolean isSearchFederated,
          boolean sparkWorkerCheckingEnabled,long dfsRemoteSearchTimeoutSec,
          int computeEngineMode,boolean licenseCheckEnabled,int licensedVcpu)
          throws DFSLicenseException{
        // Runs with the new entry already registered in resourceMgr, state not yet RUNNING. It
        // returns only once the entry reports RUNNING, and throws on any validation, capacity,
        // abort or timeout failure. runInternal then removes the entry.
        logger.info(String.format("Starting new dfc instance with id: %s", dfcId));
        if(logger.isDebugEnabled()){
            logger.info(String.format("Splunk_conf: %s", splunkConf));
          }

        // Cluster info is fetched once, and every later sizing step uses this snapshot.
        ComputeEngineClusterInfo clusterInfo = ComputeEngineClusterManagerFactory.getInstance().getClusterManager(
            sparkMasterWebUrl, sparkMasterConnectTimeout).getClusterInfo();

        // Worker validation runs only when both flags are true; otherwise any worker host is
        // accepted.
        if (sparkWorkerCheckingEnabled && pbsEnabled) {
          // Check spark workers against registered indexers and throw an exception if
          // validation is failed.
          // Valid spark worker has the following property:
          // 1) the same instance has been registered as indexer
          ArrayList<String> workerHosts = clusterInfo.workerHosts();
          // Add hostname, ip address, and canonical host name, to the set for searching
          HashSet<String> resolvedSplunkSearchPeers = new HashSet<String>();
          // Each peer is added as given plus its resolved IP and canonical name. A peer that does
          // not resolve is kept only in its given form.
          for (String host : splunkAllSearchPeers) {
            resolvedSplunkSearchPeers.add(host);
            try {
              InetAddress in = InetAddress.getByName(host);
              resolvedSplunkSearchPeers.add(in.getHostAddress());
              resolvedSplunkSearchPeers.add(in.getCanonicalHostName());
            } catch (UnknownHostException e) {
              logger.debug("Could not resolve splunk peer host: " + host);
            }
          }

          // Check workers and search peers
          if (!resolvedSplunkSearchPeers.containsAll(workerHosts)) {
            // containsAll needs every worker host string to match one of these forms exactly. The
            // DFSException message reaches splunkd prefixed by runInternal.
            throw new DFSException(String.format("splunk_dfs_manager: Spark workers that are not resolvable and registered as indexers are not allowed when Splunk is managing Spark."));
          }
        }

        int usableShMemoryMbs = getUsableShMemoryMbs();
        //workers per host assuming homogenous set of workers
        double minWorkerCores = clusterInfo.minWorkerCores();
        int coresPerWorker = Utils.getCoresPerWorker((int)minWorkerCores);
        logger.info(String.format("Cores assigned to each dfc worker: %d", coresPerWorker));
        // Example: 16 cores per worker host and 4 cores per worker give 4 workers per host. Below,
        // if coresPerWorker exceeds the host's cores, the quotient 0 is raised to 1.
        int numWorkersPerHost = (int)minWorkerCores / coresPerWorker;

        numWorkersPerHost = Math.max(1, numWorkersPerHost);
        logger.info(String.format("number of worker instances per worker host: %d", numWorkersPerHost));

        // Memory and cores on the search head are split evenly across dfc_num_slots coordinators.
        int numDfcs = maxNumberOfDFCperSH;
        logger.info(String.format("number of DFCs for the search head: %d based on dfc_num_slots", numDfcs));

        // try to make use of the available memory
        // min: 1 gb, max: 100 gb
        int dfcDriverMemMbs = Math.max(1024, usableShMemoryMbs / numDfcs);
        // Driver memory is first raised to at least 1024 MB, then capped here. Example: 24576
        // usable / 3 slots = 8192 MB, which lies within 1024..102400.
        dfcDriverMemMbs = Math.min(dfcDriverMemMbs, (int)getMaxDfcDriverMemoryMbs());
        logger.info(String.format("Memory assigned to the dfc driver is: %d mb", dfcDriverMemMbs));

        int totalCoresInSH = Runtime.getRuntime().availableProcessors();
        //try to make use of the available cores on searchhead 
        //dfcDriverCores min: 2 , dfcDriverCores max: 4
        int dfcDriverCores = Math.max(getMinDfcDriverCores(), totalCoresInSH / numDfcs);
        // Example: 16 processors / 3 slots = 5, max(2, 5) = 5, min(4, 5) = 4. Because the cap
        // comes last, a minimum set above the maximum yields the maximum.
        dfcDriverCores = Math.min(getMaxDfcDriverCores(), dfcDriverCores);
        logger.info(String.format("Cores assigned to the dfc driver is: %d", dfcDriverCores));

        //note that coresUsed can change in the time interval between requests to the spark cluster.
        //we might have to cache this for certain milliseconds to handle such scenarios
        //but this should be ok for the configuration where there would be one DFC per SH
        int coresAvailable = clusterInfo.totalCores() - clusterInfo.coresUsed();

        // Worker memory uses the smallest worker's memory, times the ratio, split per worker.
        // Example: 65536 × 0.8 = 52428, / 4 = 13107 MB, min(24576, 13107) = 13107 MB. The core
        // count just above is total cores minus used cores from the same snapshot.
        int usableWorkerMemMbs = (int)(clusterInfo.minWorkerMemMbs() * getWorkerMemRatio());
        logger.info(String.format("Total usable memory on a dfc worker: %d mb", usableWorkerMemMbs));
        int workerMemMbs = Math.max(1024, usableWorkerMemMbs / numWorkersPerHost);
        workerMemMbs = Math.min((int)getMaxDfcExecutorMemoryMbs(), workerMemMbs);
        logger.info(String.format("Memory assigned to a dfc worker: %d mb", workerMemMbs));

        // Checked later against memory per worker times the number of startup workers.
        int memoryAvailableMbs = clusterInfo.totalMemoryMbs() - clusterInfo.usedMemoryMbs();
        int startupWorkers = 0;
        // One-element array so Utils.getStartupWorkers can hand back its low-latency decision as
        // an out parameter.
        boolean[] lowLatencyMode = new boolean[1];

        long estimatedEventCount = (long) Utils.getEstimatedEventCount(splunkConf).second();
        // Only part of the free cores is given to this search, as decided by
        // Utils.fractionOfRemainingCores.
        int coresToUse = Utils.fractionOfRemainingCores(coresAvailable);

        // Get the number of startupWorkers
        if (isSearchFederated) {
          // Federated searches skip the event-count sizing and split cores by slot count. Example:
          // 12 usable cores / 3 slots = 4 workers, never fewer than 1.
          startupWorkers = Math.max(1, coresToUse / maxNumberOfDFCperSH);
          logger.info(String.format("Search being executed involves federated dataset and we leverage coresavailble=%d and maxNumberOfDFCperSH=%d to calculate the number of startup workers= %d", coresAvailable, maxNumberOfDFCperSH, startupWorkers));
        } else {
          startupWorkers = Utils.getStartupWorkers(estimatedEventCount, workerMemMbs, dfcDriverMemMbs, coresToUse,
              coresPerWorker, maxReducePartitionSize, totalCoresInSH, lowLatencyMode);
        }

        logger.info(String.format("Number of dfc workers to be used: %d, total available cluster worker hosts: %d", startupWorkers, clusterInfo.numWorkers()));
        // handle the case for low latency mode
        boolean lowLatencyEnabled = isLowLatencyEnabled(computeEngineMode);
        // The mode settings are applied in this order: any mode other than 2 clears the flag, then
        // mode 1 sets it. So mode 1 ends true, mode 2 keeps the sizing result, and the others end
        // false.
        if (!lowLatencyEnabled) {
          lowLatencyMode[0] = false;
        }
        // if always execute low latency mode, override the default behavior
        boolean alwaysExecuteLowLatency = getAlwaysExecuteLowLatency(computeEngineMode);
        if (alwaysExecuteLowLatency) {
          lowLatencyMode[0] = true;
          logger.info(String.format("will force execute in low latency mode due to setting"));
        }

        // if the query should run in the low-latency mode, check the commands
        // supported by this query to see if Splunkd LL can support it
        if (lowLatencyMode[0] == true) {
          // Parses the stored AST with both parser flags false to get the command tree that the
          // support check walks.
          CommandNode searchQuery = null;
          try {
            DfsJsonParser parser =  new DfsJsonParser(false, false);
            searchQuery = (CommandNode) parser.parse(dfsSearchAST);
          } catch(Exception e) {
            logger.error("Search parser failed in library: " + e.getMessage());
            DFSearchDispatcher.sendDfcFailureToSplunkd(writeToSplunk, dfsSid, "DFS search failed because it is not supported by the search parser. Refer to Data Fabric Master logs(SPLUNK_HOME/var/log/splunk/dfs.log) for details.");
          }

          boolean canExecuteLowLatency = isLowLatencySupportedCommand(searchQuery);

          // switch back to spark if the query contains LL unsupported commands
          if (canExecuteLowLatency == false) {
            lowLatencyMode[0] = false;
            logger.info(String.format("The query should run in the low-latency mode, but it has low-latency unsupported command. Switch back to Spark Compute Engine."));
          }
        }

        // Example: 4 cores per worker × 3 startup workers = 12 cores required.
        int totalCoresRequired = coresPerWorker * startupWorkers;
        logger.info(String.format("licensing enabled=%s, cores licensed=%d , cores available=%d , cores required by the dfc=%d ",new Boolean(licenseCheckEnabled).toString(),licensedVcpu,coresAvailable, totalCoresRequired));
        // Compared with free cluster cores, not the license. With 10 free and 12 required the
        // search is refused, and the DFSLicenseException message reaches splunkd verbatim. If it
        // passes, exceededLicensedCores is set: 12 required + 20 used = 32 > 30 licensed means
        // WARN instead of ACK.
        if(coresAvailable < totalCoresRequired) {
            String errorMsg = "The DFS search cannot run as the allocated vCPU's are currently in use. "
                              + "You can schedule this search at a later time.";
            throw new DFSLicenseException(errorMsg);
        }
        //license check is enabled but the number of cores is greater than what is licensed                                     
        exceededLicensedCores = licenseCheckEnabled ? totalCoresRequired + clusterInfo.coresUsed() > licensedVcpu : false;

        //dfc num cores, if in low latency mode, set it to max #cores available on the search head 
        int dfcNumCores = totalCoresRequired;
        // In low-latency mode the coordinator gets every search-head processor, but the capacity
        // check above still used the worker total.
        if (lowLatencyMode[0]) {
          dfcNumCores = totalCoresInSH;
          logger.info(String.format("dfc num cores set to: %d [total cores on search head] since execution in low latency mode", dfcNumCores));
        }

        // Example: 13107 MB × 3 workers = 39321 MB. A plain RuntimeException here produces
        // runInternal's generic failure message.
        int requiredTotalMemMbs = workerMemMbs * startupWorkers;
        logger.info(String.format("Total memory required by dfc: %d mb", requiredTotalMemMbs));
        if (memoryAvailableMbs < requiredTotalMemMbs) {
          throw new RuntimeException(String.format(
              "Cannot start dfc since no more memory available: required: %d mb, available: %d mb",
              requiredTotalMemMbs, memoryAvailableMbs));
        }

        // verify that coordinatorControlPort is a valid port
        if(coordinatorControlPort > MAX_ALLOWED_PORT){
          // The DFSException message is forwarded to splunkd with runInternal's prefix.
          throw new DFSException(logger,String.format("Invalid dfc_control_port: %d specified in limits.conf.",coordinatorControlPort));
        }

        int dfwToDfcAuthRetryTimes = getDfwToDfcAuthRetryTimes();
        int sslConfigServerSocketBacklogSize = getSSLConfigServerSocketBacklogSize();
        int rdinServerSocketBacklogSize = getRdinServerSocketBacklogSize();

        String masterUrl = clusterInfo.masterUrl();
        // The title combines the server name and sid. The current time is captured as the
        // coordinator's start timestamp.
        DFCParams dfcParams = new DFCParams(getDfcTitle(searchHeadName, dfsSid), dfcId,
            coordinatorControlPort, maxSearchResultSize, maxReducePartitionSize, workerReceivingDataPort,
            workerReceivingDataPortCount, dfsMasterPort, dfsSid, dfcNumCores, startupWorkers, workerMemMbs,
            dfcDriverMemMbs, coresPerWorker, numDfcs, splunkVersion, extraKryoClasses, splunkConf,
            isDfsInstrumentationEnabled, dfsInstrumentationMode, dfsInstrumentationHecEndpoint,
            dfsInstrumentationHecToken, System.currentTimeMillis(), lowLatencyMode[0], dfcDriverCores,
            dfwToDfcAuthRetryTimes, sslConfigServerSocketBacklogSize, rdinServerSocketBacklogSize,
            dfsRemoteSearchTimeoutSec);
        // One-element final array so the anonymous callback can set it and the polling loop below
        // can read it.
        final boolean[] abort = new boolean[1];

        // the callback marks the launch as aborted and unregisters the dfc
        DFCLauncherEmbedded dfcLauncher = new DFCLauncherEmbedded(sparkHome, coresPerWorker,
            startupWorkers, workerMemMbs, dfcDriverMemMbs, dfcDriverCores, masterUrl,
            "com.splunk.df.search.DFSSearchCoordinator", "dfs-0.0.1.jar", dfcParams,
            new Runnable() {
              // The callback flags the launch as aborted. It removes the entry under the manager's
              // lock, the same lock used by every other add and remove.
              @Override
              public void run() {
                abort[0] = true;
                logger.warn(String.format(
                    "DFC launch search completed or failed due to spark context shutdown: dfc id: %s",
                    dfcId));

                synchronized (resourceMgr) {
                  resourceMgr.removeResourceInfo(dfcId, executionType);
                }
              }
            }, maxNumberOfDFCperSH);
        dri.setLauncher(dfcLauncher);

        long start = System.currentTimeMillis();
        // Polls every 10 ms for the entry to reach RUNNING. The abort flag or 60 000 ms elapsed
        // throws, and runInternal removes the entry and sends FAILED.
        while (!dri.getState().equals(DFSSearchCoordinatorState.RUNNING)) {
          try {
            // Interruptions are swallowed, so polling continues until RUNNING, abort or timeout.
            Thread.sleep(10);
          } catch (Throwable t) {
            // ignore any interrupted exceptions
          }
          
          if (abort[0]) {
            throw new RuntimeException(String.format("DFC failed to start: dfs id: %s", dfcId));
          }

          long elapsed = System.currentTimeMillis() - start;
          if (elapsed > 60 * 1000) {
            throw new RuntimeException(String.format("DFC start timeout exceeded: %d millis", elapsed));
          }
        }

        logger.info(String.format("DFC instance started on port: %d, dfs d: %s", dri.getDfcPort(), dfcId));
      }

    
    /**
     * Two phases. A first-time search passes slot checks under the manager's lock. Then a loop
     * replies as soon as an entry is RUNNING, registers and launches one if none exists, or
     * retries while another dispatcher owns it.
     */
    @Override
    protected void runInternal() throws Exception {
      logger.info(String.format("Dispatching search execution: sid: %s, dfs id: %s", dfsSid, dfcId));

      DFSResourceManager.DFSResourceInfo dri = null;

        // If an entry already exists for this sid, the slot limits are skipped and the loop below
        // just waits for it.
        dri = dfsResourceManager.getResourceInfo(dfcId, executionType);
        if (dri == null) {
          logger.info(String.format("DFC id not yet registered: %s", dfcId));
          // Checks and later registration both hold this lock. Example: with dfc_num_slots 2 and
          // two registered coordinators, the request is refused with FAILED.
          synchronized (dfsResourceManager) {
            // Add a limit on number of DFCs that can be launched
            if (dfsResourceManager.numDfcs() >= coordinatorNumSlots) {
              String errMsg = "Cannot start any more DFCs, since number of active data fabric searches have exceeded limit for search head. limit=" + coordinatorNumSlots;
              sendDfcFailureToSplunkd(writeToSplunk, dfsSid,errMsg);
              return;
            } 

            // Check with the spark cluster whether the active data fabric apps have
            // reached dfw_num_slots, when that limit is enabled.
            try {
              // The cluster is queried even when the limit is off. A failed query counts as an
              // error and the request is refused.
              int activeDataFabricAppls = ComputeEngineClusterManagerFactory.getInstance().getActiveDataFabricApps(sparkMasterWebUrl, sparkMasterConnectTimeout);
              if (executorNumSlotsEnabled && (activeDataFabricAppls >= executorNumSlots)) {
                String errMsg = "Cannot start any more DFCs, since number of active data fabric searches have exceeded maximum number for cluster (or) searchhead. limit=" + executorNumSlots;
                sendDfcFailureToSplunkd(writeToSplunk,dfsSid,errMsg);
                return;
              }
            } catch (Throwable t) {
              sendDfcFailureToSplunkd(writeToSplunk, dfsSid, String.format("Error Communicating with DFM : %s ", t.getMessage()));
              return;
            }
          }
        }

        // Ends only by a reply: the success message once the entry is RUNNING, or a FAILED line
        // from a check or launch failure.
        while (true) {
          dri = dfsResourceManager.getResourceInfo(this.dfcId, this.executionType);
          if (dri != null && dri.getState().equals(DFSSearchCoordinatorState.RUNNING)) {
            sendDfcMessageToSplunkd(this.writeToSplunk, dri, this.dfsSid);
            logger.info(String.format("DFC running and ready to receive search request from splunkd: sid: %s", this.dfsSid));
            return;
          }

          // start a new DFC using the parameters that were passed in the request
          synchronized (dfsResourceManager) {
            // Re-checked under the lock. If another dispatcher registered the entry in between,
            // this one loops back to wait for it rather than launching a second coordinator.
            dri = dfsResourceManager.getResourceInfo(this.dfcId, this.executionType);
            if (dri != null) {
              continue;
            }

            // Port -1 until the launched coordinator reports its real port.
            dri = new DFSResourceManager.DFSResourceInfo(this.dfsSid, this.executionType, -1 /* port not known yet */);
            dfsResourceManager.addDri(this.dfcId, this.executionType, dri);
            logger.info(String.format("Added dfs id: %s to resource manager", this.dfcId));
          }

          try {
            // On normal return the entry is RUNNING, so the next pass of the loop sends the ACK or
            // WARN reply.
            startDfc(sparkHome, dfcId, dfsMasterPort, dfsSid, dri, dfsResourceManager, executionType
                ,maxSearchResultSize, coordinatorNumSlots, coordinatorControlPort, maxReducePartitionSize
                ,workerReceivingDataPort, workerReceivingDataPortCount, splunkVersion, extraKryoClasses, splunkConf, searchHeadName
                ,isDfsInstrumentationEnabled, dfsInstrumentationMode, dfsInstrumentationHecEndpoint, dfsInstrumentationHecToken
                ,pbsEnabled, splunkAllSearchPeers, isSearchFederated
                ,sparkWorkerCheckingEnabled ,dfsRemoteSearchTimeoutSec, computeEngineMode
                ,licenseCheckEnabled, dfsLicensedVcpu);
            // go around the loop again.
            
          } catch (DFSException | DFSLicenseException e) {
            // Removing the entry frees the slot for later requests. License messages go to splunkd
            // unchanged, and other DFSException messages get a prefix.
            synchronized (dfsResourceManager) {
              dfsResourceManager.removeResourceInfo(this.dfcId, this.executionType);
            }
            logger.error(String.format("Error starting dfc: %s", ExceptionUtils.getFullStackTrace(e)), e);
            String errorMsg = (e instanceof DFSLicenseException) ? ((DFSLicenseException)e).getMessage() : 
              "Error occurred while trying to start Data Fabric Coordinator: " + e.getMessage();
            sendDfcFailureToSplunkd(writeToSplunk, dfsSid, errorMsg);
            return;
          } catch (Throwable t) {
            // Any other failure, including timeouts, aborts and resource errors, also frees the
            // slot but sends a fixed message pointing to the log.
            synchronized (dfsResourceManager) {
              dfsResourceManager.removeResourceInfo(this.dfcId, this.executionType);
            }
            logger.error(String.format("Error starting dfc: %s", ExceptionUtils.getFullStackTrace(t)), t);
            sendDfcFailureToSplunkd(writeToSplunk, dfsSid, "Error occurred while trying to start Data Fabric Coordinator. Refer to Data Fabric Master logs(SPLUNK_HOME/var/log/splunk/dfs.log) for details.");
            return;
          }
        }
    }

    private static String getDfcTitle(String serverName , String dfsSid) {
        // Example: server "sh1" and sid "123" give "DATA_FABRIC_1.1.1_sh1_123".
        String AppName = "DATA_FABRIC_1.1.1" + "_" + serverName + "_" + dfsSid; 
        return AppName;

    }
}
