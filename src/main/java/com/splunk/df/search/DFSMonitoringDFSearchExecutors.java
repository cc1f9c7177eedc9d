/*
 * Runnable whose run method does nothing each time it is invoked.
 */
package com.splunk.df.search;

@Deprecated
public class DFSMonitoringDFSearchExecutors implements Runnable{

	@Override
	public void run() {
	}
}
