/*
 * Runs as a Splunk modular input that starts DFM. streamEvents reads num_executors, start_port and
 * end_port from the input definition, writes a start event and passes the values to
 * launchDriverThread. That thread builds a Spark context through DfmDriver, has the executors bind
 * ports, and reports each bound host and port as an event, or an error for hosts that found no
 * free port. Meanwhile the calling thread writes a heartbeat every 10 seconds until stdout or
 * stderr reports an error. Both threads write through synchronizedWriteEvent on the same
 * EventWriter.
 */
package com.splunk.df.mgmt;

import com.splunk.commons.search.HostPort;
import com.splunk.modularinput.Argument;
import com.splunk.modularinput.Event;
import com.splunk.modularinput.EventWriter;
import com.splunk.modularinput.InputDefinition;
import com.splunk.modularinput.MalformedDataException;
import com.splunk.modularinput.Parameter;
import com.splunk.modularinput.Scheme;
import com.splunk.modularinput.Script;
import com.splunk.modularinput.SingleValueParameter;
import com.splunk.modularinput.ValidationDefinition;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;

/**
 * 
 * @deprecated See {@link DfmDriver}
 */
@Deprecated
public class DfmModularInput extends Script {

   /**
    * Script.run reads the command-line arguments and calls getScheme, validateInput or
    * streamEvents to match them.
    */
   public static void main(String[] args) {
      new DfmModularInput().run(args);
   }

