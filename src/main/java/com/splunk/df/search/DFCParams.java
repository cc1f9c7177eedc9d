/*
 * Holds the settings a DFC process runs with (ports, size limits, core and memory counts, search
 * id, versions, Splunk configuration and instrumentation options) and turns them into text and
 * back. toString, and toJson, which returns the same text, print most fields as one JSON object.
 * fromJson parses such text by reading each key and passing the values positionally to the
 * constructor. The four instrumentation values are not printed at top level; fromJson takes them
 * from the limits.conf dfs stanza inside the splunkConf object, so a round trip keeps them only if
 * that stanza carries them.
 */
package com.splunk.df.search;

import org.json.JSONObject;

public class DFCParams {


    /**
     * Takes every value by position, in an order that differs from the one toString prints: here
     * splunkVersion, extraKryoClasses and splunkConf come before the instrumentation group and
     * dfcLaunchTimeMillis. Callers such as fromJson must follow this parameter list, not the
     * printed key order, since swapping two int or long arguments still compiles.
     */
    public DFCParams(String dfcTitle, String dfcId,int dfcPort, long maxSearchResultSize, long maxReducePartitionSize, int dfwReceivingDataPort,int dfwReceivingDataPortCount ,int dfmMasterPort, String sid,
    				int dfcNumCores, int dfcNumExecutors, int dfcExecutorMemMbs, int dfcDriverMemMbs, int dfcCoresPerExecutor, int dfcNumConcurrentSearches, 
    				String splunkVersion, String extraKryoClasses, String splunkConf, boolean isDfsInstrumentationEnabled, int dfsInstrumentationMode, 
    				String dfsInstrumentationHecEndpoint, String dfsInstrumentationHecToken, long dfcLaunchTimeMillis, boolean lowLatencyMode, int dfcDriverCores,
    				int dfwToDfcAuthRetryTimes, int sslConfigServerSocketBacklogSize, int rdinServerSocketBacklogSize, long dfsRemoteSearchTimeoutSec) {
        this.dfcTitle = dfcTitle ;
        this.dfcId = dfcId ;
        this.dfcPort = dfcPort;
        this.maxSearchResultSize = maxSearchResultSize;
        this.maxReducePartitionSize = maxReducePartitionSize;
        this.dfwReceivingDataPort = dfwReceivingDataPort;
        this.dfwReceivingDataPortCount = dfwReceivingDataPortCount;
        this.dfmMasterPort = dfmMasterPort;
        this.sid = sid;
        this.dfcNumCores = dfcNumCores;
        this.dfcNumExecutors = dfcNumExecutors;
        this.dfcExecutorMemMbs = dfcExecutorMemMbs;
        this.dfcDriverMemMbs = dfcDriverMemMbs;
        this.dfcCoresPerExecutor = dfcCoresPerExecutor;
        this.dfcNumConcurrentSearches = dfcNumConcurrentSearches;
        this.splunkConf = splunkConf;
        this.splunkVersion = splunkVersion;
        this.extraKryoClasses = extraKryoClasses;
        // The four instrumentation values are stored here but never written by toString, so they
        // leave this object only through their getters.
        this.isDfsInstrumentationEnabled = isDfsInstrumentationEnabled;
        this.dfsInstrumentationMode = dfsInstrumentationMode;
        this.dfsInstrumentationHecEndpoint = dfsInstrumentationHecEndpoint;
        this.dfsInstrumentationHecToken = dfsInstrumentationHecToken;
        this.dfcLaunchTimeMillis = dfcLaunchTimeMillis;
        this.lowLatencyMode = lowLatencyMode;
        this.dfcDriverCores = dfcDriverCores;
        this.dfwToDfcAuthRetryTimes = dfwToDfcAuthRetryTimes;
        this.sslConfigServerSocketBacklogSize = sslConfigServerSocketBacklogSize;
        this.rdinServerSocketBacklogSize = rdinServerSocketBacklogSize;
        this.dfsRemoteSearchTimeoutSec = dfsRemoteSearchTimeoutSec;
    }

    /**
     * @return the extraKryoClasses
     */
    public String getExtraKryoClasses() {
        return extraKryoClasses;
    }

