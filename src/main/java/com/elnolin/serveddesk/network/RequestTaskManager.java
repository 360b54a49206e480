/*
 * Process-wide singleton that runs submitted Runnables on a fixed pool of ten threads; further
 * tasks wait in the pool's queue until a thread is free.
 */
package com.elnolin.serveddesk.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestTaskManager {

    private static RequestTaskManager sRequestTaskManager;

    private ExecutorService mExecutorService = Executors.newFixedThreadPool(10);

    public static RequestTaskManager getInstance() {
        // The lock is taken only while no instance exists; the inner check stops two threads that
        // both passed the outer one from each creating an instance.
        if (sRequestTaskManager == null) {
            synchronized (RequestTaskManager.class) {
                if (sRequestTaskManager == null) {
                    sRequestTaskManager = new RequestTaskManager();
                }
            }
        }
        return sRequestTaskManager;
    }

    /**
     * submit returns a Future that is dropped, so an exception thrown by the runnable is kept in
     * that Future and never reported.
     */
    public void addTask(Runnable runnable) {
        if (mExecutorService != null)
            mExecutorService.submit(runnable);
    }

}
