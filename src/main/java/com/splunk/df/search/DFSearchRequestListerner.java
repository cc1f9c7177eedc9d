/*
 * Runs the master's request service. A server socket bound to the loopback address accepts
 * connections, and each connection gets its own thread. That thread reads one request line,
 * classifies it by prefix in checkRequest, and passes the remaining arguments to a handler. Some
 * handlers answer on the same socket and close it at once. New-search and cancel requests hand the
 * open streams to tasks on the shared scheduled executor, and coordinator updates are applied by
 * executor tasks to the shared DFSResourceManager. Shutdown requests stop that executor:
 * immediately, gracefully with a bounded wait, or after first sending a shutdown line to every
 * coordinator the resource manager knows.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.ComputeEngineClusterInfo;
import com.splunk.df.search.compute.ComputeEngineClusterManagerFactory;
import com.splunk.df.search.compute.spark.SparkClusterManager;
import com.splunk.df.security.DFSSecurityUtils;
import com.splunk.df.security.SSLConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Class that listens/accept new socket requests tasks
 * for executing on splunk.DFSearch. handlers for request are scheduled based 
 *  on received request type.
 * 
 */

public class DFSearchRequestListerner extends DFCRunnable {
	/**
	 * Static, so a single logger is used by the listener and by every per-connection thread it
	 * starts.
	 */
	static final Logger logger = Logger.getLogger(DFSearchRequestListerner.class);
	/**
	 * Checked in the finally block of runInternal: when set, the executor is shut down with FORCED
	 * once the accept loop ends.
	 */
	private Boolean errorState = false;
	//inbound port
	private final int dfsMasterPort;
	/**
	 * Registry of coordinator resources, shared by every connection thread and every executor task
	 * this class schedules; dispatchers, cancelers, update tasks, port reservation and shutdown
	 * all read or change this one instance.
	 */
	private DFSResourceManager dfsResourceManager = new DFSResourceManager();
	//executes DFSearchDispatcher request
	private final ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * The executor is held rather than created here, so any shutdown requested through this
	 * listener stops an executor that the caller may also be using.
	 */
	public DFSearchRequestListerner(ScheduledExecutorService scheduledExecutorService, int port)
	{
		super();
		this.dfsMasterPort = port;
		this.scheduledExecutorService =  scheduledExecutorService;
	}
		
