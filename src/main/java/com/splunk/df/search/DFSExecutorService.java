/*
 * Wraps a Guava listening executor, either a cached pool or a fixed-size pool, and submits
 * DFCCallable tasks that are also registered as their own completion callback.
 */
package com.splunk.df.search;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;

public class DFSExecutorService {
    private final ListeningExecutorService executorService;

    public DFSExecutorService() {
        this.executorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
    }

    public DFSExecutorService(int size) {
        this.executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(size));
    }

    public ListenableFuture<Object> submit(DFCCallable dfcCallable) {
        ListenableFuture<Object> listenableFuture = executorService.submit(dfcCallable);
        // The callback runs on the same executor, so with a fixed pool it waits for a free pool
        // thread.
        Futures.addCallback(listenableFuture, dfcCallable, executorService);
        return listenableFuture;
    }
}
