/*
 * Hands out scheduled thread pools keyed by name, creating each pool on the first request and
 * returning that same pool afterwards.
 */
package com.github.welrarex.toolbox.thread;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 进程内共享的定时线程池，按名称各建一个（守护线程）
 */
public final class ExecutorServiceInstance {

    private static final String DEFAULT_NAME = "default";
    private static final ConcurrentMap<String, ScheduledExecutorService> EXECUTORS = new ConcurrentHashMap<String, ScheduledExecutorService>();

    private ExecutorServiceInstance() {
    }

    public static ScheduledExecutorService get() {
        return get(DEFAULT_NAME);
    }

    public static ScheduledExecutorService get(String name) {
        // computeIfAbsent runs the factory at most once per name even when threads race, so no
        // duplicate pool is built.
        return EXECUTORS.computeIfAbsent(name, n -> {
            final AtomicInteger seq = new AtomicInteger();
            // At least two core threads: one CPU gives 2, eight CPUs give 8.
            int size = Math.max(2, Runtime.getRuntime().availableProcessors());
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(size, r -> {
                // Threads are numbered per pool, e.g. "sword-default-1", and are daemons, so they
                // do not keep the JVM alive.
                Thread t = new Thread(r, "sword-" + n + "-" + seq.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            // Cancelled tasks are removed from the work queue at once instead of waiting for their
            // delay to pass.
            executor.setRemoveOnCancelPolicy(true);
            return executor;
        });
    }

}
