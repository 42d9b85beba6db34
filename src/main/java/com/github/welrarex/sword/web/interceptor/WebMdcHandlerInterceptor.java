package com.github.welrarex.sword.web.interceptor;

import com.github.welrarex.Constants;
import com.github.welrarex.sword.core.Strings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 构建完整调用链路：请求头（名称为 Contexts.getTraceKey()）中的traceId（没有则新建）放入MDC，并记录请求开始时间；请求完成后清除
 */
public class WebMdcHandlerInterceptor extends HandlerInterceptorAdapter {

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		String traceKey = Constants.Contexts.getTraceKey();
		// An id supplied by the caller continues the same trace across services.
		String traceId = request.getHeader(traceKey);
		if (Strings.isBlank(traceId)) {
			// a pooled thread may still hold the id of an earlier request
			MDC.remove(traceKey);
			// This must come after the removal, so the id left over from an earlier request is not
			// reused.
			traceId = Constants.Contexts.currentTraceId();
		}
		Constants.Contexts.setTraceId(traceId);
		// afterCompletion clears both values. Spring calls it only when preHandle returned true.
		Constants.Contexts.setCurrentInvokeStartMillis(System.currentTimeMillis());
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		// trace id in the MDC, request path and start time
		Constants.Contexts.clearCurrentAll();
	}

}
