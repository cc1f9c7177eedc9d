package com.splunk.df.mgmt;

import com.splunk.commons.search.HostPort;
import com.splunk.df.search.SplunkEvent;
import com.splunk.df.util.Utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;

/**
 * 
 * @deprecated Contains all the boilerplate required to make DFM work.
 */
@Deprecated
public class DfmDriver {

   //Logger is named after the worker class
   static Logger logger = Logger.getLogger(FindPortsFunction.class);

   /**
    * Launches the monitoring nodes. The port search is done in {@link FindPortsFunction}.
    *
    * @param sc the Spark context
    * @param startPort first port to try listening on
    * @param endPort last port to try listening on
    * @param numNodes the number of executors to launch
    * @return RDD of HostPort objects which contain the host and port that the executor was launched on
    */
   public JavaRDD<HostPort> launchMonitoringNodes(JavaSparkContext sc, int startPort, int endPort, int numNodes) {

      //create RDD of dummy strings which will be turned into actual port numbers by the mapper
      ArrayList<String> dummies = new ArrayList<String>();
      for (int i = 0; i < numNodes; i++) {
         dummies.add("monitoring node " + i);
      }

      // One partition per dummy element, so each monitoring node runs as its own task and can land
      // on a different executor. numNodes of 0 gives an empty RDD and no nodes.
      JavaRDD<String> dummyRdd = sc.parallelize(dummies, dummies.size());

      //Utilize FindPortsFunction class to look for unused ports in the range [startPort, endPort] on each worker node
      JavaRDD<HostPort> monitoringNodes = dummyRdd.map(new FindPortsFunction(startPort, endPort));

      // The map is lazy: no port is bound until an action such as toLocalIterator runs on the
      // returned RDD.
      return monitoringNodes;
   }

   public JavaSparkContext createContext() {
      //Required to set app name
      SparkConf conf = new SparkConf().setAppName("Splunk DFM Service");

      //Used to serialize Splunk events 
      conf.registerKryoClasses(new Class[] {SplunkEvent.class});

      JavaSparkContext jsc =  new JavaSparkContext(conf);

      return jsc;
   }

   /**
    * Class that wraps {@code Function<String, HostPort>} to enable port range usage.
    *
    */
   static class FindPortsFunction implements Function<String, HostPort> {

      /**
       * Both ends are inclusive; if startPort exceeds endPort the loop never runs and the result
       * port is -1.
       */
      int startPort;
      int endPort;

      public FindPortsFunction(int startPort, int endPort) {
         this.startPort = startPort;
         this.endPort = endPort;
      }

      @Override
      public HostPort call(String dummy) throws Exception {
         String host = Utils.getIpFromSplunkHostnameEnv();

         // -1 is the sentinel for "no port in range could be bound"; callers test for it.
         int boundPort = -1;

         //Loop over port range and try to bind to a port
         for (int port = startPort; port <= endPort; port++) {
            // The first port that binds wins, so the range is scanned in ascending order and later
            // ports are never tried.
            try {
               //attempt to bind to port - throws IOException on failure
               ServerSocket ss = new ServerSocket(port);
               DfmDriver.logger.info("Successfully bound to port: " + port);

               //Create task thread to listen on the socket
               MonitoringSocketListener listener = new MonitoringSocketListener(ss);

               DfmDriver.logger.info("Created listener");

               // launch returns at once; the ServerSocket stays open inside the listener's thread
               // after this call returns.
               listener.launch();

               DfmDriver.logger.info("Listenting...");

               //update return variable and break out of for loop
               boundPort = port;
               break;
            } catch (IOException ie) {
               DfmDriver.logger.error("Could not bind to port: " + port);
            }
         }

         // Host comes from the environment, not from the socket, so it names the worker as seen
         // from outside.
         return new HostPort(host, boundPort);
      }
   }
}