    /**
     * @return the dfcTitle
     */
    public String getDfcTitle() {
        return dfcTitle;
    }

    /**
     * @return the dfcId
     */
    public String getDfcId() {
        return dfcId;
    }

    /**
     * @return the dfcPort
     */
    public int getDfcPort() {
		return dfcPort;
	}
    
    /**
     * @return the maxReducePartitionSize
     */
    public long getMaxReducePartitionSize() {
        return maxReducePartitionSize;
    }

   


    


    /**
     * @return the dfwReceivingDataPort
     */
    public int getDfwReceivingDataPort() {
        return dfwReceivingDataPort;
    }

    /**
     * @return the dfwReceivingDataPortCount
     */
    public int getDfwReceivingDataPortCount() {
        return dfwReceivingDataPortCount;
    }
    
    /**
     * @return the dfmMasterPort
     */
    public int getDfmMasterPort() {
        return dfmMasterPort;
    }

    /**
     * @return the sid
     */
    public String getSid() {
        return sid;
    }

    /**
     * @return the dfcNumCores
     */
    public int getDfcNumCores() {
        return dfcNumCores;
    }

    /**
     * @return the dfcNumExecutors
     */
    public int getDfcNumExecutors() {
        return dfcNumExecutors;
    }

    /**
     * @return the dfcExecutorMemMbs
     */
    public int getDfcExecutorMemMbs() {
        return dfcExecutorMemMbs;
    }

    /**
     * @return the dfcDriverMemMbs
     */
    public int getDfcDriverMemMbs() {
        return dfcDriverMemMbs;
    }

    /**
     * @return the dfcNumConcurrentSearches
     */
    public int getDfcNumConcurrentSearches() {
        return dfcNumConcurrentSearches;
    }

    /**
     * @return the dfcLaunchTimeMillis
     */
    public long getDfcLaunchTimeMillis() {
        return dfcLaunchTimeMillis;
    }
    
    /**
     * @return the lowLatencyMode
     */
    public boolean getLowLatencyMode() {
        return lowLatencyMode;
    }

    /**
     * @return the dfcDriverCores
     */
    public int getDfcDriverCores() {
        return dfcDriverCores;
    }

    /**
     * Holds JSON object text: fromJson fills it by re-serializing the parsed splunkConf object,
     * and toString embeds it unquoted so that it reads back as a nested object.
     */
    public String getSplunkConf() {
        return splunkConf;
    }
    
    public String getSplunkVersion() {
        return splunkVersion;
    }

    /**
     * @return the maxSearchResultSize
     */
    public long getMaxSearchResultSize() {
        return maxSearchResultSize;
    }

    public boolean isDfsInstrumentationEnabled() {
        return isDfsInstrumentationEnabled;
    }

    public int getDfsInstrumentationMode() {
        return dfsInstrumentationMode;
    }

    public String getDfsInstrumentationHecEndpoint() {
        return dfsInstrumentationHecEndpoint;
    }

    public String getDfsInstrumentationHecToken() {
        return dfsInstrumentationHecToken;
    }
    
    public int getDfwToDfcAuthRetryTimes() { return dfwToDfcAuthRetryTimes; }

    /**
     * @return the sslConfigServerSocketBacklogSize
     */
    public int getSslConfigServerSocketBacklogSize() { return sslConfigServerSocketBacklogSize; }

    public int getRdinServerSocketBacklogSize() { return rdinServerSocketBacklogSize; }

    /**
     * @return the dfsRemoteSearchTimeoutSec
     */
    public long getDfsRemoteSearchTimeoutSec() {
        return dfsRemoteSearchTimeoutSec;
    }

