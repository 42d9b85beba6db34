/*
 * File helpers: creating a file together with its missing parent directories, resolving a
 * classpath resource to a File, and reading or overwriting text. writeText goes through createFile
 * and wraps IOException in BizException, while the other methods let IOException propagate.
 */
package com.github.welrarex.sword.util;

import com.github.welrarex.sword.BizException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;

import org.springframework.util.ClassUtils;

/**
 * 文件工具
 */
public class FileUtil {

	/** 创建文件（连同所缺的父目录），已存在则直接返回 */
	public static File createFile(String path) throws IOException {
		return createFile(new File(path));
	}

	public static File createFile(File file) throws IOException {
		if (file.exists()) {
			return file;
		}
		// getAbsoluteFile gives a bare relative name like a.txt the working directory as its
		// parent instead of null.
		File parent = file.getAbsoluteFile().getParentFile();
		// The trailing exists check accepts a directory that something else created after mkdirs
		// failed; only a directory that still doesn't exist is an error. The file check below
		// works the same way.
		if (null != parent && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
			throw new IOException("Cannot create directory: " + parent);
		}
		if (!file.createNewFile() && !file.exists()) {
			throw new IOException("Cannot create file: " + file);
		}
		return file;
	}

	/** 类路径下的文件；在jar包内时复制到临时目录（文件名不变）后返回 */
	public static File getClasspathFile(String path) throws IOException {
		// ClassLoader resource names have no leading slash, so one is stripped.
		String name = path.startsWith("/") ? path.substring(1) : path;
		URL url = ClassUtils.getDefaultClassLoader().getResource(name);
		if (null == url) {
			throw new FileNotFoundException("Classpath file not found: " + path);
		}
		// Resources in a plain directory map directly to a File; any other protocol, such as jar,
		// is copied out.
		if ("file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			} catch (URISyntaxException e) {
				throw new IOException("Not a file on the classpath: " + url, e);
			}
		}
		// Each call makes a new temp directory, so repeated calls return separate copies;
		// conf/app.yml is copied to a file named app.yml there.
		File copy = new File(Files.createTempDirectory("classpath").toFile(), new File(name).getName());
		try (InputStream in = url.openStream()) {
			Files.copy(in, copy.toPath());
		}
		return copy;
	}

	public static String readAsString(File file, String charset) throws IOException {
		// Reads the whole file into memory at once.
		return new String(Files.readAllBytes(file.toPath()), charset);
	}

	/** 覆写文本，缺失的文件及目录会被创建 */
	public static void writeText(String path, String text, String charset) {
		try {
			File file = createFile(path);
			// Files.write with no options truncates any existing content.
			Files.write(file.toPath(), text.getBytes(charset));
		} catch (IOException e) {
			throw new BizException("Write file failed: " + path, e);
		}
	}

	private FileUtil() {
	}

}