	/*
	 * binds the master port on the loopback address and waits for connections.
	 * each accepted connection is handled on its own thread according to
	 * the received request type:
	 * 		new search request
	 * 		shutdown request
	 * 		status updates, cancel, port reservation, security and cluster info
	 */
	@Override
	protected void runInternal() throws Exception 
	{
		logger.info("DFS master service port:" + dfsMasterPort);
		ServerSocket listener = null;
		Socket socket = null;
		// A one-element array, so that the anonymous per-connection runnables can capture a
		// mutable flag; the same array is shared by all connections, and it decides whether a
		// failure is reported back on the socket.
		boolean[] notifyBack = new boolean[1];
		try
		{
			//initialize socket service
			//bind port to 127.0.0.1
			listener = new ServerSocket(dfsMasterPort,0,
					InetAddress.getByName(null));
			logger.info(String.format("Started DFS master on: %s",listener.getLocalSocketAddress().toString()));
			
			//start listening for new connections
			while((socket = listener.accept()) != null)
			{
				// socket is reassigned on each pass of the loop, so it cannot be captured by the
				// inner class; this copy is effectively final and pins the current connection to
				// its thread.
				Socket temps = socket;
				new Thread(new DFCRunnable() {
				@Override
				protected void	runInternal()
				{
					StringBuilder input = new StringBuilder();
					BufferedReader br = null;
					BufferedWriter bw = null;
					try
					{	
						logger.info("Processing new Request to DFS Master.");
						br = new BufferedReader(new InputStreamReader(temps.getInputStream()));
						bw = new BufferedWriter(new OutputStreamWriter(temps.getOutputStream()));
						// The streams are left open for new-search and cancel requests, because
						// the scheduled dispatcher or canceler takes them over and replies later.
						// Coordinator updates and system status reports also leave them open.
						// Every other case closes both streams after its handler returns.
						switch (checkRequest(br, input)) {
							case PROTO_DFS_NEWREQUEST:
								handleNewRequest(input,notifyBack,br,bw);
								break;
							case PROTO_DFS_SECURITY_BOOTSTRAP_REQ:
								handleSecurityBootStrap(input, bw);
								br.close();
								bw.close();
								break;
							case PROTO_DFS_SSL_CONFIG_REQ:
								handleSSLConfigRequest(bw);
								br.close();
								bw.close();
								break;
							case PROTO_DFS_SHUTDOWN:
								handleShutdown(input);
								br.close();
								bw.close();
								break;
							case PROTO_DFS_SEARCH_UPDATE:
								br.close();
								bw.close();
								break;
							case PROTO_DFS_SEARCH_COORDINATOR_UPDATE:
								handleUpdateDfc(input, notifyBack);
								break;
							case PROTO_DFS_REPORT_SYSTEM_STATUS:
								break;
							case PROTO_DFS_SPARK_CLUSTER_INFO:
								handleSparkClusterInfo(input, bw);
								br.close();
								bw.close();
								break;
							case PROTO_DFS_CANCEL_SEARCH:
								handleCancelRequest(input, br, bw, dfsResourceManager);
								break;
							case PROTO_DFS_RESERVE_PORT:
								handleReservePortRequest(bw, input);
								br.close();
								bw.close();
								break;
							default:
								logger.warn("Search sent incorrect message to DFS master");
								br.close();
								bw.close();
						}
					}
					catch (Throwable t) 
					{
						// An exception from reading, parsing or scheduling ends up here; a failure
						// line is written back only when notifyBack[0] is set, and otherwise the
						// socket is left as it is.
						logger.error(String.format("Error processing request: %s",t.getMessage()),t);
						// send the failure and the error back to the requester
						if (notifyBack[0]) 
						{
							try 
							{
								// The reply has the form "<FAILED constant>,<exception text>"
								// followed by a newline, and the socket is then closed.
								bw.write(DFSProtocolConstants.PROTO_DFS_FAILED.toString() + 
										 "," + t.toString() + "\n");
								bw.flush();
								temps.close();
							} 
							catch (IOException e1) 
							{
								logger.error(e1.toString());
							}
						}
					}
				}
				}).start();
			}
		}
		catch(Throwable t)
		{
			logger.error(String.format("Error processing request: %s",t.getMessage()),t);
			t.printStackTrace();
		}
		finally
		{
			//shutdown and checkpoint tasks
			try
			{
				// Runs once the accept loop has ended, so the port is released before any forced
				// shutdown; exceptions from closing or shutting down are swallowed, so the
				// checkpoint step still runs.
				if (listener != null) listener.close();
				if (errorState) shutdown(ShutdownType.FORCED);
			}
			catch(Throwable e)
			{
			}
			performCheckPoint();
		}
	}
	
	/**
	 * Scheduled with zero delay, so the dispatcher runs as soon as an executor thread is free; it
	 * receives the open reader and writer and owns the reply. After the executor has been shut
	 * down, scheduling throws RejectedExecutionException into the connection thread's catch block.
	 */
	private void handleNewRequest(StringBuilder input, boolean[] notifyback, BufferedReader br, BufferedWriter bw) {
		if(logger.isDebugEnabled())
			logger.info(String.format("DFS master port:%d new search request: %s",dfsMasterPort,input));
		scheduledExecutorService.schedule(new DFSearchDispatcher(input, dfsMasterPort, br, bw, dfsResourceManager),
							0L,
							 TimeUnit.SECONDS);
	}
	
	/**
	 * Like a new request, the canceler gets the open streams and the shared resource manager and
	 * runs on the executor with no delay.
	 */
	private void handleCancelRequest(StringBuilder input, BufferedReader br, BufferedWriter bw,
			DFSResourceManager dfsResourceManager) {
		logger.info(String.format("DFS master cancel search request: %s",input));
		scheduledExecutorService.schedule(new DFSeachCanceler(input, br, bw, dfsResourceManager),
							0L,
							 TimeUnit.SECONDS);
	}
	
	/**
	 * The argument line is passed to SSLConfig.getInstance. Default certificates are generated
	 * only when none of the three options is set: node-specific certificates, Spark security
	 * configs, or a certificate override. The caller gets a single ACK line on success or a single
	 * FAILED line on any exception.
	 */
	private void handleSecurityBootStrap(StringBuilder input, BufferedWriter bw) {
		logger.info("DFS master security bootstrap request");
		try {
			SSLConfig sslConfig = SSLConfig.getInstance(input.toString());
			if(!sslConfig.isOverrideDefaultCertificate() && !sslConfig.isUseSparkSecurityConfigs() && !sslConfig.isUseNodeSpecificCertificates()) {
				DFSSecurityUtils.generateDefaultCertificates();
			}
			
			String payload = String.format("%s\n",DFSProtocolConstants.PROTO_DFS_ACK.toString());
			bw.write(payload);
			bw.flush();

		} catch (Exception e) {
			logger.error("Security bootstrap fail", e);

			String payload = String.format("%s\n",DFSProtocolConstants.PROTO_DFS_FAILED.toString());
			try {
				bw.write(payload);
				bw.flush();
			} catch (IOException e1) {
				logger.error("Failed to send error message back to splunkd", e1);
			}
		}
	}
	
