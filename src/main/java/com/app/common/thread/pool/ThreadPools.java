/*
 * Lazily supplied executors shared across the app. Every thread they create is a daemon, so pool
 * threads never hold up JVM exit.
 */
package com.app.common.thread.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
            // A cached pool starts threads as tasks arrive and reuses idle ones; all of them share
            // the name app-executor.
            return Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "app-executor");
                thread.setDaemon(true);
                return thread;
            });
        }
    });

    /** Long-link connect attempts, one task per address tried (at most four per channel type). */
    public static final Supplier<ThreadPoolExecutor> connectPool = Suppliers.memoize(new Supplier<ThreadPoolExecutor>() {
        @Override
        public ThreadPoolExecutor get() {
            // Four core and four maximum threads over an unbounded queue, so a fifth concurrent
            // task waits in the queue instead of starting a fifth thread.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), runnable -> {
                        Thread thread = new Thread(runnable, "conn-connect");
                        thread.setDaemon(true);
                        return thread;
                    });
            // Lets even the core threads end after 30 idle seconds, so the pool holds no threads
            // between bursts of connect attempts.
            pool.allowCoreThreadTimeOut(true);
            return pool;
        }
    });

    private ThreadPools() {
    }
}
