/*
 * Checked exception; the logger-taking constructor logs the message at error level.
 */
package com.splunk.df.util;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class DFSLicenseException extends Exception {
	public DFSLicenseException(String msg) {
		super(msg);
	}

	public DFSLicenseException(Logger logger, String msg) {
		super(msg);
		logger.error(msg);
	}
}