	/**
	 * Reads the Spark master URL and connect timeout from the JSON argument, then queries the
	 * cluster manager for current usage.
	 */
	private void handleSparkClusterInfo(StringBuilder input, BufferedWriter bw) {
		logger.info("DFS Spark Master Resource Info");

		try {
			JSONObject obj = new JSONObject(input.toString());
			String sparkMasterWebURL = DFSearchDispatcher.getSparkMasterWebURL(obj);
			int sparkMasterConnectTimeout = DFSearchDispatcher.getSparkMasterTimeout(obj);
			obj = SparkClusterManager.getJson(sparkMasterWebURL, sparkMasterConnectTimeout);
			ComputeEngineClusterInfo clusterInfo = ComputeEngineClusterManagerFactory.getInstance().getClusterManager(sparkMasterWebURL, sparkMasterConnectTimeout).getClusterInfo();
			obj = new JSONObject();
			// Reports free capacity rather than the total: with 16 total cores and 4 in use,
			// cores.total is sent as 12. Memory is computed the same way in megabytes.
			obj.put("cores.total", clusterInfo.totalCores() - clusterInfo.coresUsed());
			obj.put("memory.total", clusterInfo.totalMemoryMbs() - clusterInfo.usedMemoryMbs());
			obj.put("memory.worker.minimum", clusterInfo.minWorkerMemMbs());
			// The reply is one line: the ACK constant, a comma, then the JSON object; any failure
			// along the way sends a bare FAILED line instead.
			String payload = String.format("%s,%s\n",DFSProtocolConstants.PROTO_DFS_ACK.toString(), obj.toString());
			logger.info("Payload for request SPARK_CLUSTER_INFO:" + payload);
			bw.write(payload);
			bw.flush();


		} catch (Exception e) {
			logger.error("Unable to construct payload of spark cluster status", e);

			String payload = String.format("%s\n",DFSProtocolConstants.PROTO_DFS_FAILED.toString());
			try {
				bw.write(payload);
				bw.flush();
			} catch (IOException e1) {
				logger.error("Failed to send error message back to splunkd", e1);
			}
		}
	}
	
	
	/**
	 * Writes the server configuration string as it is, with no ACK prefix and no added newline; a
	 * write failure is only logged.
	 */
	private void handleSSLConfigRequest(BufferedWriter bw) {
		logger.info("Start send SSLConfig to DFC");
		try {
			bw.write(SSLConfig.getInstance().getServerConf());
			bw.flush();
		} catch (IOException e) {
			logger.error("Unable to send SSLConfig to DFC", e);
		}	
	}
	
	/*
	 *  class that implements call back for update to dfc
	 *  
	 *  from dfc: data expected in csv string of the form:
	 *   dfcid,state,error_msg,dfc_port,...
	 *  the dfc state and port are stored on its resource info; the resource
	 *  info is removed once the dfc reports shutdown.
	 */
	private void handleUpdateDfc(StringBuilder input, boolean[] notifyback) 
	{
		// Runs on the executor rather than on the connection thread. The request line must hold at
		// least four comma-separated fields, or the indexing below throws.
		class UpdateExecutor extends DFCRunnable
		{
			private StringBuilder input;
			UpdateExecutor(StringBuilder input, boolean[] notifyback)
			{
				this.input = input;
			}
			protected void runInternal()
			{
				// Example: "dfc7,3,,5012" splits into dfcId "dfc7", state 3, an empty error
				// message and port 5012; the error-message field is not read.
				String[] tokens = input.toString().split(",");
				String dfcId = tokens[0];
				logger.info(String.format("DFC id received in handle update to dfc callback: %s",dfcId));
				int state = Integer.valueOf(tokens[1]);
				int dfcPort = Integer.parseInt(tokens[3]);
				DFSSearchCoordinatorState stateobj = 
					DFSSearchCoordinatorState.getSearchExecutorState(state);	
				// coordinator resources are tracked as batch resources
				DFExecutionType executionType = DFExecutionType.BATCH;
				// Updates for an id that has no BATCH entry in the resource manager are silently
				// ignored.
				DFSResourceManager.DFSResourceInfo dri = dfsResourceManager.getResourceInfo(dfcId,executionType);
				//if found update status and port info
				if (dri != null) 
				{
					dri.setCoordinatorPort(dfcPort);
					dri.setCoordinatorState(stateobj);
					logger.info(String.format("Received dfc state update: dfc id: %s, state: %s, dfc port: %d", dfcId, stateobj.toString(), dfcPort));
					
					// Once the coordinator reports SHUTDOWN, its entry is removed. The removal
					// holds the manager's monitor, so it is serialized with other code that
					// synchronizes on the same instance.
					if (stateobj.equals(DFSSearchCoordinatorState.SHUTDOWN)) {
						synchronized (dfsResourceManager) {
							dfsResourceManager.removeResourceInfo(dfcId,executionType);
						}
					}
					
				}
			}
		}
		scheduledExecutorService.schedule(
				new UpdateExecutor(input, notifyback), 0, TimeUnit.SECONDS);
	}
	
