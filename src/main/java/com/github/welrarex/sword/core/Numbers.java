/*
 * Numeric helpers: blank-tolerant parsing into BigDecimal, BigInteger and long, percent
 * formatting, positivity checks, current-millis values and random integers from ThreadLocalRandom.
 */
package com.github.welrarex.sword.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 数值工具
 */
public class Numbers {

    protected Numbers() {
    }

    /** 空白文本返回 null */
    public static BigDecimal createBigDecimal(String text) {
        // Text is trimmed first; non-blank text that is not a number still throws
        // NumberFormatException.
        return Strings.isBlank(text) ? null : new BigDecimal(text.trim());
    }

    /** 空白文本返回 null */
    public static BigInteger createBigInteger(String text) {
        return Strings.isBlank(text) ? null : new BigInteger(text.trim());
    }

    /**
     * 百分比文本，如 formatPercent(0.8512, 2, 2) => "85.12%"
     */
    public static String formatPercent(double value, int minFractionDigits, int maxFractionDigits) {
        // Uses the default locale's percent format, which multiplies by 100, so symbols and
        // grouping follow that locale.
        NumberFormat nf = NumberFormat.getPercentInstance();
        nf.setMinimumFractionDigits(minFractionDigits);
        nf.setMaximumFractionDigits(maxFractionDigits);
        return nf.format(value);
    }

    /** 当前时间戳（毫秒） */
    public static long getTimestampMsLong() {
        return System.currentTimeMillis();
    }

    public static boolean isPositiveNumber(Number number) {
        return null != number && number.doubleValue() > 0;
    }

    public static int parseInt(String text) {
        // No default here: null throws NullPointerException and non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(text.trim());
    }

    /** [0, bound) 内的随机整数 */
    public static int random(int bound) {
        return ThreadLocalRandom.current().nextInt(bound);
    }

    /** [min, max] 内的随机整数（含两端） */
    public static int random(int min, int max) {
        // max is widened to long before adding 1, so max = Integer.MAX_VALUE does not overflow;
        // nextLong throws when min > max.
        return (int) ThreadLocalRandom.current().nextLong(min, (long) max + 1);
    }

    /** 以当前时间戳（毫秒）作为 zset 的 score */
    public static double scoreOfTimestampMs() {
        return (double) System.currentTimeMillis();
    }

    /** 文本不是整数时返回 defaultValue */
    public static long toLong(String text, long defaultValue) {
        if (Strings.isBlank(text)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

}
