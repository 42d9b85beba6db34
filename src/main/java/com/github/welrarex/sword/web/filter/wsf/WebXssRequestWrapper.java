/*
 * Wraps a servlet request so every parameter or header value read passes through XssUtil.stripXss
 * one value at a time; the body, cookies and attributes pass through unchanged. Nothing is cached,
 * so each read cleans the values again.
 */
package com.github.welrarex.sword.web.filter.wsf;

import com.github.welrarex.sword.util.XssUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Hands on parameters and headers cleaned by XssUtil.stripXss.
 */
public class WebXssRequestWrapper extends HttpServletRequestWrapper {

	public WebXssRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getParameter(String name) {
		return XssUtil.stripXss(super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		return stripXss(super.getParameterValues(name));
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// Builds a new map on each call in the original key order and makes it read-only; only
		// values are cleaned, not keys.
		Map<String, String[]> map = new LinkedHashMap<>();
		for (Map.Entry<String, String[]> entry : super.getParameterMap().entrySet()) {
			map.put(entry.getKey(), stripXss(entry.getValue()));
		}
		return Collections.unmodifiableMap(map);
	}

	@Override
	public String getHeader(String name) {
		return XssUtil.stripXss(super.getHeader(name));
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		Enumeration<String> headers = super.getHeaders(name);
		// A container may return null when header access isn't allowed; that null is passed on
		// rather than turned into an empty enumeration.
		if (null == headers) {
			return null;
		}
		List<String> values = new ArrayList<>();
		while (headers.hasMoreElements()) {
			values.add(XssUtil.stripXss(headers.nextElement()));
		}
		return Collections.enumeration(values);
	}

	/**
	 * Returns a new array instead of changing the container's, and null stays null.
	 */
	String[] stripXss(String[] values) {
		if (null == values) {
			return null;
		}
		String[] cleaned = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			cleaned[i] = XssUtil.stripXss(values[i]);
		}
		return cleaned;
	}

}
