/*
 * Entry point that configures log4j from SPLUNK_HOME/etc/log-dfs.cfg and runs the search-request
 * listener on the given port in its own thread. It schedules a monitoring task every second on a
 * shared scheduled pool and blocks until the listener thread ends. A shutdown hook asks the
 * listener to shut down all search executors when the JVM exits.
 */
package com.splunk.df.search;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DFSMaster {
    static Logger logger = null;
    static {
        // Class initialization fails with a NullPointerException if SPLUNK_HOME is not set,
        // because Paths.get rejects a null first element.
        Path logCfg = Paths.get(System.getenv("SPLUNK_HOME"), "etc", "log-dfs.cfg");
        // Set before configure so that ${SPLUNK_HOME} references in the log configuration can
        // resolve from system properties.
        System.setProperty("SPLUNK_HOME", System.getenv("SPLUNK_HOME"));
        PropertyConfigurator.configure(logCfg.toString());
        logger = Logger.getLogger(DFSMaster.class);
    }

    private final ScheduledExecutorService dfsScheduledExecutorService =
            Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    public void start(int port) {
        logger.info("Data Fabric Search (DFS) Version: 1.1.1");
        logger.info("Master Starting up");
        final DFSearchRequestListerner dfSearchRequestListerner = new DFSearchRequestListerner(dfsScheduledExecutorService, port);
        final ShutdownType shutdownTypeAll = ShutdownType.ALL;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                logger.info("Shutdown hook started running!");
                dfSearchRequestListerner.shutdownDFSSearchExecutors(shutdownTypeAll);
                logger.info("Shutdown hook finished running!");
            }
        });

        Thread listenerThread = new Thread(dfSearchRequestListerner, "SearchRequestListener");
        listenerThread.start();

        dfsScheduledExecutorService.scheduleAtFixedRate(new DFSMonitoringDFSearchExecutors(), 0, 1, TimeUnit.SECONDS);

        try {
            // start does not return until the listener thread finishes.
            listenerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        dfsScheduledExecutorService.shutdown();

        while (!dfsScheduledExecutorService.isShutdown()) {
            try {
                Thread.sleep(10);
            } catch (Throwable t) {
            }
        }
    }

    public void stop() {
        if (!dfsScheduledExecutorService.isShutdown()) {
            dfsScheduledExecutorService.shutdown();
        }
    }

    public static void main(String[] args) {
        // Exactly one argument, the listening port, is required; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        if (args.length != 1) {
            logger.error("Usage: DFSMaster port");
            System.exit(1);
        }

        DFSMaster master = new DFSMaster();
        master.start(Integer.valueOf(args[0]));
        // By now start has already shut the pool down, so this call has no effect.
        master.stop();
    }
}
