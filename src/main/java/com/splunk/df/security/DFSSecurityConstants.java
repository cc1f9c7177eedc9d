package com.splunk.df.security;

import java.nio.file.Paths;

/**
 * Locations of the default DFS certificates on the master, under $SPLUNK_HOME/etc/auth. The store
 * file names are fixed: workers open them as SparkFiles "dfsks.jks" and "dfsts.jks".
 */
public interface DFSSecurityConstants {
	/**
	 * String.valueOf turns an unset SPLUNK_HOME into the text "null". The paths then become
	 * null/etc/auth/... relative to the working directory. The values are fixed when the interface
	 * is initialized.
	 */
	String DEFAULT_KEYSTORE_PATH = Paths.get(String.valueOf(System.getenv("SPLUNK_HOME")), "etc", "auth", "dfsks.jks").toString();
	String DEFAULT_TRUSTSTORE_PATH = Paths.get(String.valueOf(System.getenv("SPLUNK_HOME")), "etc", "auth", "dfsts.jks").toString();
	/**
	 * Folder of earlier CA certificates (.pem/.crt) that the default trust store keeps trusting.
	 */
	String DEFAULT_LEGACY_CA_CERTIFICATE_FOLDER_PATH = Paths.get(String.valueOf(System.getenv("SPLUNK_HOME")), "etc", "auth", "legacy_ca").toString();
}
