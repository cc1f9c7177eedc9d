/*
 * Configures log4j once, when the class is first loaded, then hands out loggers. Because getLogger
 * is static, calling it loads the class, so the configuration is applied before any logger is
 * returned. The static block drops any existing configuration and uses the first available source.
 * First is the Spark-distributed search config, used when the environment flag is true and the
 * file exists. Next is the config under SPLUNK_HOME's etc directory, and last is the classpath
 * resource.
 */
package com.splunk.df.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.spark.SparkFiles;

public class DFSLogger {

	static DFSLogger logger = new DFSLogger();

	private final static String LOG_FILE = "log4j.appender.file.File";

	static {
		// First completely remove any existing log4j configuration before
		// applying the search log configuration.
		LogManager.resetConfiguration();

		String log;
		if (Boolean.parseBoolean(System
				.getenv("DFS_SEARCH_LOG_CONFIG_ENABLED"))
				&& new File(SparkFiles.get("log-dfs-search.cfg")).exists()) {
			log = Paths.get(SparkFiles.get("log-dfs-search.cfg")).toString();
			// In this branch, the file appender's path, if set, is replaced with the Spark
			// executor log file.
			PropertyConfigurator.configure(getUpdatedExecutorLogProperties(log));
		} else if (System.getenv("SPLUNK_HOME") != null
				&& !System.getenv("SPLUNK_HOME").isEmpty()) {
			log = Paths.get(System.getenv("SPLUNK_HOME"), "etc",
					"log-dfs-search.cfg").toString();
			
			PropertyConfigurator.configure(log);
		} else {
			ClassLoader loader = DFSLogger.class.getClassLoader();
			URL url = loader.getResource("log-dfs-search.cfg");
			PropertyConfigurator.configure(url);
			log = url.toString();
		}

		Logger.getLogger(DFSLogger.class).debug("Using logger " + log);
	}

	public static Logger getLogger(@SuppressWarnings("rawtypes") Class clazz) {
		return Logger.getLogger(clazz);
	}

	private static Properties getUpdatedExecutorLogProperties(
			String logConfigFile) {
		Properties logConfigProps = new Properties();
		// On any failure, the properties loaded so far (possibly none) are returned. The error
		// goes to standard error because log4j has no configuration yet.
		try (InputStream logConfigStream = new FileInputStream(logConfigFile)) {
			logConfigProps.load(logConfigStream);
			if (logConfigProps.containsKey(LOG_FILE)) {
				logConfigProps.put(LOG_FILE, Utils.getSparkExecutorLogFile()
						.getAbsolutePath());
			}
		} catch (Exception ex) {
			// Log manager is in the unconfigured state so we will simply log to
			// standard error.
			System.err.println("Error configuring executor log file");
		}

		return logConfigProps;

	}

}
