/*
 * Unchecked exception whose logger-taking constructors also log the message, and any cause, at
 * error level when built.
 */
package com.splunk.df.util;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class DFSException extends RuntimeException {
	public DFSException(String msg) {
		super(msg);
	}

	public DFSException(Throwable ex) {
		super(ex);
	}

	public DFSException(Logger logger, String msg) {
		super(msg);
		logger.error(msg);
	}

	public DFSException(Logger logger, String msg, Throwable ex) {
		super(msg, ex);
		logger.error(msg, ex);
	}

}
