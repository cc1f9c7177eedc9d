/*
 * Reads the Spark master's JSON status page and turns it into cluster figures. The static getJson
 * fetches and parses that page from the given web URL, or from the SPARK_MASTER_WEB_URL
 * environment variable when the URL is null. activeDFSApps counts matching running applications in
 * it. The constructor fetches it once and copies the cluster totals and every ALIVE worker into
 * fields. getClusterInfo exposes that snapshot through an anonymous ComputeEngineClusterInfo view,
 * so the figures stay fixed after construction and a new manager is needed to see fresh values.
 */
package com.splunk.df.search.compute.spark;

import com.splunk.df.search.compute.ComputeEngineClusterInfo;
import com.splunk.df.search.compute.ComputeEngineClusterManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SparkClusterManager implements SparkComputeEngineConstants, ComputeEngineClusterManager {
	static final Logger logger = Logger.getLogger(SparkClusterManager.class);

	/**
	 * Held in seconds, not milliseconds; getJson multiplies it by 1000 for the connection timeout.
	 */
	private int sparkMasterConnectTimeout;
    private String masterUrl;
    /**
     * Cluster-wide totals copied from the master's top-level JSON fields in the constructor and
     * never refreshed afterwards; memory values are in megabytes.
     */
    private int totalCores;
    private int coresUsed;
    private int totalMemoryMbs;
    private int totalMemoryUsedMbs;
	private int numWorkers;
	/**
	 * Smallest memory and core count among ALIVE workers, or -1 when the workers array holds no
	 * ALIVE entry.
	 */
	private int minWorkerMemMbs;
	private int minWorkerCores;
	
	/**
	 * Filled only by the constructor, one entry per ALIVE worker; workerHosts is appended in the
	 * same loop, so index i of both lists describes the same worker.
	 */
	private ArrayList<WorkerInfo> workers = new ArrayList<WorkerInfo>();
	private ArrayList<String> workerHosts = new ArrayList<String>();
	
	/**
	 * One ALIVE entry of the master's workers array; each of the five JSON keys must be present,
	 * or the org.json getters throw and construction fails.
	 */
	private static class WorkerInfo {
		private String host;
		private int cores;
		private int coresUsed;
		private int memoryMbs;
		private int memoryUsedMbs;
		
		WorkerInfo(JSONObject json) {
			this.host = json.getString("host");
			this.cores = json.getInt("cores");
			this.coresUsed = json.getInt("coresused");
			this.memoryMbs = json.getInt("memory");
			this.memoryUsedMbs = json.getInt("memoryused");
		}

		int cores() {
			return this.cores;
		}
		
		int memoryMbs() {
			return this.memoryMbs;
		}

		@Override
		public String toString() {
			return String.format("Spark worker: host: %s, cores: %d, cores used: %d, memory: %d mb, memory used: %d mb",
					this.host, this.cores, this.coresUsed, this.memoryMbs, this.memoryUsedMbs);
		}
		
	}
	
    public static JSONObject getJson(String masterWebUrl, int sparkMasterConnectTimeout) throws Exception {
        if (masterWebUrl == null) {
            masterWebUrl = System.getenv("SPARK_MASTER_WEB_URL");
        }
        
        if (masterWebUrl == null) {
            throw new RuntimeException(String.format("%s environment variable not set, the value should be like: http://spark-master-ip:web-ui-port - PLS DO NOT PUT A SLASH 'AKA' '/' AT THE END!!!!!",
                "SPARK_MASTER_WEB_URL"));
        }

        while(masterWebUrl.charAt(masterWebUrl.length() - 1) == '/') {
        	masterWebUrl = masterWebUrl.substring(0, masterWebUrl.length() - 1);
        }
        
        String masterJsonUrl = String.format("%s/json", masterWebUrl);
        logger.info(String.format("Spark master json url to be used: %s", masterJsonUrl));
        URL masterUrl;
        URLConnection masterConn;
        InputStream inStream = null;

        try {
            masterUrl = new URL(masterJsonUrl);
            masterConn = masterUrl.openConnection();
            // The argument is in seconds and URLConnection expects milliseconds, so 5 becomes
            // 5000.
            masterConn.setConnectTimeout(sparkMasterConnectTimeout * 1000);
            masterConn.connect();
            inStream = masterConn.getInputStream();
            String jsonStr = IOUtils.toString(inStream, Charset.forName("UTF-8"));
            return new JSONObject(jsonStr);
        } catch (SocketTimeoutException s) {
            String message = String.format("Connection to Compute Engine Master failed due to Socket Timeout (%s s)", Integer.toString(sparkMasterConnectTimeout));
            logger.error(message);
            throw new RuntimeException(message, s);
        } catch (IOException i) {
            logger.error(String.format("IO Error when connecting to Compute Engine Master: %s", i.getMessage()));
            throw new RuntimeException(String.format("IO Error when connecting to Compute Engine Master:  %s", i.getMessage()), i);
        } catch (Throwable t) {
            logger.error(String.format("Error communicating with spark master: %s", t.getMessage()));
            throw new RuntimeException(String.format("Error communicating with spark master: %s", t.getMessage()), t);
        } finally {
        	if(inStream != null) {
                inStream.close();
            }
        }
    }

    
    /**
     * Counts activeapps entries whose state is RUNNING in any letter case and whose name starts
     * with the DATA_FABRIC_1.1.1 prefix. For example, three apps where two are RUNNING with that
     * prefix and one is WAITING give 2. Any failure, including one from getJson, is logged and
     * rethrown as a RuntimeException.
     */
    public static int activeDFSApps(String masterWebUrl, int sparkMasterConnectTimeout) {
    	try {
    		JSONObject json = getJson(masterWebUrl, sparkMasterConnectTimeout);
        	
        	int activeDFSAppCount = 0;
            JSONArray activeAppArray = json.getJSONArray("activeapps");
            if(activeAppArray != null) {
	        	int activeDFSApps = 0;
	        	for(int i = 0; i < activeAppArray.length(); i++) {
	        		JSONObject activeApp = activeAppArray.getJSONObject(i);
	        		String state = activeApp.getString("state");
	        		String appName = activeApp.getString("name");
	        		if(state.equalsIgnoreCase("RUNNING") && appName.startsWith("DATA_FABRIC_1.1.1")) {
	        			activeDFSApps++;
	        		}
	        	}
	        	activeDFSAppCount = activeDFSApps;
            }
            return activeDFSAppCount;
    	} 
        catch(Throwable t) {
            logger.error(String.format("Error fetching spark cluster configuration json: %s", t.getMessage()), t);
            throw new RuntimeException(String.format("error fetching spark cluster configuration: %s", t.getMessage()), t);
        }
    }
    
	/**
	 * Entries whose state is not ALIVE are skipped entirely. A missing or empty workers array
	 * fails construction. A non-empty array with no ALIVE worker still succeeds, leaving
	 * numWorkers at 0 and both minima at -1.
	 */
	public SparkClusterManager(String masterWebUrl, int sparkMasterConnectTimeout) {
        try {
        	this.sparkMasterConnectTimeout = sparkMasterConnectTimeout;
        	JSONObject json = getJson(masterWebUrl, this.sparkMasterConnectTimeout);
        	this.masterUrl = json.getString("url");
        	this.totalCores = json.getInt("cores");
        	this.coresUsed = json.getInt("coresused");
        	this.totalMemoryMbs = json.getInt("memory");
        	this.totalMemoryUsedMbs = json.getInt("memoryused");
            
            JSONArray workerArray = json.getJSONArray("workers");
            if(workerArray == null || workerArray.length() == 0) {
            	throw new RuntimeException(String.format("spark cluster (%s) does not have any workers registered with the master, pls add workers before starting to use dfs", masterWebUrl));
            }
            
            // -1 means no value yet. The first ALIVE worker seeds each minimum and later ones can
            // only lower it, so workers with 8192 and 4096 mb give 4096.
            int minWorkerMemMbs = -1;
            int minWorkerCores = -1;
            for(int i = 0; i < workerArray.length(); i++) {
                JSONObject workerJson = workerArray.getJSONObject(i);
                String state = workerJson.getString("state");
                if(state.equalsIgnoreCase("ALIVE")) {
                	WorkerInfo workerInfo = new WorkerInfo(workerJson);
                    workers.add(workerInfo);
                    workerHosts.add(workerInfo.host);
                    if(minWorkerMemMbs < 0) {
                    	minWorkerMemMbs = workerInfo.memoryMbs();
                    }
                    else {
                    	minWorkerMemMbs = Math.min(minWorkerMemMbs, workerInfo.memoryMbs());
                    }                    
                    if(minWorkerCores < 0) {
                    	minWorkerCores = workerInfo.cores();
                    }
                    else {
                    	minWorkerCores = Math.min(minWorkerCores, workerInfo.cores());
                    }
                }
            }
            this.minWorkerMemMbs = minWorkerMemMbs;
            this.minWorkerCores = minWorkerCores;
            this.numWorkers = this.workers.size();
        } 
        catch(Throwable t) {
            logger.error(String.format("Error fetching spark cluster configuration json: %s", t.getMessage()), t);
            throw new RuntimeException(String.format("Error fetching spark cluster configuration: %s", t.getMessage()), t);
        }
	}

	/**
	 * Returns a view that reads this manager's fields instead of copying them; since the fields
	 * are set only in the constructor, the values do not change. workerHosts hands out the
	 * manager's own list, so a caller that modifies it changes what later calls return.
	 */
	@Override
	public ComputeEngineClusterInfo getClusterInfo() {
		return new ComputeEngineClusterInfo() {
			@Override
			public int totalCores() { return SparkClusterManager.this.totalCores; }

			@Override
			public int totalMemoryMbs() { return SparkClusterManager.this.totalMemoryMbs; }

			// The unqualified name resolves to the enclosing manager's totalMemoryUsedMbs, the
			// same field the qualified form would reach.
			@Override
			public int usedMemoryMbs() { return totalMemoryUsedMbs; }

			@Override
			public String masterUrl() { return SparkClusterManager.this.masterUrl; }

			@Override
			public String toString() {
				return String.format("Spark cluster: master url: %s, total cores: %d, cores used: %d, total memory: %d mb, memory used: %d mb, number of workers: %d, min worker memory: %d mb, min worker cores: %d",
						SparkClusterManager.this.masterUrl, SparkClusterManager.this.totalCores, SparkClusterManager.this.coresUsed, SparkClusterManager.this.totalMemoryMbs, SparkClusterManager.this.totalMemoryUsedMbs,
						SparkClusterManager.this.numWorkers, SparkClusterManager.this.minWorkerMemMbs, SparkClusterManager.this.minWorkerCores);
			}

			@Override
			public int coresUsed() { return SparkClusterManager.this.coresUsed; }

			@Override
			public int minWorkerMemMbs() { return SparkClusterManager.this.minWorkerMemMbs; }

			@Override
			public int minWorkerCores() { return SparkClusterManager.this.minWorkerCores; }

			@Override
			public int numWorkers() { return SparkClusterManager.this.numWorkers; }

			@Override
			public ArrayList<String> workerHosts() { return SparkClusterManager.this.workerHosts; }
		};
	}

}
