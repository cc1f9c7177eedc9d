/*
 * Builds a spark-submit command line from core, executor and memory settings, the Spark master
 * host and port, and jar names, then starts it as a child process in the constructor. The Process
 * is kept so callers can fetch it, check it with isAlive and stop it with destroyDfc. finalize
 * also stops it if it is still running when the launcher is collected.
 */
package com.splunk.df.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Executes dfc process via spark-submit.
 *
 */
@Deprecated 
public class DFCLauncher implements DFSSearchConstants{

	static final Logger logger = Logger.getLogger(DFCLauncher.class);

	private Process dfcProc;
	private String dfcCmd;


	public DFCLauncher(int numCores, int numExecutors, String executorMem, String driverMem, String dfsComputeHost, int dfsComputePort, String dfcMainClass, String dfsJar, List<String> paramsArray){
		
		ArrayList<String> dfcProcArgs = new ArrayList<String>();
		dfcProcArgs.add("spark-submit");
		dfcProcArgs.add("--conf");
		dfcProcArgs.add("spark.network.timeout=10000s");
		dfcProcArgs.add("--conf");
		dfcProcArgs.add("spark.driver.extraJavaOptions=-XX:+CMSClassUnloadingEnabled");
		dfcProcArgs.add("--conf");
		dfcProcArgs.add("spark.executor.extraJavaOptions=-XX:+UseCompressedOops -XX:+CMSClassUnloadingEnabled");
		dfcProcArgs.add("--total-executor-cores");
		dfcProcArgs.add(String.valueOf(numCores));
		dfcProcArgs.add("--num-executors");
		dfcProcArgs.add(String.valueOf(numExecutors));
		dfcProcArgs.add("--executor-cores");
		//TODO: using 1 as min for now.. check if that is ok
		int executorCores = numCores/numExecutors; 
		// Integer division sets the cores per executor, with 1 as the floor. For example, 8 cores
		// over 3 executors gives 2, and 2 cores over 4 executors gives 0, which is raised to 1. A
		// numExecutors of zero throws ArithmeticException before any process starts.
		if(executorCores < 1)
			executorCores = 1;
		dfcProcArgs.add(String.valueOf(executorCores));
		dfcProcArgs.add("--executor-memory");
		dfcProcArgs.add(executorMem);
		dfcProcArgs.add("--driver-memory");
		dfcProcArgs.add(driverMem);
		dfcProcArgs.add("--master");
		dfcProcArgs.add(String.format("spark://%s:%d", dfsComputeHost, dfsComputePort));
		dfcProcArgs.add("--class");
		dfcProcArgs.add(dfcMainClass);
		dfcProcArgs.add("--jars");
		// DFS_HOME is the root for both the extra --jars list and the application jar. If it is
		// unset, getenv returns null and each path begins with "null".
		String dfsRoot = System.getenv("DFS_HOME");
		dfcProcArgs.add(String.format("%s/libs/commons-csv-1.3.jar,%s/libs/felix.jar,%s/libs/splunk-sdk-java-1.5.0.jar", dfsRoot, dfsRoot, dfsRoot));
		dfcProcArgs.add(String.format("%s/libs/%s", dfsRoot, dfsJar));
		// The application jar goes after all options, so spark-submit passes the paramsArray
		// entries that follow it to the main class as its arguments.
		dfcProcArgs.addAll(paramsArray);
		
		try{
			// Any start failure is rethrown unchecked, so a built launcher always holds a started
			// process.
			dfcProc = new ProcessBuilder(dfcProcArgs).start();
			dfcCmd = StringUtils.join(dfcProcArgs, " ");
			logger.error(String.format("^^^^^^ launched dfc using cmd: %s", dfcCmd));
		}catch(Throwable t){
			throw new RuntimeException(t);
		}
	}

	public Process getDfcProc() {
		return dfcProc;
	}

	/**
	 * exitValue throws IllegalThreadStateException while the process has not yet terminated, so
	 * that exception is read as still running.
	 */
	public static boolean isAlive(Process p) {
		try {
			p.exitValue();
			return false;
		} catch(IllegalThreadStateException e) {
			return true;
		}
	}

	@Override
	public void finalize(){
		// Errors are printed rather than thrown, so finalization never passes an exception on.
		try{
			// kill the process as the dfc launcher is getting garbage collected
			boolean isAlive = isAlive(dfcProc);
			if(isAlive){
				dfcProc.destroy();
				logger.error(String.format("destroyed dfc process since dfc launcher is getting garbage collected", dfcCmd));
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	public void destroyDfc(){
		// destroy is asked for only while isAlive reports the process running; any error is
		// printed and swallowed.
		try{
			boolean isAlive = isAlive(dfcProc);
			if(isAlive){
				dfcProc.destroy();
				logger.error(String.format("destroyed dfc process as requested by the caller", dfcCmd));
			}
		}catch(Throwable t){
			t.printStackTrace();
		}	
	}
}
