/*
 * Keeps process-wide call counters per key in a static concurrent map. Callers pair entry before a
 * call with exit after it, so inFlight returns to its earlier value once both have run, while
 * calls and failures only grow. A counter is created on first use of its key and this class never
 * removes one.
 */
package com.github.welrarex.monitor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 调用监控计数：按key统计调用次数、失败次数、正在执行数
 */
public class Monitors {

    private static final ConcurrentMap<String, Counter> COUNTERS = new ConcurrentHashMap<>();

    /**
     * 进入调用：调用次数与执行中数各加一
     */
    public static void entry(String key) {
        Counter counter = get(key);
        counter.calls.incrementAndGet();
        counter.inFlight.incrementAndGet();
    }

    /**
     * 退出调用：执行中数减一，success为false时失败次数加一
     */
    public static void exit(String key, boolean success) {
        Counter counter = get(key);
        counter.inFlight.decrementAndGet();
        if (!success) {
            counter.failures.incrementAndGet();
        }
    }

    public static Counter get(String key) {
        // computeIfAbsent creates at most one Counter per key even when threads race on first use,
        // so every increment lands on the same atomics.
        return COUNTERS.computeIfAbsent(key, k -> new Counter());
    }

    public static class Counter {
        private final AtomicLong calls = new AtomicLong();
        private final AtomicLong failures = new AtomicLong();
        private final AtomicLong inFlight = new AtomicLong();

        public long getCalls() {
            return calls.get();
        }

        public long getFailures() {
            return failures.get();
        }

        public long getInFlight() {
            return inFlight.get();
        }
    }
}
