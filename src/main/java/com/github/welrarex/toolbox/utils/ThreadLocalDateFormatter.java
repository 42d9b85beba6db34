/*
 * Converts between millisecond timestamp text, Date and a fixed millisecond-precision pattern,
 * giving each thread its own formatter.
 */
package com.github.welrarex.toolbox.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 线程内复用的日期格式化（SimpleDateFormat 非线程安全）
 */
public final class ThreadLocalDateFormatter {

    private static final ThreadLocal<SimpleDateFormat> TIMESTAMP_MS_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    private ThreadLocalDateFormatter() {
    }

    /** 毫秒时间戳文本（如 "1700000000000"）转为日期 */
    public static Date parseNumericTimestampMs(String timestampMs) {
        // Surrounding spaces are trimmed; non-numeric or empty text throws NumberFormatException.
        return new Date(Long.parseLong(timestampMs.trim()));
    }

    /** 格式化为 "yyyy-MM-dd HH:mm:ss.SSS" */
    public static String numericTimestampMsFormat(Date date) {
        // Formats in the JVM default time zone.
        return TIMESTAMP_MS_FORMAT.get().format(date);
    }

}
