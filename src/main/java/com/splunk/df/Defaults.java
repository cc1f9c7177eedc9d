/*
 * Default connection settings; DEFAULT_SERVER_URI formats the default host and port into an HTTPS
 * address ending in the search AST service path.
 */
package com.splunk.df;

/**
 * This class defines default values for Splunk DF SDK settings.
 */
public class Defaults {
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 8089;
    public static final int DEFAULT_RDIN_PORT = 8089;
    public static final String DEFAULT_USERNAME = "admin";
    public static final String DEFAULT_PASSWORD = "changeme";
    public static final int DEFAULT_TIMEOUT = 5000;

    public static final String DEFAULT_SERVER_URI =
        String.format("https://%1$s:%2$s/services/search/ast", DEFAULT_HOST, DEFAULT_PORT);
}
