/*
 * Loads a classpath properties file through a reader with an explicit charset, either failing with
 * BizException or returning what was loaded, depending on required.
 */
package com.github.welrarex.sword.util;

import com.github.welrarex.sword.BizException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.springframework.util.ClassUtils;

/**
 * Properties 文件工具
 */
public class PropUtil {

	/**
	 * 按字符集读取类路径下的 properties 文件
	 * @param required 为 true 时文件缺失或读取失败抛出 BizException，否则返回空的 Properties
	 */
	public static Properties loadFromClassPath(String path, String charset, boolean required) {
		Properties props = new Properties();
		// Classpath resource names have no leading slash, so one is stripped.
		String name = path.startsWith("/") ? path.substring(1) : path;
		InputStream in = ClassUtils.getDefaultClassLoader().getResourceAsStream(name);
		if (null == in) {
			if (required) {
				throw new BizException("Classpath properties file not found: " + path);
			}
			return props;
		}
		// A Reader with the given charset lets non-Latin-1 values load, unlike Properties.load on
		// a stream, which assumes ISO-8859-1; try-with-resources also closes the stream.
		try (Reader reader = new InputStreamReader(in, charset)) {
			props.load(reader);
		} catch (IOException e) {
			// When not required, a read failure returns the entries loaded before the error.
			if (required) {
				throw new BizException("Load classpath properties failed: " + path, e);
			}
		}
		return props;
	}

	private PropUtil() {
	}

}
