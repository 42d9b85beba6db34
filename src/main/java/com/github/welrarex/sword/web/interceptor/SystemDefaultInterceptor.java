/*
 * Runs on each request to record the context-relative request path in shared context. It also
 * answers requests whose response status is already 404, sending a JSON failure to Ajax callers
 * and a classpath HTML page to all others.
 */
package com.github.welrarex.sword.web.interceptor;

import com.github.welrarex.Constants;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.domain.enumtype.BasicMessage;
import com.github.welrarex.sword.web.HttpResult;
import com.github.welrarex.toolbox.ToolBox;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class SystemDefaultInterceptor extends HandlerInterceptorAdapter {
	
	private static final Logger log = LoggerFactory.getLogger(SystemDefaultInterceptor.class);
	
	public SystemDefaultInterceptor() {
		log.info("SystemDefaultInterceptor initialized successfully.");
	}
	
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		
		// The previous path is cleared before the new one is set, so a value left on a reused
		// thread is not read. For example, context "/shop" plus servlet path "/goods" stores
		// "/shop/goods".
		Constants.Contexts.clearCtxReqPath();
		String ctxReqPath = Strings.concat(request.getContextPath(), request.getServletPath());
		Constants.Contexts.setCtxReqPath(ctxReqPath);
		
		// Both branches clear all current context after writing the response, because returning
		// false ends handling of this request here.
		if (ToolBox.Objects.equals(HttpServletResponse.SC_NOT_FOUND, response.getStatus())) {
			if (ToolBox.Web.isAjaxRequest(request)) {
				HttpResult<?> result = HttpResult.failure(BasicMessage.NOT_FOUND.getCode(), "受访问资源不存在或已被删除！");
				result.setElapsedMillis(Constants.Contexts.getCurrentInvokeElapsedMillis());
				ToolBox.Web.response(response, result, true, null, "UTF-8");
				Constants.Contexts.clearCurrentAll();
			} else {
				renderHtml(request, response,"404.html", null);
				Constants.Contexts.clearCurrentAll();
			}
			return false;
		}
		
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
	}
	
	/**
	 * Loads templates/<tplName> from the classpath as UTF-8 and fills it through
	 * Strings.parseTemplateText with the given map, which is null for the 404 page. It then writes
	 * the result as text/html.
	 */
	protected void renderHtml(HttpServletRequest  request, 
			                  HttpServletResponse response, 
			                  String tplName,
			                  Map<String, String> ctxParamMap) throws Exception {
		String filepath = Strings.concat("templates/", tplName);
		String tplText = ToolBox.Files.readClasspathFile(filepath, "UTF-8");
		String html = Strings.parseTemplateText(tplText, ctxParamMap);
		response.setHeader("content-type", "text/html;charset=UTF-8");
		response.getWriter().write(html);
	}
	
}
