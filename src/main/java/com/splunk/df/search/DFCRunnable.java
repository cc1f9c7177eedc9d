/*
 * Base for background tasks whose failures must not escape the thread: subclasses put their work
 * in runInternal, and run catches any Throwable, logs it, and ends the whole process for tasks
 * built with exit set to true.
 */
package com.splunk.df.search;

import org.apache.log4j.Logger;

public abstract class DFCRunnable implements Runnable, DFSSearchConstants{
	private static final Logger _logger = Logger.getLogger(DFCRunnable.class);
	private boolean exit = false;
	public DFCRunnable(){
		this.exit = false;
	}
	
	public DFCRunnable(boolean exit){
		this.exit = exit;
	}
	
	@Override
	public void run() {
		try{
			runInternal();
		}catch(Throwable t){
			_logger.error(String.format("Error executing running task: %s", t.getMessage()), t);
			t.printStackTrace();
			if(exit){
				_logger.error("Exiting DFC due to failure of one of the critical threads");
				System.exit(-1);
			}
		}
	}
	
	protected abstract void runInternal() throws Exception;

}
