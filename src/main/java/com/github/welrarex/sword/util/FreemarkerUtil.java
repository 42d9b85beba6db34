/*
 * Renders one FreeMarker template from a directory into a file. A fresh Configuration is built on
 * every call with the template directory and charset. The destination and its parents are created
 * through FileUtil.createFile, and the output stream replaces any existing content.
 */
package com.github.welrarex.sword.util;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * FreeMarker 模板渲染工具
 */
public class FreemarkerUtil {

	/**
	 * 以 tplDir 为模板目录渲染 tplName，结果按 charset 写入 destFile（覆写）
	 */
	public static void renderFreemarkerFile(File tplDir, String tplName, File destFile, Map<String, Object> model, String charset)
			throws IOException, TemplateException {
		// Fixing the incompatible-improvements version keeps template behaviour the same across
		// library upgrades.
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_31);
		cfg.setDirectoryForTemplateLoading(tplDir);
		cfg.setDefaultEncoding(charset);
		// The template is loaded before the destination is touched, so a missing template leaves
		// no empty output file.
		Template template = cfg.getTemplate(tplName, charset);
		FileUtil.createFile(destFile);
		try (Writer out = new OutputStreamWriter(new FileOutputStream(destFile), charset)) {
			template.process(model, out);
		}
	}

	private FreemarkerUtil() {
	}

}
