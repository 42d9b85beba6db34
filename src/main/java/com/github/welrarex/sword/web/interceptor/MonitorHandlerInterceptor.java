/*
 * Counts each request through Monitors. preHandle opens an entry under a key built from the
 * context path and servlet path and stores that key as a request attribute. afterCompletion reads
 * the key back, removes the attribute and closes the entry with a success flag. The attribute
 * pairs the two calls, so a request is entered once and exited once.
 */
package com.github.welrarex.sword.web.interceptor;

import com.github.welrarex.monitor.Monitors;
import com.github.welrarex.sword.core.Strings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * sword入口流量监控：每个请求路径以 "web=>路径" 计数；异常、5xx 或 MvcExceptionHandler 处理过的异常计为失败
 */
public class MonitorHandlerInterceptor extends HandlerInterceptorAdapter {

	static final String ATTR_MONITOR_KEY = MonitorHandlerInterceptor.class.getName() + ".KEY";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		if (null != request.getAttribute(ATTR_MONITOR_KEY)) {
			// async re-dispatch of a request already counted
			return true;
		}
		String key = Strings.concat("web", "=>", request.getContextPath(), request.getServletPath());
		request.setAttribute(ATTR_MONITOR_KEY, key);
		Monitors.entry(key);
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		Object key = request.getAttribute(ATTR_MONITOR_KEY);
		if (null == key) {
			return;
		}
		request.removeAttribute(ATTR_MONITOR_KEY);
		// Success needs no thrown exception, a status below 500 and no Boolean.TRUE under
		// "exceptionSign"; a 404, for example, still counts as success.
		boolean success = null == ex && response.getStatus() < 500
				&& !Boolean.TRUE.equals(request.getAttribute("exceptionSign"));
		Monitors.exit(key.toString(), success);
	}

}