    @Override
    public String toString() {
        // Builds a JSON object with String.format: string fields get literal quotes, numbers use
        // %d, and lowLatencyMode uses %b, which prints the JSON literals true or false. The
        // extraKryoClasses slot always uses exactly one of the 25 arguments. With a non-blank
        // value the pattern is ', extraKryoClasses:%s' and the argument is the value in quotes, so
        // "a.B" prints ', extraKryoClasses:"a.B"'. Otherwise the pattern is a bare %s fed an empty
        // string, so the key disappears and the argument count still matches.
        return String.format("{ dfcTitle:\"%s\", dfcId:\"%s\", dfcPort:%d, maxSearchResultSize: %d " +
                        ", maxReducePartitionSize: %d " +
                        ", dfwReceivingDataPort:%d, dfwReceivingDataPortCount:%d" +
                        ", dfmMasterPort:%d, sid:\"%s\"" +
                        ", dfcNumCores:%d, dfcNumExecutors:%d, dfcExecutorMemMbs:%d, " +
                        "dfcDriverMemMbs: %d, dfcCoresPerExecutor: %d" +
                        ", dfcNumConcurrentSearches: %d " +
                        ", dfcLaunchTimeMillis: %d " +
                        ", splunkVersion:\"%s\"" +
                        ", lowLatencyMode:%b" +
                        ", dfcDriverCores:%d" +
                        (hasExtraKryoClasses() ? ", extraKryoClasses:%s" : "%s") +
                        ", " + "splunkConf" + ": %s" +
                        ", dfwToDfcAuthRetryTimes:%d" +
                        ", sslConfigServerSocketBacklogSize:%d" +
                        ", rdinServerSocketBacklogSize:%d" +
                        ", dfsRemoteSearchTimeoutSec:%d" +
                        "}",
                dfcTitle, dfcId, dfcPort, maxSearchResultSize, maxReducePartitionSize, dfwReceivingDataPort, dfwReceivingDataPortCount, dfmMasterPort, sid,
                dfcNumCores, dfcNumExecutors, dfcExecutorMemMbs, dfcDriverMemMbs, dfcCoresPerExecutor, dfcNumConcurrentSearches, dfcLaunchTimeMillis,
                splunkVersion, lowLatencyMode, dfcDriverCores, (hasExtraKryoClasses() ? "\"" + extraKryoClasses + "\"" : ""), splunkConf,
                dfwToDfcAuthRetryTimes, sslConfigServerSocketBacklogSize, rdinServerSocketBacklogSize, dfsRemoteSearchTimeoutSec);
    }

    /**
     * fromJson can read this text back, provided that splunkConf contains a limits.conf object
     * holding a dfs object.
     */
    public String toJson() {
        return this.toString();
    }