	/*
	 * request: shutdown shs
	 *  the argument is an int, which is mapped to the ShutdownType enum
	 */
	private void handleShutdown(StringBuilder input) throws InterruptedException 
	{
		// Only the first comma-separated token is read, and it must parse as an int; for example
		// "2,extra" yields shutdown state 2, which ShutdownType.getShutDownType maps to a type.
		String[] tokens = input.toString().split(",");
		int shutdownState = Integer.valueOf(tokens[0]);
		shutdown(ShutdownType.getShutDownType(shutdownState));
	}
	
	/*
	 * Case shutting down, all/regular/forced
	 * 
	 */
	private void shutdown(ShutdownType shutdownState) throws InterruptedException 
	{
		// FORCED interrupts running tasks through shutdownNow. REGULAR and ALL stop new
		// submissions, let queued tasks finish, and block this thread for up to 600 seconds. ALL
		// first tells every coordinator to shut down. Other shutdown types change nothing.
		if(shutdownState == ShutdownType.FORCED)
		{
			//shutdown all tasks
			scheduledExecutorService.shutdownNow();
		}
		else if(shutdownState == ShutdownType.REGULAR)
		{
			//unregister existing threads avoiding new ones
			//shutdown all tasks
			scheduledExecutorService.shutdown();
			scheduledExecutorService.awaitTermination(600, TimeUnit.SECONDS);
		}
		else if(shutdownState == ShutdownType.ALL)
		{
			//shutdown other DFSearch services 
			shutdownDFSSearchExecutors(shutdownState);
			//shutdown this DFSearch service
			//unregister existing threads avoiding new ones
			//shutdown all tasks
			scheduledExecutorService.shutdown();
			scheduledExecutorService.awaitTermination(600, TimeUnit.SECONDS);
		}
	}
	
	private void performCheckPoint()
	{
	}
	
	/*
	 * opens a socket connection to each known coordinator and sends it
	 * the shutdown request with the given shutdown state
	 */
	public void shutdownDFSSearchExecutors(ShutdownType shutdownState) 
	{
		// Coordinator ids and ports are copied into a local map by the resource manager before any
		// socket is opened, so the loop works on a snapshot.
		logger.info("Invoked with shutdown state: " + shutdownState );
		HashMap<String, Integer> allCoordinator = new HashMap<String, Integer>();
		//get existing coordinator ports 
		dfsResourceManager.ShutAndGetAllCoordinatorInfo(allCoordinator);
		//compose messgae and send shutdown to each dfc with modified state
		Iterator<Map.Entry<String, Integer>> it = allCoordinator.entrySet().iterator();
				
		while(it.hasNext())
		{
			try 
			{
				// Each coordinator listens on the loopback address at its recorded port; the
				// message is the SHUTDOWN constant, a comma and the shutdown type's toString, then
				// a newline.
				int port = it.next().getValue();
				// establish connection with the DFC
				Socket socket = new Socket("127.0.0.1", port);
				OutputStream os = socket.getOutputStream();
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
				bw.write(DFSProtocolConstants.PROTO_DFS_SHUTDOWN.toString() + 
						 "," + shutdownState + '\n');
				bw.flush();
				bw.close();
				socket.close();
			}
			catch (IOException e) 
			{
				// the DFC may already have stopped its receiving port or crashed
				logger.warn(e.getMessage());
			}
		}
	}
	
	/**
	 * Replies with the port that the resource manager assigns to the given coordinator id, written
	 * as decimal text with no newline.
	 */
	private void handleReservePortRequest(BufferedWriter bw, StringBuilder input) {

		try {
			String[] tokens = input.toString().split(",");
			String dfcId = tokens[0];
			logger.info("Reserve port for dfcId:" + dfcId);

			String reservedPort = "" + dfsResourceManager.getReceivePort(dfcId);
			bw.write(reservedPort);
			bw.flush();
		} catch (IOException e) {
			logger.error("Unable to send SSLConfig to DFC", e);
		}	
	}


