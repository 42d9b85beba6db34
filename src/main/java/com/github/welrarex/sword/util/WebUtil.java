/*
 * Holds the JVM runtime name, read once when the class loads, as this node's name, and offers a
 * URL decoder that hands back its input instead of throwing.
 */
package com.github.welrarex.sword.util;

import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;

/**
 * Web 工具
 */
public class WebUtil {

	/** 本节点名：JVM 的 "pid@主机名"，同一主机上的多个进程也能区分 */
	private static final String SERVER_NAME = ManagementFactory.getRuntimeMXBean().getName();

	public static String getServerName() {
		return SERVER_NAME;
	}

	/** 按 UTF-8 解码；null 或不合法的编码原样返回 */
	public static String urldecode(String text) {
		if (null == text) {
			return null;
		}
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			// Malformed escapes, such as a lone "%", land here.
			return text;
		}
	}

	private WebUtil() {
	}

}
