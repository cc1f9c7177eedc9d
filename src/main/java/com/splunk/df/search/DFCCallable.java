/*
 * Wraps a task so it can run as a Callable and also receive its own outcome through Guava's
 * FutureCallback. call hands off to runInternal. On success, runOnSuccess runs and then cleanup.
 * On failure, runOnFailure runs and, unless the task was built with false, the JVM exits.
 */
package com.splunk.df.search;

import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public abstract class DFCCallable implements Callable<Object>, DFSSearchConstants, FutureCallback<Object>{

	private static final Logger _logger = Logger.getLogger(DFCCallable.class);
	/**
	 * Defaults to true, so with the no-argument constructor any failure ends the process.
	 */
	private boolean exit=true;

	public DFCCallable(){

	}

	public DFCCallable(boolean exitJVM){
		exit=exitJVM;
	}

	@Override
	public Object call() throws Exception {
		return runInternal();
	}

	@Override
	public void onSuccess(Object result) {
		try{
			runOnSuccess(result);
		}catch(Throwable tr){
			_logger.error(String.format("Error executing running task: %s", tr.getMessage()), tr);
		}finally{
			// cleanup runs only on the success path; onFailure never calls it.
			cleanup();
		}
	}

	@Override
	public void onFailure(Throwable t) {
		try{
			runOnFailure(t);
		}catch(Throwable tr){
			_logger.error(String.format("Error executing running task: %s", tr.getMessage()), tr);
			t.printStackTrace();
		}finally{
			if(exit){
				_logger.error("Exiting DFC due to failure of one of the critical threads");
				// This sits in finally, so the JVM exits even when runOnFailure itself throws.
				System.exit(-1);
			}
		}
	}

	protected abstract Object runInternal() throws Exception;

	protected Object runOnSuccess(Object result){
		return null;
	}

	protected Object runOnFailure(Throwable t) throws Exception{
		return null;
	}

	protected void cleanup(){
	}
}
