/*
 * Builds and starts one compute job for the search named by the params' sid, either by submitting
 * it through Spark's launcher or, in low latency mode, by spawning a plain java child process. The
 * constructor does all the work in order: it validates its inputs, derives JVM options for driver
 * and executors, writes the params as JSON into an args file in the search's dispatch directory,
 * configures the SparkLauncher (metrics, SSL files, jars), then launches. The launcher must exist
 * before the jar list is read, because each accepted jar is added to it and to dfcJars, which the
 * low latency classpath is built from. Shutdown hooks stop the child process or Spark app when
 * this JVM exits, and onFailure runs when Spark reports the app KILLED or FAILED.
 */
package com.splunk.df.search;

import com.splunk.df.security.DFSSecurityConstants;
import com.splunk.df.security.SSLConfig;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.spark.launcher.SparkAppHandle;
import org.apache.spark.launcher.SparkLauncher;

public class DFCLauncherEmbedded implements DFSSearchConstants
{
   final static Logger logger = Logger.getLogger(DFCLauncherEmbedded.class);
   /**
    * Read once at class load; used to locate the args file, the instrumentation classpath and the
    * jar list.
    */
   final static String splunkHome = System.getenv("SPLUNK_HOME");
   
   private SparkLauncher launcher;
   private SparkAppHandle dfcHandle;
   /**
    * Static, so every construction overwrites it for all instances; setupJars is given a path
    * built from it in low latency mode.
    */
   static String sparkHome=null;
   /**
    * Absolute jar paths, filled first by addWhiteListedJars and then, in low latency mode, by
    * setupJars over SPARK_HOME/jars; joined with ':' into the child's classpath.
    */
   private ArrayList<String> dfcJars = new ArrayList<>();
   private ArrayList<String> dfcArgs = new ArrayList<>();  // append to the dfc cmd string at the end
   
   /**
    * The params give this mode as an index into values(), so declaration order is the mapping: 0
    * is METRICS, 1 LISTENER, 2 ALL. Reordering constants changes what a stored index means.
    */
   private enum DfsInstrumentationMode {
      METRICS,
      LISTENER,
      ALL,
   }
   
