/*
 * A singleton that builds PartitionedDataset objects, each with its own fixed-size thread pool
 * named after the dataset. Every pool is kept in a list so that close() can shut them all down.
 * The SplunkComputer passed to each dataset forwards submit and shutdown to its pool.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

public class PartitionedDatasetFactory {
    static final Logger logger = Logger.getLogger(PartitionedDatasetFactory.class);
    private static PartitionedDatasetFactory singleton = new PartitionedDatasetFactory();

    public static PartitionedDatasetFactory getInstance(){
        return singleton;
    }

    private ArrayList<ExecutorService> computers = new ArrayList<>();

    /**
     * Checks that workDir exists and is a directory before creating a pool, and throws a
     * RuntimeException otherwise.
     */
    public PartitionedDataset getNewPartitionedDataset(String workDir, final int numCores, final String name){
        File workDirDir = new File(workDir);

        if(!workDirDir.exists()){
            throw new RuntimeException(String.format("work directory does not exist: %s", workDir));
        }

        if(!workDirDir.isDirectory()){
            throw new RuntimeException(String.format("work directory exists but is not a directory: %s", workDir));
        }

        final ExecutorService computer = Executors.newFixedThreadPool(numCores, new ThreadFactory() {
            private Integer id = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                int newId;
                // Thread ids start at 0 for each pool, e.g. "computation thread: 0 for partitioned
                // dataset: x".
                synchronized (id){
                    newId = id;
                    id += 1;
                }

                t.setName(String.format("computation thread: %d for partitioned dataset: %s", newId, name));
                return t;
            }
        });
        // The pool is kept so close() can reach it. The list is never cleared, so calling close
        // again shuts the same pools down again.
        computers.add(computer);

        logger.info(String.format("created thread pool with %d threads for computation", numCores));

        PartitionedDataset ret = new PartitionedDataset(workDir, null, new SplunkComputer() {
            @Override
            public int numThreads() {
                return numCores;
            }

            @Override
            public Future<?> submit(Runnable r) {
                return computer.submit(r);
            }

            @Override
            public void shutdown() {
                computer.shutdown();
            }

            @Override
            public boolean isShutdown() {
                // Reports true only once the pool has terminated, which means all tasks have
                // finished after shutdown.
                return computer.isTerminated();
            }
        }, name, false, false);

        return ret;
    }

    /**
     * Shuts pools down one at a time in creation order and logs the total time taken.
     */
    public void close(){
        logger.info(String.format("splunk computers for processing partitioned datasets will be shutdown: %d",
                                  computers.size()));
        long start = System.currentTimeMillis();
        Iterator<ExecutorService> iter = computers.iterator();
        int counter = 0;
        while(iter.hasNext()){
            ExecutorService computer = iter.next();
            computer.shutdown();
            // ExecutorService.isShutdown is true as soon as shutdown() is called, so this loop
            // does not wait for queued tasks to finish.
            while(!computer.isShutdown()){
                Utils.sleep(SplunkComputeConstants.DEFAULT_WAIT);
            }
            logger.info(String.format("computer %d shutdown", counter));
            counter += 1;
        }

        logger.info(String.format("time taken to shutdown splunk %d computers: %d millis", counter, System.currentTimeMillis() - start));
    }
}
