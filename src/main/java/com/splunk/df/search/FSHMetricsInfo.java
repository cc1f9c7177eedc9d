/*
 * Holds the metrics of one remote FSH job (remote sid, scan, event and result counts, duration,
 * subquery, dataset, deployment, service account and provider, success, and whether it ran on a
 * scaled dataset) and moves them between three forms. toJson and toString render the record for
 * reporting, and both leave out the result count when the job was scaled. The static write and
 * read pair stream every field through Utils in one fixed order, so a record from write can only
 * be rebuilt by read consuming the same sequence. Only the dataset and deployment names have
 * setters; every other field is set once at construction.
 */
package com.splunk.df.search;

import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.json.JSONObject;

/*
* Describes the FSH related metrics
* */
public class FSHMetricsInfo implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String remoteSid; /* Represents the sid for the remote FSH job */
    private long scanCount; /* scan count for the FSH job */
    private long eventCount; /* event count for the FSH job */
    private long resultCount; /* result count for the FSH job */
    private double duration; /* duration of the FSH job */
    private String query;   /* Subquery for the FSH job */
    private String dataSetName; /* Name of the dataset for which the job was run */
    private String deploymentName; /* Name of the deployment for which the FSH related job was run */
    private String serviceAccount; /* Service account using which the FSH job ran */
    private String serviceAccountProvider; /* Service account provider */
    private boolean success; /* Represents the status of the remote search */
    private boolean isScaledFSH; /* Tracks if the job was run on scaled dataset */


    /**
     * Parameter order here is event, result, scan, which differs from the scan, event, result
     * order used by write, so callers must pass counts by meaning, not by stream position.
     */
    public FSHMetricsInfo(String sid, String dataSetName, String deploymentName, String serviceAccount, String serviceAccountProvider, String query, long eventCount, long resultCount,
                          long scanCount, double duration, boolean success, boolean isScaledFSH){
     this.remoteSid = sid;
     this.scanCount = scanCount;
     this.eventCount = eventCount;
     this.resultCount = resultCount;
     this.duration = duration;
     this.dataSetName = dataSetName;
     this.deploymentName = deploymentName;
     this.serviceAccount = serviceAccount;
     this.serviceAccountProvider = serviceAccountProvider;
     this.query = query;
     this.success = success;
     this.isScaledFSH = isScaledFSH;
    }

    /* Same as above, for a job that was not run on a scaled dataset */
    public FSHMetricsInfo(String sid, String dataSetName, String deploymentName, String serviceAccount, String serviceAccountProvider, String query, long eventCount, long resultCount,
                          long scanCount, double duration, boolean success){
        this.remoteSid = sid;
        this.scanCount = scanCount;
        this.eventCount = eventCount;
        this.resultCount = resultCount;
        this.duration = duration;
        this.dataSetName = dataSetName;
        this.deploymentName = deploymentName;
        this.serviceAccount = serviceAccount;
        this.serviceAccountProvider = serviceAccountProvider;
        this.query = query;
        this.success = success;
        // Fixed to false, so records built with this constructor always include the result count
        // in toJson and toString.
        this.isScaledFSH = false;
    }

    /**
     * Lets a caller fill in or replace the dataset name after construction; the new value is what
     * toJson, toString and write then emit.
     */
    public void setDataSetName(String dataSetName){
        this.dataSetName = dataSetName;
    }

    public void setDeploymentName(String deploymentName){
        this.deploymentName = deploymentName;
    }

    public String getQuery() {
        return query;
    }

    public long getScanCount() {
        return scanCount;
    }

    public long getEventCount() {
        return eventCount;
    }

    public double getDuration() {
        return duration;
    }

    public long getResultCount() {
        return resultCount;
    }

    public String getRemoteSid() {
        return remoteSid;
    }

    public String getServiceAccount() {
        return serviceAccount;
    }

    public String getServiceAccountProvider() {
        return serviceAccountProvider;
    }

    public String getDataSetName() {
        return dataSetName;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    /**
     * Exposes the scaled flag that decides whether toJson and toString include the result count.
     */
    public boolean isFshMetricsScaled(){
        return  isScaledFSH;
    }

    /**
     * Builds a new JSONObject on each call, with keys that differ from the field names
     * (dataSetName goes out as datasetName, query as remoteFSHSearch), so consumers must read
     * these key names.
     */
    public JSONObject toJson(){
        JSONObject fshMetric = new JSONObject();
        fshMetric.put("remoteSid", this.remoteSid);
        fshMetric.put("datasetName", this.dataSetName);
        fshMetric.put("deploymentName", this.deploymentName);
        fshMetric.put("serviceAccount", this.serviceAccount);
        fshMetric.put("serviceAccountProvider", this.serviceAccountProvider);
        fshMetric.put("remoteFSHSearch", this.query);
        fshMetric.put("remoteEventCount", this.eventCount);

        // For scaled jobs the remoteResultCount key is absent rather than zero, so readers of this
        // JSON must treat it as optional.
        if(!this.isScaledFSH){
            fshMetric.put("remoteResultCount", this.resultCount);
        }

        fshMetric.put("remoteScanCount", this.scanCount);
        fshMetric.put("remoteDuration", this.duration);
        fshMetric.put("executionSuccess", this.success);

        return fshMetric;
    }

    @Override
    public String toString(){

        // Scaled form takes nine arguments and drops remoteResultCount; the provider is printed
        // just before ".serviceAccount", so provider p and account a render as
        // "p.serviceAccount=a".
        if(this.isScaledFSH) {
        return String.format("Remote Deployment Info: deploymentName=%s datasetName=%s remoteSearch=%s %s.serviceAccount=%s " +
                        "remoteSid=%s remoteEvent=%d remoteScanCount=%d duration=%f", this.deploymentName, this.dataSetName, this.query,
                this.serviceAccountProvider, this.serviceAccount, this.remoteSid, this.eventCount, this.scanCount, this.duration);
        }

        // Non-scaled form adds remoteResultCount between the scan count and the duration; %f
        // prints duration with six decimals, so 2.5 becomes 2.500000.
        return String.format("Remote Deployment Info: deploymentName=%s datasetName=%s remoteSearch=%s %s.serviceAccount=%s " +
                        "remoteSid=%s remoteEvent=%d remoteScanCount=%d remoteResultCount=%d duration=%f", this.deploymentName, this.dataSetName, this.query,
                this.serviceAccountProvider, this.serviceAccount, this.remoteSid, this.eventCount, this.scanCount, this.resultCount, this.duration);
    }

    /**
     * Writes the twelve instance fields in a fixed order: sid, scan, event and result counts,
     * duration, the five strings, then success and the scaled flag; adding or reordering a field
     * means changing read the same way.
     */
    public static void write(OutputStream os, FSHMetricsInfo fshMetricsInfo)
            throws IOException {
        Utils.write(os, fshMetricsInfo.remoteSid);
        Utils.write(os, fshMetricsInfo.scanCount);
        Utils.write(os, fshMetricsInfo.eventCount);
        Utils.write(os, fshMetricsInfo.resultCount);
        Utils.write(os, fshMetricsInfo.duration);
        Utils.write(os, fshMetricsInfo.query);
        Utils.write(os, fshMetricsInfo.dataSetName);
        Utils.write(os, fshMetricsInfo.deploymentName);
        Utils.write(os, fshMetricsInfo.serviceAccount);
        Utils.write(os, fshMetricsInfo.serviceAccountProvider);
        Utils.write(os, fshMetricsInfo.success);
        Utils.write(os, fshMetricsInfo.isScaledFSH);
    }

    /**
     * Reads values in exactly the order write emitted them; any mismatch would shift every later
     * value onto the wrong type or field.
     */
    public static FSHMetricsInfo read(InputStream is) throws IOException {
        String dsRemoteSid = Utils.readString(is);
        long dsScanCount = Utils.readLong(is);
        long dsEventCount = Utils.readLong(is);
        long dsResultCount = Utils.readLong(is);
        double dsduration = Utils.readDouble(is);
        String dsQuery = Utils.readString(is);
        String dsDatasetName = Utils.readString(is);
        String dsDeploymentName = Utils.readString(is);
        String dsServiceAccount = Utils.readString(is);
        String dsServiceAccountProvider = Utils.readString(is);
        boolean dsSuccess = Utils.readBoolean(is);
        boolean dsisScaledFSH = Utils.readBoolean(is);

        // Counts are handed over as event, result, scan to match the constructor, not the stream's
        // scan, event, result order; swapping them here would silently mix up the counts.
        return new FSHMetricsInfo(dsRemoteSid, dsDatasetName, dsDeploymentName, dsServiceAccount, dsServiceAccountProvider,
                dsQuery, dsEventCount, dsResultCount, dsScanCount, dsduration, dsSuccess, dsisScaledFSH);
    }
}