   /**
    * Launching happens inside the constructor, so a returned instance already has a running child
    * process or Spark app. Invalid cores, a missing SPARK_HOME, bad SSL store paths or any launch
    * error are thrown instead of returned; maxDfcs only scales the port retry count.
    */
   public DFCLauncherEmbedded(final String sparkHome, int dfcCoresPerExecutor, int dfcNumExecutors, int dfcExecutorMemMbs,
                              int dfcDriverMemMbs, int dfcDriverCores, String computeMasterUrl, String dfcMainClass, 
                              String dfsJar, DFCParams dfcParams, Runnable onFailure, int maxDfcs) {
      DFCLauncherEmbedded.sparkHome = sparkHome;
      String master = computeMasterUrl;
      // Zero or negative cores are rejected before any other check, even before SPARK_HOME.
      if (dfcCoresPerExecutor < 1)
         throw new RuntimeException(String.format("Invalid cores per executor: %d", dfcCoresPerExecutor));
      
      logger.info("Using SPARK_HOME from env or splunk server configuration:"+sparkHome);
      
      // The log line above runs first, so a missing value is logged as null before this throws.
      if(sparkHome == null)
    	  throw new RuntimeException(String.format("SPARK_HOME is not set, please check spark configuration from Splunk"
							    				 + " server or app configuration."));

     
      // executors log relative to their working dir (../../<sid>), the driver logs into the dispatch dir of the search
     
      String executorLogDir = Paths.get("..", "..", dfcParams.getSid()).toString();
      // Unlike the executor path this one is absolute, built from the same SPLUNK_HOME value as
      // splunkHome.
      String driverLogDir = Paths.get(System.getenv("SPLUNK_HOME"), "var", "run", "splunk", "dispatch", dfcParams.getSid()).toString();
     
      if (!new File(sparkHome).exists())
         throw new DFSException(logger, "SPARK_HOME is set incorrectly - " + sparkHome);
      // jvms start with a fraction of their configured max memory
      double jvmMemStartupRatio = Utils.getJvmStartupRatio();
      
      // The cast truncates: with a ratio of 0.5 and 4096 mb this gives -Xms2048m; with 0.33 and
      // 1001 mb, 330.33 becomes 330.
      int executorStartMemMbs = (int) (dfcExecutorMemMbs * jvmMemStartupRatio);
      int driverStartMemMbs = (int) (dfcDriverMemMbs * jvmMemStartupRatio);
      
      logger.info(String.format("executor start mem size: %d mbs, driver start mem size: %d mbs", executorStartMemMbs, driverStartMemMbs));
      
      String executorExtraJavaOpts = "";
      
      //HOTSPOT related jvm options: hashCode=0
      executorExtraJavaOpts = String.format("%s -XX:hashCode=0", executorExtraJavaOpts);
      
      //executor pre-allocate a part of max memory 
      executorExtraJavaOpts = String.format("%s -Xms%dm", executorExtraJavaOpts, executorStartMemMbs);
      
      executorExtraJavaOpts = String.format("%s -D%s=%s", executorExtraJavaOpts, 
            "DISPATCH_DIR",
            executorLogDir);
     
      // Executor JMX is switched by DFS_ENABLE_REMOTE_PROFILING; the port comes from the same
      // lookup the driver uses, so both get one port number.
      if(enableRemoteProfiling()) {
         int remoteProfilingPort = getRemoteProfilingPort();
         
         executorExtraJavaOpts = String.format("%s -Dcom.sun.management.jmxremote -Dcom.sun.management.jmxremote.ssl=false -Dcom.sun.management.jmxremote.authenticate=false"
               + " -Dcom.sun.management.jmxremote.port=%d",
               executorExtraJavaOpts,remoteProfilingPort);
      }
     
      logger.info(String.format("using executor extra java opts: %s", executorExtraJavaOpts));
      
      
      String profilingJavaOpt = "";
      // Driver JMX has its own switch, DFS_ENABLE_DFC_PROFILING, independent of the executor one
      // above.
      if (enableDFCProfiling())
      {
         int remoteProfilingPort = getRemoteProfilingPort();
         // The leading space matters: this string is appended with no separator right after the
         // DISPATCH_DIR value below.
         profilingJavaOpt = String.format(" -Dcom.sun.management.jmxremote -Dcom.sun.management.jmxremote.ssl=false -Dcom.sun.management.jmxremote.authenticate=false"
               + " -Dcom.sun.management.jmxremote.port=%d", remoteProfilingPort);
      }
      
      // Example with 2048 mb start memory and no profiling: "-XX:+CMSClassUnloadingEnabled
      // -XX:hashCode=0 -Xms2048m -DDISPATCH_DIR=<SPLUNK_HOME>/var/run/splunk/dispatch/<sid>".
      String dfcExtraJavaOpts = String.format("-XX:+CMSClassUnloadingEnabled -XX:hashCode=0 -Xms%dm -D%s=%s%s",
            driverStartMemMbs, 
            "DISPATCH_DIR",
            driverLogDir,
            profilingJavaOpt);
      
      logger.info(String.format("using dfc extra java opts: %s", dfcExtraJavaOpts));
      
      // write the dfc params to an args file in the dispatch dir and configure the spark launcher
     
      try{
          // The file is named <sid>_dfc_args.txt; the dispatch directory must already exist or
          // createNewFile throws and the catch below turns it into a DFSException.
          String fileName = dfcParams.getSid() + "_dfc_args.txt";
          String filePath = Paths.get(splunkHome,"var", "run", "splunk", "dispatch",dfcParams.getSid(), fileName).toString();
          File argsFile = new File(filePath);
          argsFile.createNewFile();
          // createNewFile returns false for an existing file without failing, and PrintWriter
          // truncates it, so a rerun for the same sid overwrites the old params.
          PrintWriter pw = new PrintWriter(argsFile);
          pw.println(dfcParams.toJson()); 
          pw.close();
      
	      launcher = new SparkLauncher()   	
    			    .setMainClass(dfcMainClass)
    			    .setSparkHome(sparkHome) 
    			    .setMaster(master)
    			    .setConf(SparkLauncher.EXECUTOR_CORES, String.valueOf(dfcCoresPerExecutor))
    			    .setConf(SparkLauncher.EXECUTOR_MEMORY, String.format("%dm", dfcExecutorMemMbs))
    			    .setConf(SparkLauncher.DRIVER_MEMORY, String.format("%dm", dfcDriverMemMbs))
    			    .setConf("spark.driver.userClassPathFirst", String.valueOf(true))
    			    .setConf("spark.driver.cores", String.valueOf(dfcDriverCores))
    			    .setConf("spark.port.maxRetries", String.valueOf(maxDfcs*Utils.getDfcPortSpan()))
    			    .setConf(SparkLauncher.DRIVER_EXTRA_JAVA_OPTIONS, dfcExtraJavaOpts)
    			    .setConf(SparkLauncher.EXECUTOR_EXTRA_JAVA_OPTIONS, executorExtraJavaOpts)
    			    .setConf("spark.executorEnv.DFS_SEARCH_LOG_CONFIG_ENABLED", String.valueOf(true));
      
	      // Without elastic mode the app is capped at cores per executor times executors, e.g. 4 ×
	      // 3 = 12 cores.
	      if(!Utils.isDfsElasticModeEnabled()){
	    	  launcher = launcher.setConf("spark.cores.max", String.valueOf(dfcCoresPerExecutor*dfcNumExecutors));
	      }
	 
    	// The args file path is the only app argument; it is also kept in dfcArgs because the low
    	// latency command line does not use the launcher.
    	launcher = launcher		
    			    .setVerbose(false)
    			    .addAppArgs(new String[] { filePath });
    			     dfcArgs.add(filePath);    			    
	           
  	   // The endpoint and token are set for every mode, but only METRICS and ALL name the sink
  	   // class that reads them.
  	   if(dfcParams.isDfsInstrumentationEnabled()) {
  	   
  	   		// Configure Splunk HTTP Event Collector to collect all the DFS metrics
  	   		launcher.setConf("spark.metrics.conf.*.sink.splunk.url", 
			    	    	dfcParams.getDfsInstrumentationHecEndpoint());
		   
  	   		launcher.setConf("spark.metrics.conf.*.sink.splunk.token", 
  	   				dfcParams.getDfsInstrumentationHecToken());
  	   		// Executors build the sink when they start, before they fetch the app jars: they load it,
  	   		// and what it uses, from the jars under SPLUNK_HOME on their host.
  	   		launcher.setConf("spark.executor.extraClassPath", Paths.get(splunkHome, "bin", "jars", "*").toString());
  	   		
  	   		// Added JVM metric sources
  	   		launcher.setConf("spark.metrics.conf.master.source.jvm.class", 
  	   									"org.apache.spark.metrics.source.JvmSource");
  	   	
  	   		launcher.setConf("spark.metrics.conf.worker.source.jvm.class", 
						"org.apache.spark.metrics.source.JvmSource");
	   	
  	   		launcher.setConf("spark.metrics.conf.executor.source.jvm.class", 
						"org.apache.spark.metrics.source.JvmSource");
	   	
  	   		launcher.setConf("spark.metrics.conf.driver.source.jvm.class", 
						"org.apache.spark.metrics.source.JvmSource");
  	   	
  	   		launcher.setConf("spark.metrics.conf.applications.source.jvm.class", 
						"org.apache.spark.metrics.source.JvmSource");
  	   	
  	   		launcher.setConf("spark.metrics.conf.shuffleService.source.jvm.class", 
						"org.apache.spark.metrics.source.JvmSource");

  	   		// An index outside 0..2 throws ArrayIndexOutOfBoundsException, which the catch below
  	   		// reports as a failed launch.
  	   		DfsInstrumentationMode mode = DfsInstrumentationMode.values()[dfcParams.getDfsInstrumentationMode()];

  	   		// ALL is the union of the other two cases: the sink class plus the extra listener.
  	   		switch(mode) {
  	   			case ALL: {
  	   				launcher.setConf("spark.metrics.conf.*.sink.splunk.class",
						    	    "com.splunk.df.metrics.SplunkSink");
  	   				
  	   				launcher.setConf("spark.extraListeners", "com.splunk.df.metrics.SparkMetricsListener");
  	   			}; break;
  	   			
  	   			case METRICS: {
  	   				launcher.setConf("spark.metrics.conf.*.sink.splunk.class",
						    	    "com.splunk.df.metrics.SplunkSink");
  	   			}; break;
  	   			
  	   			case LISTENER: {
  	   				launcher.setConf("spark.extraListeners", "com.splunk.df.metrics.SparkMetricsListener");
  	   			}; break;
  	   			
  	   			default:
  	   				break;
  	   		}
  	   }
  	   
      }catch(Exception e) {
         // Any failure while writing the args file or configuring the launcher ends up here; the
         // cause is logged with its stack trace before being rethrown with only its message.
         logger.error(String.format("Error launching DFC: %s", e.getMessage()), e);
         throw new DFSException(String.format("Could not launch DFC: %s", e.getMessage()));
      }
      
      // Files added here ship with the Spark app; the low latency command line built below does
      // not read any of the launcher's files.
      launcher = launcher.addFile(Paths.get(System.getenv("SPLUNK_HOME"), "etc", "log-dfs-search.cfg").toString());

      // control some of the ssl options here
      
      SSLConfig sslConfig = SSLConfig.getInstance();
      
      // Store files are shipped only when TLS is on and neither Spark's own security settings nor
      // node-specific certificates are in use; otherwise nothing is added.
      if (sslConfig.isTlsEnabled()  && !sslConfig.isUseSparkSecurityConfigs() && !sslConfig.isUseNodeSpecificCertificates()) {
         // Configured stores must each be non-null and an existing regular file, checked keystore
         // first, so a bad keystore fails before the truststore is looked at.
         if (sslConfig.isOverrideDefaultCertificate() ) {
        	//check if certificate paths configured properly
               if (sslConfig.getDFSKeystorePath() == null ) {
                  logger.error("DFS keystore needs to be configured properly");
        		  throw new DFSException("Invalid DFS keystore path");
               }
               else {
                  File ksFile = new File(sslConfig.getDFSKeystorePath());
                  if (!ksFile.exists() || !ksFile.isFile()) {
                     logger.error("DFS keystore needs to be configured properly");
                     throw new DFSException("Invalid DFS keystore path");
                  }
               }
     	        
     	        // configure truststore
            if (sslConfig.getDFSTruststorePath() == null) {
               logger.error("DFS truststore needs to be configured properly");
        		  throw new DFSException("Invalid DFS truststore path");
            }
            else {
               File tsFile = new File(sslConfig.getDFSTruststorePath());
               if (!tsFile.exists() || !tsFile.isFile()) {
                  logger.error("DFS truststore needs to be configured properly");
          		  throw new DFSException("Invalid DFS truststore path");
               }
            }
              
              // add the keystore and truststore files
            launcher.addFile(sslConfig.getDFSKeystorePath());
            launcher.addFile(sslConfig.getDFSTruststorePath());
         }
         else /* use default cert */ {
            // The default store paths are added without the existence checks applied to configured
            // ones.
            launcher.addFile(DFSSecurityConstants.DEFAULT_KEYSTORE_PATH);
            launcher.addFile(DFSSecurityConstants.DEFAULT_TRUSTSTORE_PATH);
         }
      }
      
      // Logged before either launch path runs; the total executor cores is computed here, not read
      // back from the launcher.
      logger.info(
         String.format("DFC instance started: cores per executor: %d, executor memory mbs: %s, driver memory mbs: %s, driver cores: %d, total executor cores: %d, num executors: %d", 
            dfcCoresPerExecutor, 
            dfcExecutorMemMbs, 
            dfcDriverMemMbs, 
            dfcDriverCores, 
            dfcCoresPerExecutor * dfcNumExecutors, 
            dfcNumExecutors));
  
      // Every failure in this block, including the IOException from the jar list, is rethrown
      // wrapped in a RuntimeException.
      try
      {
    	//get the main app resource and all the jar files to be submitted with the application
  	   	logger.debug("Get the main app resource and all the jar files to be submitted with the application.");
       // Must run before startApplication, since it is where the launcher gets its app resource
       // and extra jars.
       setupLauncherJars(splunkHome);
       
       if (dfcParams.getLowLatencyMode()){
    	   //run dfc as a plain java child process instead of submitting it through spark
    	   logger.info(String.format("**** dfc with sid: %s will be executed in low latency mode", dfcParams.getSid()));
           // The low latency classpath is the accepted jars first, then every jar found directly
           // in SPARK_HOME/jars.
           setupJars(String.format("%s/jars", sparkHome), dfcJars);
           StringBuilder dfcCmd = new StringBuilder();
           
           // find java home
           String javaHome = System.getenv("JAVA_HOME");
           if (javaHome == null)
              throw new RuntimeException("java home not set");
           
           // max heap is the driver memory, min heap 75% of it
           double maxMemMbs = dfcDriverMemMbs;
           // Example: 2048 mb gives -Xmx2048m and -Xms1536m; 1001 mb gives 750.75, which ceil
           // rounds up to 751.
           double minMemMbs = maxMemMbs * .75; 
           
           maxMemMbs = Math.ceil(maxMemMbs);
           minMemMbs = Math.ceil(minMemMbs);

           String profilingOpts = "";
           // This uses the executor switch and port, not the driver profiling switch, because the
           // child stands in for the whole app.
           if(enableRemoteProfiling()) {
              int remoteProfilingPort = getRemoteProfilingPort();
              profilingOpts = String.format("%s -Dcom.sun.management.jmxremote -Dcom.sun.management.jmxremote.ssl=false -Dcom.sun.management.jmxremote.authenticate=false"
                    + " -Dcom.sun.management.jmxremote.port=%d",
                    profilingOpts,
                    remoteProfilingPort);
           }
           
           // Example start: "<JAVA_HOME>/bin/java -server -Xmx2048m -Xms1536m  -cp ", with a
           // double space when profiling is off.
           dfcCmd.append(javaHome)
                 .append(String.format("/bin/java -server -Xmx%dm -Xms%dm %s", (int)maxMemMbs, (int)minMemMbs, profilingOpts))
                 .append(" -cp ");
           
           logger.info(String.format("initial part of the low latency dfc cmd: %s", dfcCmd.toString()));
           
           // add dfc jars
           Iterator<String> dfcJarsIter = dfcJars.iterator();
           // Entries are joined with ':' and no trailing separator.
           while(dfcJarsIter.hasNext()) {
              String jarPath = dfcJarsIter.next();
              dfcCmd.append(jarPath);
              if (dfcJarsIter.hasNext())
                 dfcCmd.append(":");
           }
           
           // The system property sits after the classpath but before the main class, where java
           // still reads it as a JVM option.
           dfcCmd.append(String.format(" -D%s=%s ", "DISPATCH_DIR", driverLogDir));

           dfcCmd.append(" ").append(dfcMainClass).append(" ");
           
           // dfcArgs holds only the args file path, so the command ends with the main class
           // followed by that path.
           Iterator<String> dfcArgsIter = dfcArgs.iterator();
           while(dfcArgsIter.hasNext())
           {
              String dfcArg = dfcArgsIter.next();
              dfcCmd.append(dfcArg);
              if (dfcArgsIter.hasNext())
                 dfcCmd.append(" ");
           }
           
           // Gated on debug but written at info level, so the full command appears only when debug
           // logging is on.
           if (logger.isDebugEnabled())           
              logger.info(String.format("about to execute dfc in low latency mode: %s", dfcCmd));

           // A single command string is split on whitespace, so JAVA_HOME, jar paths and the
           // dispatch path must not contain spaces.
           final Process dfcProc = Runtime.getRuntime().exec(dfcCmd.toString());
           final BufferedReader dfcStdout = new BufferedReader(new InputStreamReader(dfcProc.getInputStream()));
           final BufferedReader dfcStderr = new BufferedReader(new InputStreamReader(dfcProc.getErrorStream()));
           
           logger.info("dfc started in low latency mode");
           
           // Polls both pipes instead of blocking on one, sleeping 10 ms when neither has data, so
           // a child writing only to stderr is still drained.
           Thread t = new Thread(new Runnable() 
           {
              @Override
              public void run()
              {
                 while (dfcProc.isAlive())
                 {
                    try
                    {
                       if (!dfcStdout.ready() && !dfcStderr.ready())
                          Utils.sleep(10L);
                       
                       if (dfcStdout.ready())
                          logStdout(dfcStdout);
                       
                       if (dfcStderr.ready())
                          logStderr(dfcStderr);
                    }
                    catch(Throwable t)
                    {
                       // A read error is logged and the loop keeps polling until the child exits.
                       logger.warn(String.format("error reading from dfc process: %s", t.getMessage()));
                    }
                 }
                 
                 // One final pass picks up output that was already buffered when the child exited.
                 try{
                    if (dfcStdout.ready())
                       logStdout(dfcStdout);
                    
                    if (dfcStderr.ready())
                       logStderr(dfcStderr);
                 }catch(Throwable t){
                    logger.warn(String.format("could not read from dfc: %s", t.getMessage()));
                 }
                 
                 // exitValue cannot throw here because the loop above only ends once the process
                 // is no longer alive.
                 logger.info(String.format("dfc child process for sid: %s ended, ret code: %d", dfcParams.getSid(), dfcProc.exitValue()));
              }
           });
           
           // As a non-daemon thread it keeps the JVM from exiting normally until the child process
           // ends.
           t.setDaemon(false);
           t.start();

           // Runs only when this JVM shuts down; destroy requests termination and does not wait
           // for the child to exit.
           Runtime.getRuntime().addShutdownHook(new Thread()
           {
              @Override
              public void run()
              {
                 try
                 {
                    logger.info(String.format("about to shutdown dfc (low latency mode): sid: %s", dfcParams.getSid()));
                     
                    //sending a kill
                    dfcProc.destroy();
                    logger.info(String.format("requested dfc child process to shutdown: %s", dfcParams.getSid()));
                 }
                 catch(Throwable t)
                 {
                    logger.warn(String.format("could not destroy low latency dfc child process: %s", t.getMessage()));
                 }
              }
           });
       }
       else {
	       // startApplication returns the handle immediately and reports progress through this
	       // listener on Spark's own threads.
	       dfcHandle = launcher.startApplication(new SparkAppHandle.Listener(){
	
	          @Override
	          public void infoChanged(SparkAppHandle hdl) {
	             logger.info(String.format("DFC launch info changed: %s", hdl.toString()));
	          }
	
	          @Override
	          public void stateChanged(SparkAppHandle hdl) {
	
	             SparkAppHandle.State state = hdl.getState();
	
	             logger.info(String.format("DFC launch state changed: %s", state.name()));
	             // onFailure runs for both KILLED and FAILED, which includes an engine stopped
	             // after its search ends.
	             if(state.equals(SparkAppHandle.State.KILLED) || state.equals(SparkAppHandle.State.FAILED)) {
	                logger.warn(String.format("DFC state change reported: %s, could be because the engine is shutdown after the search is over", state.toString()));
	                onFailure.run();
	             }
	          }
	       });
           
           logger.info("launched dfs in high latency distributed mode");
           
	       // Kills the Spark app on JVM exit; a failure to kill is only logged, at info level.
	       Runtime.getRuntime().addShutdownHook(new Thread(){
	          @Override
	          public void run() {
	             try
	             {
	                logger.info(String.format("about to kill dfc: %s", dfcParams.getSid()));
	                dfcHandle.kill();
	                logger.info(String.format("requested dfc for shutdown: %s", dfcParams.getSid()));
	             }
	             catch(Throwable t)
	             {
	                logger.info(String.format("could not kill dfc sid: %s, reason: %s", dfcParams.getSid(), t.getMessage()));
	             }
	          }
	       });
       }
      }
      catch(Throwable t)
      {
         logger.error(String.format("Error launching dfc instance: %s", t.getMessage()));
         throw new RuntimeException(t);
      }
 }
   
