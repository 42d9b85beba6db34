/*
 * Cleans HTML input with jsoup, keeping the relaxed tag set plus a style attribute on every tag.
 */
package com.github.welrarex.sword.util;

import com.github.welrarex.sword.core.Strings;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * XSS工具，基于JSoup
 * 
 */
public class XssUtil {

	private static final Safelist WHITE_LIST;

	private static final Document.OutputSettings OUTPUT_SETTINGS;

	static {
		WHITE_LIST = Safelist.relaxed().addAttributes(":all", "style");
		
		// Pretty printing is off, so the cleaned output keeps the input's layout instead of being
		// reindented.
		OUTPUT_SETTINGS = new Document.OutputSettings().prettyPrint(false);
	}

	/**
	 * 彻底过滤xss
	 */
	public static String stripXss(String value) {
		if (Strings.isBlank(value)) {
			return value;
		}
		
		return Jsoup.clean(value, "", WHITE_LIST, OUTPUT_SETTINGS);
	}

}
