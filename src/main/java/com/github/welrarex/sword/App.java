/*
 * Static helper that sleeps for a random span between two bounds, optionally multiplied by a retry
 * count.
 */
package com.github.welrarex.sword;

import com.github.welrarex.sword.core.Numbers;

/**
 * 应用工具
 */
public final class App {

    private App() {
    }

    /** 随机休眠 [minMillis, maxMillis] 毫秒 */
    public static void sleep(int minMillis, int maxMillis) {
        sleep(minMillis, maxMillis, 1);
    }

    /** 随机休眠 [minMillis, maxMillis] 毫秒的 times 倍（用于逐次加长的重试间隔）；被中断时保留中断标记并返回 */
    public static void sleep(int minMillis, int maxMillis, int times) {
        try {
            // A times value below 1 counts as 1, and the cast to long keeps the product from
            // overflowing int; e.g. bounds 100 to 200 with times 3 sleep 300 to 600 ms.
            Thread.sleep((long) Numbers.random(minMillis, maxMillis) * Math.max(1, times));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
