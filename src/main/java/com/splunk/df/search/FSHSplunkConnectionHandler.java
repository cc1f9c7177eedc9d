package com.splunk.df.search;

import com.splunk.Args;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.JobCollection;
import com.splunk.RequestMessage;
import com.splunk.ResponseMessage;
import com.splunk.ResultsReaderXml;
import com.splunk.SSLSecurityProtocol;
import com.splunk.Service;
import com.splunk.ServiceArgs;
import com.splunk.commons.search.HostPort;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SplunkSearchEndpoint;
import com.splunk.df.search.compute.sdk.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class FSHSplunkConnectionHandler implements ComputeEngineConstants {
   
	static final Logger logger = Logger.getLogger(FSHSplunkConnectionHandler.class);
    private static long conCounter = 1;
    
    /*
     * A connection class to handle the execution of Splunk FSH query, it encapsulates all the services requested to send, check status and retrieving
     * results of FSH queries send to Splunk.
     */
    private static class SplunkConnectionHandler {
        private final String user;
        private final String password;
        private final String host;
        private final String app;
        private final int port;
        private String queryToFire;
        private Service service;
        private Integer numberOfConnections;  //Number of searches triggered on this connection
        private String sidUsedToTrigger;
        private long fshMetaPhaseExecTimeout; //in seconds 
        
        SplunkConnectionHandler(SplunkSearchEndpoint sse, long fshMetaPhaseExecTimeout) {
            this.user = sse.getUser();
            this.password = sse.getPassword();
            this.queryToFire = sse.getSPL();
            this.host=sse.getHost();
            this.port=sse.getPort();
            // Left null until first use. getRemoteVersion and the trigger and estimation methods
            // connect lazily.
            this.service=null; //Connection to the splunk remote host is delayed
            this.numberOfConnections = 0;
            app = sse.getApp();
            this.fshMetaPhaseExecTimeout = fshMetaPhaseExecTimeout;
        }
        
        //Function to connect with the splunk remote host
        private void connect() {
            ServiceArgs serviceArgs = new ServiceArgs();
            serviceArgs.setUsername(this.user);
            serviceArgs.setPassword(this.password);
            serviceArgs.setHost(this.host);
            serviceArgs.setPort(this.port);
            serviceArgs.setApp(this.app);
            // TLS 1.2 is required for every connection.
            serviceArgs.setSSLSecurityProtocol(SSLSecurityProtocol.TLSv1_2);
            this.service = Service.connect(serviceArgs);
        }
        
        //Function to retrieve the remote host Splunk version
        public String getRemoteVersion()
        {
           if(this.service == null)
               this.connect();
           return this.service.version;
            
        }
        
        //The function returns the chunksize for the result rows per block
        public int getChunkSize() {
            // This is a fixed value for every connection, whatever the endpoint.
            return 50000;
        }
        
        //Function to trigger a Splunk FSH search in the splunk remote host it returns job object instance along with the search id
        private Pair<String,Job> triggerNonPartitionedQuery(String fshRemoteSid, String searchToExecute, String startTime, String endTime) {
            //If service is null, connect to the splunk remote service
            if(this.service == null)
                connect();
            // Increase number of connections
            synchronized (connectionHandlerMap) {
                this.numberOfConnections = this.numberOfConnections + 1;
            }
            JobCollection jobs = this.service.getJobs();
            JobArgs jobArgs = new JobArgs();
            if(fshRemoteSid != null)
                jobArgs.setId(fshRemoteSid);
            jobArgs.setExecutionMode(JobArgs.ExecutionMode.NORMAL);
            // Integer.MAX_VALUE lifts the cap on how many results the job keeps.
            jobArgs.setMaximumCount(Integer.MAX_VALUE);
            
            // A time of "0" means no bound, so the job uses the server default. Any other string
            // is passed through as the earliest or latest time.
            if (!"0".equals(startTime)) {
                jobArgs.setEarliestTime(startTime);
            }
            if (!"0".equals(endTime)) {
                jobArgs.setLatestTime(endTime);
            }
            // With auto-cancel set to 0 the job is not cancelled for inactivity while results are
            // still fetched later.
            jobArgs.setAutoCancel(0);
            
            //A bit hacky to set the query variable at the same time
            this.queryToFire = searchToExecute;
            Job job = jobs.create(this.queryToFire, jobArgs);
            // The sid saved here is the one reported for the created job, so a server-picked id
            // is captured too; getFSHMetrics later queries with this stored value.
            this.sidUsedToTrigger = job.getSid();
            logger.info(String.format("Triggering non-partitioned search on remote SH=%s port=%d user=%s password=***** search=%s sid=%s", host,port,this.user,this.queryToFire,this.sidUsedToTrigger));
            //return the search id and job objects of the created job
            return new Pair<String,Job>(this.sidUsedToTrigger, job);

        }
        
        //Function to trigger a partitioned FSH search, it accepts the original user to be passed
        private Pair<String,Job> triggerPartitionedQuery(String fshRemoteSid, String originalUser, String searchToExecute, List<HostPort> toIpList, String startTime, String endTime) {
             //If service is null, connect to the splunk remote service
            if(this.service == null)
                this.connect();
            // Increase number of connections
            synchronized (connectionHandlerMap) {
                this.numberOfConnections = this.numberOfConnections + 1;
            }
            JobCollection jobs = this.service.getJobs();
            JobArgs jobArgs = new JobArgs();
            // Unlike the other trigger methods, the id is set without a null check.
            jobArgs.setId(fshRemoteSid);
            jobArgs.setExecutionMode(JobArgs.ExecutionMode.NORMAL);
            jobArgs.setMaximumCount(Integer.MAX_VALUE);
            
            if (!"0".equals(startTime)) {
                jobArgs.setEarliestTime(startTime);
            }
            if (!"0".equals(endTime)) {
                jobArgs.setLatestTime(endTime);
            }
            jobArgs.setAutoCancel(0);
            
            //The logic to create the comma-separate toIP list
            StringBuilder sb = new StringBuilder();
            // Joins the workers as "a,b,c" with no trailing comma. An empty list gives an empty
            // "workers" value.
            for(int i=0; i<toIpList.size(); i++) {
                sb.append(toIpList.get(i).toString());
                if(i != toIpList.size() -1) {
                    sb.append(",");
                }
            }
            String workerlist = sb.toString();
            jobArgs.put("workers", workerlist);
            jobArgs.put("partition_method", "vpc");
                
            jobArgs.put("original_user",originalUser);
            Job job = jobs.create(searchToExecute, jobArgs);
            //Set the sid of the created search
            this.sidUsedToTrigger = fshRemoteSid;
            
            //Logging the search trigger and return parameters returned
            logger.info(String.format("Triggering partitioned search on remote SH=%s port=%d user=%s password=***** search=%s sid=%s", host,port,this.user,searchToExecute,this.sidUsedToTrigger));
            //return the search id and job objects of the created job
            return new Pair<String,Job>(this.sidUsedToTrigger, job);
        }

        //Function to trigger a partitioned FSH search, it accepts the original user to be passed
        private Pair<String,Job> triggerPartitionedQueryForQuake(String fshRemoteSid, String originalUser, String searchToExecute, List<HostPort> toIpList, String startTime, String endTime) {
             //If service is null, connect to the splunk remote service
            if(this.service == null)
                this.connect();
            // Increase number of connections
            synchronized (connectionHandlerMap) {
                this.numberOfConnections = this.numberOfConnections + 1;
            }
            JobCollection jobs = this.service.getJobs();
            JobArgs jobArgs = new JobArgs();
            if(fshRemoteSid != null)
                jobArgs.setId(fshRemoteSid);
            jobArgs.setExecutionMode(JobArgs.ExecutionMode.NORMAL);
            jobArgs.setMaximumCount(Integer.MAX_VALUE);
            jobArgs.setAutoCancel(0);
            
            if (!"0".equals(startTime)) {
                jobArgs.setEarliestTime(startTime);
            }
            if (!"0".equals(endTime)) {
                jobArgs.setLatestTime(endTime);
            }
            //The logic to create the comma-separate toIP list
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<toIpList.size(); i++) {
                sb.append(toIpList.get(i).toString());
                if(i != toIpList.size() -1) {
                    sb.append(",");
                }
            }
            String workerlist = sb.toString();
            jobArgs.put("fshExecution","enabled");
            // The execution type is sent as the lower-case enum name, for example "sh" here and
            // "fabric" in the scaled query.
            jobArgs.put("fshExecutionType",FSHSplunkExecutionType.SH.name().toLowerCase());
            jobArgs.put("dfsWorkers",workerlist);
            jobArgs.put("partition_method", "vpc");
                
            jobArgs.put("original_user",originalUser);
            Job job = jobs.create(searchToExecute, jobArgs);
            //Set the sid of the created search
            this.sidUsedToTrigger = fshRemoteSid;
            
            //Logging the search trigger and return parameters returned
            logger.info(String.format("Triggering partitioned search on remote SH=%s port=%d user=%s password=***** search=%s sid=%s", host,port,this.user,searchToExecute,this.sidUsedToTrigger));
            //return the search id and job objects of the created job
            return new Pair<String,Job>(this.sidUsedToTrigger, job);
        }
       
        /**
         * Unlike the other triggers, this one blocks until the job reports its search providers
         * and returns that count instead of the sid.
         */
        private Pair<Integer,Job> triggerScaledQuery(String fshRemoteSid, String originalUser, String searchToExecute, String fshSearchInfo) {
            //If service is null, connect to the splunk remote service
            if(this.service == null)
                this.connect();
            // Increase number of connections
            synchronized (connectionHandlerMap) {
                this.numberOfConnections = this.numberOfConnections + 1;
            }
            JobCollection jobs = this.service.getJobs();
            JobArgs jobArgs = new JobArgs();
            logger.info("The fsh sid being set is "+fshRemoteSid);
            if(fshRemoteSid != null)
                jobArgs.setId(fshRemoteSid);
            jobArgs.setExecutionMode(JobArgs.ExecutionMode.NORMAL);
            jobArgs.setMaximumCount(Integer.MAX_VALUE);
            jobArgs.setAutoCancel(0);
            jobArgs.put("fshExecution","enabled");
            jobArgs.put("fshExecutionType",FSHSplunkExecutionType.FABRIC.name().toLowerCase());
            jobArgs.put("fshScaledInfo",fshSearchInfo);
            jobArgs.put("original_user",originalUser);
            
            Job job = jobs.create(searchToExecute, jobArgs);
            //Set the sid of the created search
            this.sidUsedToTrigger = fshRemoteSid;
            
            //Logging the search trigger and return parameters returned
            logger.info(String.format("Triggering scaled federated search on remote SH=%s port=%d user=%s password=***** search=%s sid=%s", host,port,this.user,searchToExecute,this.sidUsedToTrigger));
            
            Integer numpeer = 0;
            long start = System.currentTimeMillis();
            try {
            	//Poll the job status until the search reports its search providers
            	do {
            		
					long elapsedTime = System.currentTimeMillis()-start;
	        		
	        		//Hard timeout after fshMetaPhaseExecTimeout seconds
	        		if(elapsedTime >= this.fshMetaPhaseExecTimeout*1000) {
	        			throw new RuntimeException(String.format("Timed out after %d seconds while trying to fetch the number of peers for sid %s", this.fshMetaPhaseExecTimeout, fshRemoteSid));
	        		}
		            JSONObject myjobstatus = this.getJOB(fshRemoteSid);
			        // The loop ends only once the job lists at least one search provider. A
			        // missing "entry", "content" or "searchProviders" key makes org.json throw a
			        // JSONException, which the catches below do not handle.
			        numpeer = myjobstatus.getJSONArray("entry").getJSONObject(0).getJSONObject("content").getJSONArray("searchProviders").length();
			        Thread.sleep(10);		
			     } while(numpeer == 0);		            
			}
			catch (InterruptedException e) {
				logger.error(String.format("%s", e.toString()));
			} catch (IOException io) {
			    logger.error(String.format("%s",io.toString()));			    
            }

            
            //return the number of search providers and job objects of the created job
            return new Pair<Integer,Job>(numpeer, job);
        }
        
        public JSONObject getJOB(String sid) throws IOException {
            StringBuilder sb = new StringBuilder();
            Args args = new Args("output_mode", "json");
            // The sid is put into the path without URL encoding, and output_mode=json makes the
            // reply parseable by JSONObject.
            sb.append(String.format("search/jobs/%s?%s",sid,  Args.encode(args)));
            RequestMessage request = new RequestMessage("GET");
            request.getHeader().put("Content-Type",
                    "application/x-www-form-urlencoded");
            // Uses service directly, so this needs a prior connect() through a trigger or version
            // call, or it fails on a null service.
            ResponseMessage response = this.service.send(sb.toString(), request);
            return new JSONObject(inputStreamToString(response.getContent()));
        }
        
        
        private void waitForJobToGetReady(Job currentJob, String currentSid) {
		    // A one-element array so the flag set inside the try can still be read in the catch
		    // below it.
		    final boolean[] abort = new boolean[1];
		    long start = System.currentTimeMillis();
            try {
				while(!currentJob.isReady()) {
				    logger.debug("Job is not ready yet, time elapsed"+(System.currentTimeMillis()-start));
				    try {
				        if (currentJob.isFailed()) {
				            abort[0] = true;
				            throw new RuntimeException(String.format("search job failed for sid: %s", currentSid));
				        }
				        Thread.sleep(10);
				    } catch (Throwable t) {
				        if (abort[0]) {
				            throw new RuntimeException(String.format("aborting search since search failed: %s", currentSid));
				        }
				    }
                    long elapsed = System.currentTimeMillis()-start;
                    
                    //Hard timeout, if a search doesn't respond in 600 seconds, things are bad
                    if(elapsed>600000) { //TODO Dont hardcode it
                        RuntimeException re= new RuntimeException(String.format("search job did not report as ready within timeout limits: sid: %s, elapsed: %d millis", currentSid, elapsed)); 
                        // The error is recorded with the results receiver manager before throwing,
                        // so it stays visible to the receiver side even though the catch below
                        // drops the throw.
                        NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid,re); 
                        throw re;
                    }
				}
			} catch (Throwable t) {
				return;
			}
             logger.info(String.format("Splunk search:%s, ready to return results.", currentSid));
        }
        
        //Function to retrieve the AST for an input search 
        public String getAST(String search) throws Exception {
            JSONObject param = new JSONObject();
            param.put("spl", search);
            JSONArray array = new JSONArray();
            // These named actions ask the AST endpoint to inline saved searches, data models and
            // from-clauses, and to expand macros, before building the tree.
            array.put(new JSONObject().put("name", "inline_savedsearch"));
            array.put(new JSONObject().put("name", "inline_datamodel"));
            array.put(new JSONObject().put("name","expand_search"));
            array.put(new JSONObject().put("name","inline_from"));
            array.put(new JSONObject().put("name","enable_dfs"));
            param.put("actions",array);

            RequestMessage request = new RequestMessage("POST");
            request.getHeader().put("Content-Type", "application/x-www-form-urlencoded");
            request.setContent(param.toString());
            // getAST connects on demand if the handler has not connected yet.
            if(this.service == null)
                this.connect();
            ResponseMessage response = this.service.send("search/ast", request);
            return inputStreamToString(response.getContent());
        }

        private String inputStreamToString(InputStream stream) throws IOException {
            StringBuilder b = new StringBuilder();
            // Each line gets a "\n" added, so the result always ends with a newline unless the
            // stream is empty.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream,"UTF-8"));
            String tmp;
            while((tmp = reader.readLine()) != null) {
                b.append(tmp+"\n");
            }
            return b.toString();
        }


        public Long getEstimatedEventCount(String searchForEstimation) throws Exception {
            //If service is null, connect to the splunk remote service
            if(this.service == null)
                this.connect();
            JobCollection jobs = this.service.getJobs();
            JobArgs jobArgs = new JobArgs();
            //Always use normal search
            jobArgs.setExecutionMode(JobArgs.ExecutionMode.NORMAL);
            jobArgs.setMaximumCount(Integer.MAX_VALUE);
            jobArgs.setAutoCancel(0);
            
            Long estimatedEventCount = 0L;
            
            Job job = jobs.create(searchForEstimation, jobArgs);
            String sid = job.getSid();
            
            //Logging the search trigger and return parameters returned
            logger.info(String.format("Triggering estimation search on remote SH=%s port=%d user=%s password=***** search=%s sid=%s", host,port,this.user,searchForEstimation,sid));
                        
            long start = System.currentTimeMillis();

            // Polls every 500 ms until the job is done. Past fshMetaPhaseExecTimeout seconds the
            // error is recorded for the sid and thrown out of the method. An interrupt is only
            // printed, and polling goes on.
            while (!job.isDone()) {
                try {
                    logger.debug("Event estimation count is not ready yet, time elapsed: "+(System.currentTimeMillis()-start));
                    long elapsed = System.currentTimeMillis()-start;
                    if(elapsed > (this.fshMetaPhaseExecTimeout*1000)) { 
                        logger.error(String.format("Event estimation count could not be completed for sid: %s, elapsed: %d millis", sid,elapsed));
                        RuntimeException re = new RuntimeException(String.format("Event estimation count could not be completed for sid: %s, elapsed: %d millis", sid, elapsed)); 
                        NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(sid, re);
                        throw re;
                    }
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            InputStream resultsNormalSearch = job.getResults();
            ResultsReaderXml resultsReaderNormalSearch = new ResultsReaderXml(
                    resultsNormalSearch);
            HashMap<String, String> event;
            // Adds up every field named "count" in any letter case, over all result events. A
            // value that is not a number makes Long.parseLong throw out of the method.
            while ((event = resultsReaderNormalSearch.getNextEvent()) != null) {
                for (String key : event.keySet()) {
                    if(key.equalsIgnoreCase("count")) {
                        estimatedEventCount += Long.parseLong(event.get(key));
                    }
                }
            }
            return estimatedEventCount;
        }
        
        //The function before closing the connection
        public boolean close() {
            // Each trigger call adds one to numberOfConnections and each close takes one away.
            // Logout happens only on the close that brings it to zero.
            this.numberOfConnections = this.numberOfConnections - 1;
            // If no trigger ever ran, service is still null here, and closing a fresh handler
            // makes the count -1 and throws IllegalStateException instead of logging out.
            if(this.numberOfConnections == 0) {
                //If no more threads actively doing anything against this connection, logout!
                this.service.logout();
                return true;
            }else if(this.numberOfConnections < 0) {
                throw new IllegalStateException("Trying to close an already closed connection");
            }
            return false;
        }
        
        //Function to retrieve FSH related metrics of the completed search
        public void getFSHMetrics(long[] scanCount, long[] eventCount, long[] resultCount, double[] duration,String[] error) {
            try {
                // Metrics are read for the sid from the most recent trigger on this handler. If
                // several searches share the connection, only the last one is reported.
                JSONObject currentJobStatus = this.getJOB(this.sidUsedToTrigger).getJSONArray("entry").getJSONObject(0).getJSONObject("content");  
                scanCount[0] = currentJobStatus.getLong("scanCount");
                eventCount[0] = currentJobStatus.getLong("eventCount");
                resultCount[0] = currentJobStatus.getLong("resultCount");
                duration[0] = currentJobStatus.getDouble("runDuration");
                final JSONArray messages = currentJobStatus.getJSONArray("messages");
                if (messages != null && messages.length()>0) {
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        // Only messages of type "ERROR" are added. If error[0] starts as null,
                        // string concatenation puts the text "null" at the front.
                        if (message != null && message.getString("type").equals("ERROR")) {
                            error[0]+="[ERROR]"+message.getString("text")+"\n";
                        }
                    }
                }
                logger.info(String.format("scancount=%d eventCount=%d resultCount=%d duration=%f error=%s", scanCount[0], eventCount[0], resultCount[0], duration[0],error[0]));
            } catch (IOException e) {
                logger.error(String.format("%s", e.toString()));
            }
            
        }
        
    }
    
    /**
     * Maps the generated "Connection_N" ids to handlers. Reads outside the synchronized blocks are
     * not guarded against concurrent put or remove.
     */
    private static HashMap<String, SplunkConnectionHandler> connectionHandlerMap = new HashMap<String, SplunkConnectionHandler>();
    
    //The function is used to get a Remote host Splunk version
    public static String getVersion(String conId) {
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(conId);
        if (connectionHandler == null) {
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", conId));
        }
        return connectionHandler.getRemoteVersion();
    }
    
    //The function is used to get connection handle related to a remote host splunk instance
    public static String getNewConnection(SplunkSearchEndpoint sse, long fshMetaPhaseExecTimeout) {
        String connectionId = null;
        synchronized (connectionHandlerMap) {
            // conCounter is read and bumped only under the map lock, so ids are unique within this
            // class loader. For example, the first two calls give Connection_1 and Connection_2.
            connectionId = String.format("Connection_%d", conCounter);
            SplunkConnectionHandler connectionHandler = new SplunkConnectionHandler(sse, fshMetaPhaseExecTimeout);
            conCounter ++;
            connectionHandlerMap.put(connectionId, connectionHandler);
        }
        
        return connectionId;
    }
    
    //Cleanup the connection if it's no longer in use.
    public static void cleanupConnection(String connectionId) {
        //Sanity check
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(connectionId);
        if (connectionHandler == null) {
            logger.error("Connection id "+connectionId+" nonexistant i cleanup");
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", connectionId));
        }
        // The handler is looked up outside the lock but closed and removed inside it, so the entry
        // is dropped only after the last user closes.
        synchronized (connectionHandlerMap) {
            if(connectionHandler.close())
            {
                connectionHandlerMap.remove(connectionId);
                logger.info("All connections are done, so removing from the connection map");
            }
        }
    }
    
    //The function is used to trigger Splunk partitioned FSH search    
    public static Pair<String,Job> triggerPartitionedQuery(
            String fshRemoteSid,
            String originalUser,
            String conId,
            String searchToExecute,
            List<HostPort> toSendIP,
            String startTime,
            String endTime
            ) {
		logger.info("Entering triggerPartitionedQuery");
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(conId);
        if (connectionHandler == null) {
            logger.error("Connection id "+conId+" nonexistent  triggerPartitionedQuery");
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", conId));
        }
        return connectionHandler.triggerPartitionedQuery(fshRemoteSid,originalUser,searchToExecute,toSendIP, startTime, endTime);   
    }

    //The function is used to trigger Splunk partitioned FSH search    
    public static Pair<String,Job> triggerPartitionedQueryForQuake(
            String fshRemoteSid,
            String originalUser,
            String conId,
            String searchToExecute,
            List<HostPort> toSendIP,
            String startTime,
            String endTime
            ) {
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(conId);
        if (connectionHandler == null) {
            logger.error("Connection id "+conId+" nonexistent  triggerPartitionedQuery");
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", conId));
        }
        return connectionHandler.triggerPartitionedQueryForQuake(fshRemoteSid,originalUser,searchToExecute,toSendIP, startTime, endTime);   
    }

    public static Pair<Integer,Job> triggerScaledQuery(
                String fshRemoteSid,
            	String originalUser,
                String conId,
                String searchToExecute,
                String fshSearchInfo
                ) {
            SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(conId);
            if (connectionHandler == null) {
                logger.error("Connection id "+conId+" nonexistent for triggerScaledQuery");
                throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", conId));
            }
            return connectionHandler.triggerScaledQuery(fshRemoteSid,originalUser,searchToExecute,fshSearchInfo);   
        }
        
        
    
    //The function is used to trigger Splunk non-partitioned FSH search    
    public static Pair<String,Job> triggerNonPartitionedQuery(String fshRemoteSid,String conId,String searchToExecute, String startTime, String endTime) {
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(conId);
        if (connectionHandler == null) {
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", conId));
        }
        return connectionHandler.triggerNonPartitionedQuery(fshRemoteSid,searchToExecute, startTime, endTime);   
    }

    //The function is used to get the chunk size of a connection
    public static int getChunkSize(String connectionId) {
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(connectionId);
        if (connectionHandler == null) {
            logger.error("Connection id "+connectionId+" nonexistant i getChunkSize");
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", connectionId));
        }
        return connectionHandler.getChunkSize();
    }
    
    //The function is used to get the AST of a search from the remote host
    public static String getAST(String connectionId, String search) throws Exception {
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(connectionId);
        if (connectionHandler == null) {
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", connectionId));
        }
        return connectionHandler.getAST(search);
    }

    
    //Functions to get total esimated count of remote peers for a particular input search
    public static Long getEstimatedEventCount(String connectionId, String searchForEstimation) throws Exception {
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(connectionId);
        if (connectionHandler == null) {
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", connectionId));
        }
        return connectionHandler.getEstimatedEventCount(searchForEstimation);
    }
    
    //Function to get FSH metrics from the remote host
    public static void getFSHMetrics(String connectionId, long[] scanCount, long[] eventCount, long[] resultCount, double[] duration, String[] errorMessages) {
        // Metrics are read under the map lock so cleanupConnection cannot remove the handler
        // during the read, but this holds the lock for a whole HTTP round trip.
        synchronized (connectionHandlerMap) {
            SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(connectionId);
            if (connectionHandler == null) {
                throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", connectionId));
            }
            connectionHandler.getFSHMetrics(scanCount, eventCount, resultCount, duration, errorMessages);
        }
    }    
}