   /**
    * Reads and logs lines while the stream has data ready, stopping at the end of the stream.
    */
   private static void logStdout(BufferedReader stdout) throws IOException
   {
      String stdoutLine = null;
      
      while(stdout.ready() && (stdoutLine = stdout.readLine()) != null)
         logger.info(String.format("dfc child process stdout: %s", stdoutLine));
   }
   
   /**
    * Same as logStdout but for the error pipe; its lines are also logged at info level.
    */
   private static void logStderr(BufferedReader stderr) throws IOException
   {
      String stderrLine = null;
      
      while(stderr.ready() && (stderrLine = stderr.readLine()) != null)
         logger.info(String.format("dfc child process stderr: %s", stderrLine));
      
   }
   
   /**
    * Only the Spark path sets dfcHandle, so in low latency mode this does nothing and the child is
    * left to the shutdown hook.
    */
   @Override
   public void finalize() {
      try
      {
         if(dfcHandle != null) {
            dfcHandle.kill();
            logger.error(String.format("Killed DFC process since DFC launcher is getting garbage collected, launcher: %s", launcher));
         }
      }
      catch(Throwable t)
      {
         t.printStackTrace();
      }
   }
   
   /**
    * Scans only the top level of the folder, adding absolute paths that end in ".jar"; a missing
    * folder or a non-directory is rethrown with the folder name.
    */
   private static void setupJars(String folder, ArrayList<String> jars){
      try{
         File dir = new File(folder);
         if (!dir.exists()) {
            logger.warn(String.format("folder: %s does not exist", dir.getAbsolutePath()));
            throw new RuntimeException(String.format("dir %s does not exist", dir.getAbsolutePath()));
         }
   
         if (!dir.isDirectory()) {
            logger.warn(String.format("%s is not a directory", dir.getAbsolutePath()));
            throw new RuntimeException(String.format("%s is not a directory", dir.getAbsolutePath()));
         }
   
         // listFiles returns null on an I/O error; the resulting exception is caught below and
         // wrapped like the other failures.
         File[] files = dir.listFiles();
         for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String filePath = file.getAbsolutePath();
            if(filePath.endsWith(".jar"))
               jars.add(file.getAbsolutePath());
         }
      }catch(Throwable t)
      {
         logger.error(String.format("error getting list of jars under folder: %s", t.getMessage()));
         throw new RuntimeException(String.format("could not read jars under folder: %s", folder), t);
      }
   }
   
   // reads the jar list from $SPLUNK_HOME/bin/jars/dfs_packages.list and adds the whitelisted jars
    private void setupLauncherJars(String splunkHome) throws IOException {
       
      try 
      {
        // Each line is a path relative to SPLUNK_HOME; only lines naming an existing regular file
        // and ending in "jar" reach the filter.
        Stream<String> stream = Files.lines(Paths.get(splunkHome, "bin","jars", "dfs_packages.list"));
        stream.forEach(p -> {
           
           Path path = Paths.get(splunkHome, p);
           if(Files.isRegularFile(path) && p.endsWith("jar"))
              addWhiteListedJars(path);
        });
        // Closing releases the file handle that Files.lines keeps open.
        stream.close();
      } 
      catch (IOException e) {
         logger.error(String.format("Error while loading jars from dfs_packages.list: %s",e.getMessage()));
    	  // Rethrown so the constructor's outer catch wraps it as a RuntimeException.
    	  throw e;
      }
    }
    
    private void addWhiteListedJars(Path filePath) {
       // Pattern.matches needs the whole filename to match: entries with (.*) act as prefixes such
       // as guava-anything.jar, while plain names must match whole, with each '.' matching any
       // character.
       String[] whiteListedPatterns = new String[]{
             "^commons-ast(.*)", "^commons-csv(.*)", "^splunk(.*)", "^t-digest(.*)", "^json-20180130(.*)", 
             "antlr4-runtime-4.7.jar", "antlr-runtime-3.4.jar", "antlr-2.7.7.jar", "^guava-(.*)", "json-path-2.4.0.jar", "json-smart-2.3.jar"};
       
       String filename = filePath.getFileName().toString();
       
       // Any name starting with "dfs" becomes the app resource and skips the pattern list; if
       // several match, setAppResource keeps the last one but all go into dfcJars.
       if(filename.startsWith("dfs"))
       {
          this.launcher.setAppResource(filePath.toString());
          dfcJars.add(filePath.toString());
          logger.info(String.format("DFC app resource to be used: %s", filename));
          return;
       }
       
       // The first matching pattern adds the jar and returns, so one file is never added twice.
       for (String pattern : whiteListedPatterns){
           if (Pattern.matches(pattern, filename)){
        	   this.launcher.addJar(filePath.toString());
               dfcJars.add(filePath.toString());
               logger.debug("Included jar: "+filename);
        	   return;
           }
       }
       
       logger.debug(String.format("[skip] filename: %s", filename));
    }

    /**
     * Boolean.valueOf does not throw: "true" in any case gives true and every other value,
     * including a typo, gives false.
     */
    private static boolean enableRemoteProfiling()
    {
       boolean enable = false;
       String enableStr = System.getenv("DFS_ENABLE_REMOTE_PROFILING");
 
       if (enableStr != null) {
          try
          {
             enable = Boolean.valueOf(enableStr);
             logger.info(String.format("enable remote profiling overridden via envvar: %s: %b", "DFS_ENABLE_REMOTE_PROFILING", enable));
          }
          catch(Throwable t)
          {
             logger.warn(String.format("could not parse %s envvar value %s to boolean", "DFS_ENABLE_REMOTE_PROFILING", enableStr));
          }
       }

       logger.info(String.format("using enable remote profiling level: %b", enable));
       return enable;
    }
        		
    /**
     * Same parsing rule as enableRemoteProfiling, for the driver-only JMX switch.
     */
    private static boolean enableDFCProfiling()
    {
       boolean enable = false;
       String enableStr = System.getenv("DFS_ENABLE_DFC_PROFILING");
 
       if (enableStr != null) {
          try
          {
             enable = Boolean.valueOf(enableStr);
             logger.info(String.format("enable dfc profiling overridden via envvar: %s: %b", "DFS_ENABLE_DFC_PROFILING", enable));
          }
          catch(Throwable t)
          {
             logger.warn(String.format("could not parse %s envvar value %s to boolean", "DFS_ENABLE_DFC_PROFILING", enableStr));
          }
       }

       logger.info(String.format("using enable dfc profiling level: %b", enable));
       return enable;
    }
   
    /**
     * Falls back to DEFAULT_REMOTE_PROFILING_PORT when the variable is unset or not a number;
     * Integer.valueOf throws for text like "abc", which the catch absorbs.
     */
    private static int getRemoteProfilingPort()
    {
       int port = DEFAULT_REMOTE_PROFILING_PORT;
       // The variable is read again on every call, and a construction can call this up to three
       // times.
       String portStr = System.getenv("DFS_EXECUTOR_REMOTE_PROFILING_PORT");
       
       if (portStr != null) {
          try
          {
             port = Integer.valueOf(portStr);
             logger.info(String.format("overriding remote executor profiling port using envvar: %s: %d", "DFS_EXECUTOR_REMOTE_PROFILING_PORT", port));
          }
          catch(Throwable t)
          {
             logger.warn(String.format("could not parse envvar %s to integer", "DFS_EXECUTOR_REMOTE_PROFILING_PORT"));
          }
       }
 
       logger.info(String.format("using executor remote profiling port: %d", port));
       return port;
    }
}