   /**
    * The work runs on its own thread so streamEvents can go straight on to its heartbeat loop;
    * numNodes sets how many one-element partitions, and so how many port searches, DfmDriver
    * creates.
    */
   public void launchDriverThread(final EventWriter ew, final int numNodes, final int startPort, final int endPort) {
      Thread t = new Thread(new Runnable() {

         @Override
         public void run() {
            DfmDriver driver = new DfmDriver();

            ew.log(EventWriter.INFO, "About to create Spark context");
            JavaSparkContext jsc = driver.createContext();

            ew.log(EventWriter.INFO, "About to launch monitoring nodes");
            // This only defines a Spark map, which is lazy; the executors try to bind their ports
            // when toLocalIterator below pulls the partitions.
            JavaRDD<HostPort> nodes = driver.launchMonitoringNodes(jsc, startPort, endPort, numNodes);

            ew.log(EventWriter.INFO, "Nodes launched. Will now analyze results");

            //Prevent/limit repeated execution of work required to create the RDD
            nodes.persist(StorageLevel.MEMORY_ONLY());

            Iterator<HostPort> hostPorts = nodes.toLocalIterator();

            // Each partition yields exactly one HostPort, so this branch is taken only when no
            // result came back at all.
            if (!hostPorts.hasNext()) {
               ew.log(EventWriter.ERROR, "No monitoring executors were successfully launched. Exiting.");
               return;
            }

            boolean anyFailed = false;
            while (hostPorts.hasNext()) {
               HostPort hp = hostPorts.next();
               ew.log(EventWriter.INFO, "hp: " + hp.toString());
               // FindPortsFunction returns -1 when no port in the range could be bound, e.g. range
               // 9000 to 9002 with all three ports in use; an endPort below startPort also gives
               // -1 because its loop never runs.
               if (hp.getPort() == -1) {
                  ew.log(EventWriter.ERROR, "Unable to listen on any port in range [" + startPort + ", " + endPort + "] on host " + hp.getHost());
                  // One failed host stops the whole Spark context once the loop has logged the
                  // remaining results.
                  anyFailed = true;
               } else {
                  Event e = new Event();
                  e.setData("Running monitoring node on " + hp.toString());

                  try {
                     // The synchronized write is needed because the heartbeat loop in streamEvents
                     // writes to the same EventWriter from another thread.
                     ew.synchronizedWriteEvent(e);
                  } catch (MalformedDataException ex) {
                     ew.log(EventWriter.ERROR, "Something went wrong: " + ex.toString());
                  }
               }
            }
            if (anyFailed) {
               jsc.stop();
            }

            //sleep 3 minutes
            try {
               // If no host failed, jsc is left running when this thread ends after the sleep.
               Thread.sleep(180000);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

      });
      // As a daemon, this thread does not keep the JVM alive once the main thread finishes.
      t.setDaemon(true);
      t.start();

   }

   @Override
   public Scheme getScheme() {
      Scheme scheme = new Scheme("DFM");
      scheme.setDescription("Data Fabric Monitoring service");
      // With external validation enabled, Splunk calls validateInput before accepting an input
      // configuration.
      scheme.setUseExternalValidation(true);

      Argument arg = new Argument("num_executors");
      arg.setDescription("The number of DFM exectuors that should be launched.");
      arg.setRequiredOnCreate(true);
      arg.setDataType(Argument.DataType.NUMBER);
      scheme.addArgument(arg);

      arg = new Argument("start_port");
      arg.setDescription("Beginning of port range to try listening on from worker nodes");
      arg.setRequiredOnCreate(true);
      arg.setDataType(Argument.DataType.NUMBER);
      scheme.addArgument(arg);

      arg = new Argument("end_port");
      arg.setDescription("End of port range to try listening on from worker nodes. May be the same as start_port, but may not be less.");
      arg.setRequiredOnCreate(true);
      arg.setDataType(Argument.DataType.NUMBER);
      scheme.addArgument(arg);

      return scheme;
   }

   @Override
   public void validateInput(ValidationDefinition definition) throws Exception {
      // Only num_executors is checked: 0 or -3 is rejected, but the port arguments are not checked
      // here, so an end_port below start_port still passes.
      int numExec = ((SingleValueParameter)definition.getParameters().get("num_executors")).getInt();
      if (numExec < 1) {
         throw new Exception("num_executors must be a positive integer");
      }
   }

   @Override
   public void streamEvents(InputDefinition inputs, EventWriter ew) throws MalformedDataException, XMLStreamException, IOException {

      // These -1 values are passed on unchanged if inputs holds no definitions.
      int numNodes = -1;
      int startPort = -1;
      int endPort = -1;

      // Extract config info
      try {
         int numDefs = inputs.getInputs().size();
         ew.log(EventWriter.INFO, "How many defs? " + numDefs);
         ew.log(EventWriter.INFO, "definitions: " + inputs.toString());
         if (numDefs > 1) {
            ew.log(EventWriter.WARN, "Found " + numDefs + " modular input definitions. Expected only one. Which gets used is undefined.");
         }

         // Each pass overwrites all three values, so with several definitions the last entry in
         // the map's iteration order wins.
         for (Map.Entry<String, Map<String, Parameter>> entry : inputs.getInputs().entrySet()) {
            // A missing parameter makes getInt throw on null; the catch below logs it and returns
            // before any event is written or thread launched.
            numNodes = ((SingleValueParameter)entry.getValue().get("num_executors")).getInt();
            startPort = ((SingleValueParameter)entry.getValue().get("start_port")).getInt();
            endPort = ((SingleValueParameter)entry.getValue().get("end_port")).getInt();
         }

      } catch (Exception ex) {
         ew.log(EventWriter.ERROR, "Unable use this configuration data: " + inputs.getInputs());
         return;
      }

      Event startEvent = new Event();
      startEvent.setData("Starting DFM. num_nodes=" + numNodes + " start_port=" + startPort + " end_port=" + endPort);
      ew.writeEvent(startEvent);

      // Right now just assume one config
      ew.log(EventWriter.INFO, "Starting up DfmDriver. Will use numNodes=" + numNodes);

      // This returns immediately, so the Spark work runs at the same time as the heartbeat loop
      // below.
      launchDriverThread(ew, numNodes, startPort, endPort);

      // Generate heartbeat events every 10 seconds while Splunk is running
      while (isSplunkRunning()) {

         // Generate the actual event (heartbeat)
         Event e = new Event();
         e.setData("Heartbeat event sent from DFM modular input");
         // write heartbeat event
         ew.synchronizedWriteEvent(e);

         try {
            Thread.sleep(10000);
         } catch (InterruptedException ex) {
            // An interrupt is only printed; the loop goes on sending heartbeats.
            ex.printStackTrace();
         }
      }
   }

   // Returns false if checkError() reports an error on stdout or on stderr
   boolean isSplunkRunning() {
      return !System.out.checkError() && !System.err.checkError();
   }
}
