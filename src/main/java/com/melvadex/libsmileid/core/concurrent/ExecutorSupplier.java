/*
 * Lazily created, process-wide holder of one cached thread pool. getInstance is synchronized, so
 * concurrent first calls still create a single instance, and every caller of backgroundTask shares
 * that pool, which starts threads as needed and reuses idle ones.
 */
package com.melvadex.libsmileid.core.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared executors.
 */
public class ExecutorSupplier {
    private static ExecutorSupplier instance;
    private final ExecutorService backgroundTasks = Executors.newCachedThreadPool();

    public static synchronized ExecutorSupplier getInstance() {
        if (instance == null) {
            instance = new ExecutorSupplier();
        }
        return instance;
    }

    /**
     * Runs short tasks off the main thread.
     */
    public Executor backgroundTask() {
        return backgroundTasks;
    }
}
