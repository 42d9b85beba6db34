/*
 * Static helpers that share only a logger: a mainland mobile-number check, a Date-to-double
 * conversion for sorted-set scores, and close and release helpers that log a warning instead of
 * throwing.
 */
package com.github.welrarex.sword.util;

import java.io.Closeable;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 杂项工具
 */
public class Utils {

	private static final Logger log = LoggerFactory.getLogger(Utils.class);

	/** 中国大陆手机号：1 开头的 11 位数字，第二位 3-9 */
	private static final Pattern CHINA_PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isChinaPhoneLegal(String phone) {
		// The null check comes first, so null gives false instead of reaching the matcher;
		// matches() needs the whole string to fit, so 11 digits starting 13 to 19 pass, while a 12
		// prefix or a 10-digit string fails.
		return null != phone && CHINA_PHONE.matcher(phone).matches();
	}

	/** 时间作为 ZSet 的分值：毫秒时间戳 */
	public static double dateScore(Date date) {
		return (double) date.getTime();
	}

	/** 安静地关闭，null 忽略 */
	public static void close(Closeable closeable) {
		if (null == closeable) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			log.warn("Close {} failed: {}", closeable, e.getMessage());
		}
	}

	/** 安静地释放文件锁，null 或已失效的锁忽略 */
	public static void release(FileLock fileLock) {
		if (null == fileLock || !fileLock.isValid()) {
			return;
		}
		try {
			fileLock.release();
		} catch (Exception e) {
			log.warn("Release {} failed: {}", fileLock, e.getMessage());
		}
	}

	private Utils() {
	}

}
