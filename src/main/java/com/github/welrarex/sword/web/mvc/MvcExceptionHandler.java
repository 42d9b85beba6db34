/*
 * Turns exceptions thrown by controller methods into either an HTML error view or a JSON/JSONP
 * body, after logging the URI and a summary of the request parameters. resolveException picks the
 * format, builds the log line and marks the request. dealHtml and dealJson both fill their model
 * from genericErrorAttr, so the two formats carry the same status, message and code keys.
 */
package com.github.welrarex.sword.web.mvc;

import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.Constants;
import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.web.mvc.view.CustomMappingJacksonJsonpView;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

public class MvcExceptionHandler extends SimpleMappingExceptionResolver {

	private static final Logger log = LoggerFactory.getLogger(MvcExceptionHandler.class);

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception exception) {

		// Returning null leaves exceptions from non-method handlers to other resolvers.
		if (!(handler instanceof HandlerMethod)) {
			return null;
		}
		HandlerMethod handlerMethod = (HandlerMethod) handler;
		ResponseBody responseBody = handlerMethod.getMethodAnnotation(ResponseBody.class);
		boolean dealHtml = true;
		String uri = request.getRequestURI();
		// JSON is chosen when the method has @ResponseBody or the URI ends in .jsonp, .json or
		// .do; everything else gets the HTML view.
		if (null != responseBody || uri.endsWith(".jsonp") || uri.endsWith(".json") || uri.endsWith(".do")) {
			dealHtml = false;
		}
		// Builds "key=v1,v2;" for each parameter and masks the values of keys listed in
		// PARAMS_TO_HIDDEN. For example, name=[a,b] gives "name=a,b;" and a hidden key gives
		// "key=******;". deleteCharAt drops the trailing comma that each value list leaves.
		Map<String, String[]> params = request.getParameterMap();
		StringBuilder sb = new StringBuilder("");
		for (Map.Entry<String, String[]> entry : params.entrySet()) {
			sb.append(entry.getKey()).append("=");
			if (BizObjects.contains(Constants.PARAMS_TO_HIDDEN, entry.getKey())) {
				sb.append("******,");
			} else {
				for (String v : entry.getValue()) {
					sb.append(v).append(",");
				}
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append(";");
		}
		
		// The exceptionSign attribute marks the request as having ended in an exception.
		request.setAttribute("exceptionSign", true);
		// BizException is logged with its message only. Other exceptions are passed as the last
		// argument, so SLF4J logs their stack trace.
		if (exception instanceof BizException) {
			log.error("URI:{},BizException:{},PARAM:{}", uri, exception.getMessage(), sb.toString());
		} else {
			log.error("URI:{},PARAM:{}",uri, sb.toString(), exception);
		}
		
		if (dealHtml) {
			return dealHtml(exception);
		}
		return dealJson(exception);
	}

	private ModelAndView dealHtml(Exception exception) {
		Map<String, Object> model = new HashMap<>();
		model.putAll(genericErrorAttr(exception));
		return new ModelAndView("exception", model);
	}

	private ModelAndView dealJson(Exception exception) {
		ModelAndView mav = new ModelAndView();
		MappingJackson2JsonView view = new CustomMappingJacksonJsonpView();
		view.setAttributesMap(genericErrorAttr(exception));
		mav.setView(view);
		return mav;
	}

	/**
	 * status is always false. code is set only for BizException, and the raw exception text is
	 * added only for unrecognized exception types, which also get a generic retry message.
	 */
	private Map<String, Object> genericErrorAttr(Exception ex) {
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("status", Boolean.FALSE);
		if (ex instanceof BizException) {
			attributes.put("message", ex.getMessage());
			BizException se = (BizException) ex;
			attributes.put("code", se.getCode());
		} else if (ex instanceof HttpMediaTypeNotSupportedException) {
			attributes.put("message", "不支持的数据类型.");
		} else if (ex instanceof MissingServletRequestParameterException) {
			attributes.put("message", "缺少参数.");
		} else if (ex instanceof TypeMismatchException) {
			attributes.put("message", "参数类型不匹配.");
		} else {
			attributes.put("message", "啊哦, 服务器打了个盹, 请稍后重试.");
			attributes.put("exception", ex.toString());
		}
		return attributes;
	}

}
