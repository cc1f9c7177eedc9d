package com.splunk.df.search;

import com.splunk.commons.search.HostPort;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;

@Deprecated
public class SparkUtils {
	
	static final Logger logger = Logger.getLogger(SparkUtils.class);

	/**
	 * Create receivers.
	 * 
	 * @param sc = JavaSparkContext
	 * @param numReceivers = number of receivers to launch
	 */
	public static JavaRDD<HostPort> createReceivers(JavaSparkContext sc, final int startPort, int numReceivers, final String uuid) {
		//create dummy dataset so that receivers can be created in parallel
		//each receiver has the uuid that is passed in
		ArrayList<String> dummies = new ArrayList<String>();
		for(int i = 0; i < numReceivers; i++ ) {
			dummies.add("dummy" + i);
		}
		
		// One partition per dummy element so each receiver is created by its own task, in
		// parallel.
		JavaRDD<String> dummyRdd = sc.parallelize(dummies, dummies.size());
		final Broadcast<String> uuidBc = sc.broadcast(uuid);
		JavaRDD<HostPort> receivers = dummyRdd.map(new Function<String, HostPort>() {

			private static final long serialVersionUID = 1L;

			@Override
			public HostPort call(String dummy) throws Exception {
				// Each task starts at startPort and walks upward until a bind succeeds, so
				// colocated receivers end up on distinct ports; there is no upper bound on the
				// search.
				int port = startPort;
				//run in retry loop to automatically bind to a successive port if
				//the incoming port cannot be bound
				//for e.g., if the executor is colocated, it may blow up without retry loop
				while (true) {
					try {
						ServerSocket ss = new ServerSocket(port);
						logger.info("Successfully bound to port: " + port);
						// The bound socket is handed to the manager under the broadcast uuid,
						// which later lookups and shutdown use as the key.
						SplunkEventReceiverManager.getInstance().addListener(uuidBc.getValue(), ss);
						logger.info("Receiver added to the receiver pool with uuid: " + uuidBc.getValue() + " on port: " + port);
						break;
					}
					catch (IOException ie) {
						//bind to next port
						port++;  
					}
				}
				// Reported host comes from SPLUNK_HOSTNAME on the executor and is null when the
				// variable is unset.
				String host = System.getenv("SPLUNK_HOSTNAME");
				int boundPort = port;
				logger.info("Receiver started on host: " + host + "; port: " + boundPort);
				HostPort receiver = new HostPort(host, boundPort);
				return receiver;
			}
		});
		return receivers;
	}
	
	public static JavaRDD<SplunkEventChunk> createEventingRdd(JavaRDD<HostPort> receivers, 
								   final String uuid, final int numChunks) {
		
		JavaRDD<SplunkEventChunk> chunksRdd = 
		receivers.flatMap(new FlatMapFunction<HostPort, SplunkEventChunk>() {

			private static final long serialVersionUID = 1L;

			@Override
			public Iterator<SplunkEventChunk> call(final HostPort receiver) throws Exception {
				
				String host = System.getenv("SPLUNK_HOSTNAME");
				logger.debug("Current host: " + host + ", receiver host: " + receiver.getHost());
				//Return an Iterator<SplunkEventChunk>
				//to pass chunks of events from the receiver running on 
				//this worker node (executor) to RDD
				Iterator<SplunkEventChunk> ifs = 
				new Iterator<SplunkEventChunk>() {

					SplunkEventChunk chunk = null;
					int chunksReturned = 0;
					@Override
					public boolean hasNext() {
						// Caps each partition at numChunks chunks per iteration, even if more are
						// available.
						if (chunksReturned >= numChunks) {
							logger.debug("returned " + chunksReturned + " in one batch");
							return false;
						}
						// A chunk fetched by hasNext is held until next() consumes it, so repeated
						// hasNext calls do not pull extra chunks.
						if (chunk != null) {
							return true;
						}
						//look for chunks from SplunkEventReceiverManager
						try {
							chunk = SplunkEventReceiverManager.getInstance().getNextEventChunk(uuid);
						}
						catch (InterruptedException ie) {
							logger.error("Error while getting event chunk: " + ie.getMessage());
							return false;
						}
						// A null from the manager ends this partition's iteration.
						if (chunk == null) {
							logger.debug("No more chunks found in cache");
							logger.debug("Returned " + chunksReturned + " in one batch");
							return false;
						}
						else {
							return true;
						}
					}

					@Override
					public SplunkEventChunk next() {
						logger.debug("Returning chunk to spark: " + chunk);
						SplunkEventChunk ret = chunk;
						chunksReturned++;
						chunk = null;
						return ret;
					}

					@Override
					public void remove() {
						//do nothing
					}
				};
				return ifs;
			}
		});
		
		return chunksRdd;
	}
	
	public static void shutdownReceivers(JavaRDD<HostPort> receivers, final String uuid) { 
		receivers.foreach(new VoidFunction<HostPort>() {

			private static final long serialVersionUID = 1L;

			@Override
			public void call(HostPort receiver) throws Exception {
				SplunkEventReceiverManager.getInstance().stopReceiver(uuid, receiver.getPort());
				logger.debug("Stopped receiver: " + receiver);
			}
		});
		// Receivers are stopped by port on each executor before the RDD is dropped.
		receivers.unpersist();
	}

}
