package com.app.common.thread.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import p.a.d.a.suppliers.Supplier;
import p.a.d.a.suppliers.Suppliers;

/**
 * The app's shared thread pools, each created on first use.
 */
public final class ThreadPools {

    /** General background work: a cached pool of daemon threads. */
    public static final Supplier<ExecutorService> EXECUTOR = Suppliers.memoize(new Supplier<ExecutorService>() {
        @Override
        public ExecutorService get() {
            return Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "app-executor");
                thread.setDaemon(true);
                return thread;
            });
        }
    });

    private ThreadPools() {
    }
}
