/*
 * Deprecated no-op Runnable: the constructor ignores the resource manager it is given, and run
 * returns at once.
 */
package com.splunk.df.search;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

@Deprecated
public class DFResourceSweeper implements Runnable {

    static Logger logger = null;
    static
    {
        // Loading the class configures log4j from a properties file under the DFS_HOME directory;
        // if DFS_HOME is unset, the path begins with "null".
        PropertyConfigurator.configure(System.getenv("DFS_HOME") + "/spark-1.6.0-bin-hadoop2.6/conf/log4j.properties");
        logger = Logger.getLogger(SparkSearchProvider.class);
    }

    public DFResourceSweeper(DFSResourceManager dfsResourceManager) {
        return;
    }

    @Override
    public void run() {
        // Sweeper does nothing
        return;
    }
}