    /**
     * Parses text in the shape toString produces, and every top-level key except extraKryoClasses
     * is required. org.json's getString, getInt, getLong, getBoolean and getJSONObject throw
     * JSONException when a key is missing or its value cannot be converted, so a payload lacking
     * dfcDriverCores fails here rather than falling back to a default.
     */
    public static DFCParams fromJson(String json) {
        JSONObject jsonObj = new JSONObject(json);
        String dfcTitle = jsonObj.getString("dfcTitle");
        String dfcId = jsonObj.getString("dfcId");
        int dfcPort = jsonObj.getInt("dfcPort");
        long maxSearchResultSize = jsonObj.getLong("maxSearchResultSize");
        long maxReducePartitionSize = jsonObj.getLong("maxReducePartitionSize");
        int dfwReceivingDataPort = jsonObj.getInt("dfwReceivingDataPort");
        int dfwReceivingDataPortCount = jsonObj.getInt("dfwReceivingDataPortCount");
        int dfmMasterPort = jsonObj.getInt("dfmMasterPort");
        String sid = jsonObj.getString("sid");
        int dfcNumCores = jsonObj.getInt("dfcNumCores");
        int dfcNumExecutors = jsonObj.getInt("dfcNumExecutors");
        int dfcExecutorMemMbs = jsonObj.getInt("dfcExecutorMemMbs");
        int dfcDriverMemMbs = jsonObj.getInt("dfcDriverMemMbs");
        int dfcCoresPerExecutor = jsonObj.getInt("dfcCoresPerExecutor");
        int dfcNumConcurrentSearches = jsonObj.getInt("dfcNumConcurrentSearches");
        long dfcLaunchTimeMillis = jsonObj.getLong("dfcLaunchTimeMillis");
        String splunkVersion = jsonObj.getString("splunkVersion");
        boolean lowLatencyMode = jsonObj.getBoolean("lowLatencyMode");
        int dfcDriverCores = jsonObj.getInt("dfcDriverCores");
        // An absent key becomes the empty string, which hasExtraKryoClasses treats as none, so
        // toString leaves the key out again.
        String extraKryoClasses = jsonObj.has("extraKryoClasses") ? jsonObj.getString("extraKryoClasses") : "";
        // splunkConf must be a nested JSON object, not a quoted string; it is stored as org.json's
        // re-serialized text rather than as the original substring.
        String splunkConf = jsonObj.getJSONObject("splunkConf").toString();
        int dfwToDfcAuthRetryTimes = jsonObj.getInt("dfwToDfcAuthRetryTimes");
        int sslConfigServerSocketBacklogSize = jsonObj.getInt("sslConfigServerSocketBacklogSize");
        int rdinServerSocketBacklogSize = jsonObj.getInt("rdinServerSocketBacklogSize");
        long dfsRemoteSearchTimeoutSec = jsonObj.getLong("dfsRemoteSearchTimeoutSec");


        // The instrumentation settings live inside splunkConf's limits.conf dfs stanza, where the
        // master read them to configure Spark, not at the top level; the stanza itself is required,
        // but each setting inside has a default (disabled, mode -1, empty endpoint and token).
        JSONObject dfsExecution = jsonObj.getJSONObject("splunkConf").getJSONObject("limits.conf").getJSONObject("dfs");
        boolean isDfsInstrumentionEnabled = dfsExecution.optBoolean("dfs_instrumentation_enabled", false);
        int dfsInstrumentationMode = dfsExecution.optInt("dfs_instrumentation_mode", -1);
        String dfsInstrumentationHecEndpoint = dfsExecution.optString("dfs_instrumentation_hec_endpoint", "");
        String dfsInstrumentationHecToken = dfsExecution.optString("dfs_instrumentation_hec_token", "");

        // Arguments follow the constructor's parameter order, with the instrumentation values
        // placed after splunkConf and before dfcLaunchTimeMillis.
        return new DFCParams(dfcTitle, dfcId, dfcPort, maxSearchResultSize, maxReducePartitionSize, dfwReceivingDataPort, dfwReceivingDataPortCount, dfmMasterPort, sid,
                dfcNumCores, dfcNumExecutors, dfcExecutorMemMbs, dfcDriverMemMbs, dfcCoresPerExecutor, dfcNumConcurrentSearches, splunkVersion, extraKryoClasses,
                splunkConf,isDfsInstrumentionEnabled,dfsInstrumentationMode,dfsInstrumentationHecEndpoint,dfsInstrumentationHecToken, dfcLaunchTimeMillis, lowLatencyMode,
                dfcDriverCores, dfwToDfcAuthRetryTimes, sslConfigServerSocketBacklogSize, rdinServerSocketBacklogSize, dfsRemoteSearchTimeoutSec);
    }

    /**
     * True only for a non-null value that still has characters after trimming; null, "" and "  "
     * all count as having no extra Kryo classes.
     */
    private boolean hasExtraKryoClasses() {
        return extraKryoClasses != null && !"".equals(extraKryoClasses.trim());
    }

    private final String dfcTitle;
    private final String dfcId;
    private final int dfcPort;
    private final int dfwReceivingDataPort;
    private final int dfwReceivingDataPortCount;
    private final int dfmMasterPort;
    private final String sid;
    private final int dfcNumCores;
    private final int dfcNumExecutors;
    private final int dfcExecutorMemMbs;
    private final int dfcDriverMemMbs;
    private final int dfcCoresPerExecutor;
    private final int dfcNumConcurrentSearches;
    private final long maxReducePartitionSize;
    private final String splunkConf;
    private final String splunkVersion;
    private final String extraKryoClasses;
    private final long maxSearchResultSize;
    /**
     * Unlike the other fields these four are not final, though nothing in this class reassigns
     * them after construction.
     */
    private boolean isDfsInstrumentationEnabled;
    private int dfsInstrumentationMode;
    private String dfsInstrumentationHecEndpoint;
    private String dfsInstrumentationHecToken;


    private final long dfcLaunchTimeMillis;
    private final boolean lowLatencyMode;
    private final int dfcDriverCores;
    private final int dfwToDfcAuthRetryTimes;
    private final int sslConfigServerSocketBacklogSize;
    private final int rdinServerSocketBacklogSize;
    private final long dfsRemoteSearchTimeoutSec;
}