	/**
	 * Reads exactly one line and tests prefixes in order, so the first matching constant wins. For
	 * matches other than the SSL config request, the prefix and the single separator character
	 * after it are stripped: a line "<prefix>,a,b" leaves "a,b". A line shorter than the prefix
	 * plus one character makes substring throw.
	 */
	private DFSProtocolConstants checkRequest(BufferedReader br, StringBuilder arguments) 
			throws IOException, TimeoutException 
	{
		DFSProtocolConstants status = null;
		String input = br.readLine();
		
		// For bootstrap requests only the request name is logged, never the rest of the line.
		if(!input.startsWith(DFSProtocolConstants.PROTO_DFS_SECURITY_BOOTSTRAP_REQ.toString())) {
			if (logger.isDebugEnabled())
				logger.info("Request:" + input + ";" + DFSProtocolConstants.PROTO_DFS_NEWREQUEST);
		}
		else {
			logger.info("---->" + DFSProtocolConstants.PROTO_DFS_SECURITY_BOOTSTRAP_REQ.toString());
		}
		
		if (input.startsWith(DFSProtocolConstants.PROTO_DFS_NEWREQUEST.toString()))
		{
			status = DFSProtocolConstants.PROTO_DFS_NEWREQUEST;
			input = input.
					substring(DFSProtocolConstants.PROTO_DFS_NEWREQUEST.toString().length() + 1);
		}
		else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SECURITY_BOOTSTRAP_REQ.toString()))
		{
			status = DFSProtocolConstants.PROTO_DFS_SECURITY_BOOTSTRAP_REQ;
			input = input.
					substring(DFSProtocolConstants.PROTO_DFS_SECURITY_BOOTSTRAP_REQ.toString().length() + 1);
		}
		else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SSL_CONFIG_REQ.toString()))
		{
			//request carries no arguments, the line is kept as is
			status = DFSProtocolConstants.PROTO_DFS_SSL_CONFIG_REQ;
		}
		else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SEARCH_UPDATE.toString()))
		{
			status = DFSProtocolConstants.PROTO_DFS_SEARCH_UPDATE;
			input = input.
					substring(DFSProtocolConstants.PROTO_DFS_SEARCH_UPDATE.toString().length() + 1);
		}
		else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE.toString()))
		{
			//dfc reports its current state
			status = DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE;
			input = input.
					substring(DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE.toString().length() + 1);
		}
		else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_REPORT_SYSTEM_STATUS.toString()))
		{
			//argument sent is currently ignored
			status = DFSProtocolConstants.PROTO_DFS_REPORT_SYSTEM_STATUS;
			input = input.
					substring(DFSProtocolConstants.PROTO_DFS_REPORT_SYSTEM_STATUS.toString().length() + 1);
		}
		else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SHUTDOWN.toString()))
		{
			//send request to DFS to shutdown: all/forced/regular
			status = DFSProtocolConstants.PROTO_DFS_SHUTDOWN;
			input = input.
					substring(DFSProtocolConstants.PROTO_DFS_SHUTDOWN.toString().length() + 1);
		}
		else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SEARCH_UPDATE.toString()))
		{
			status = DFSProtocolConstants.PROTO_DFS_SEARCH_UPDATE;
			input = input.
					substring(DFSProtocolConstants.PROTO_DFS_SEARCH_UPDATE.toString().length() + 1);
		}
		else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_CANCEL_SEARCH.toString()))
		{
			status = DFSProtocolConstants.PROTO_DFS_CANCEL_SEARCH;
			input = input.
					substring(DFSProtocolConstants.PROTO_DFS_CANCEL_SEARCH.toString().length() + 1);
		}
		else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_RESERVE_PORT.toString())) 
		{
			status = DFSProtocolConstants.PROTO_DFS_RESERVE_PORT;
			input = input.
					substring(DFSProtocolConstants.PROTO_DFS_RESERVE_PORT.toString().length() + 1);
		}
		else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SPARK_CLUSTER_INFO.toString())) 
		{
			status = DFSProtocolConstants.PROTO_DFS_SPARK_CLUSTER_INFO;
			input = input.
					substring(DFSProtocolConstants.PROTO_DFS_SPARK_CLUSTER_INFO.toString().length() + 1);
		}

		// An unmatched line becomes INVALID_REQUEST; the whole line is still appended to the
		// arguments, and the caller's default branch logs a warning and closes the connection.
		if (status == null)
		{
			status = DFSProtocolConstants.PROTO_DFS_INVALID_REQUEST;
		}
		arguments.append(input);
		return status;
	}
}
