/*
 * Computes remaining heap headroom: with 1024 MB max, 512 MB total and 128 MB free, it returns
 * 1024 - 384 = 640 MB.
 */
package com.github.welrarex.toolbox.thread.memlimit;

/**
 * JVM 内存计算
 */
public final class MemoryLimitCalculator {

    private MemoryLimitCalculator() {
    }

    /** JVM 还能使用的字节数：最大堆 - 已使用 */
    public static long maxAvailable() {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

}
