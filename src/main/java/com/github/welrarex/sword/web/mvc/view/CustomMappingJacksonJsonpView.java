/*
 * Extends Spring's Jackson JSON view. When a callback parameter fits the pattern, the model is
 * filtered and serialized by the parent's methods into a buffer, then written wrapped as a
 * JavaScript call. Otherwise rendering goes to the parent unchanged.
 */
package com.github.welrarex.sword.web.mvc.view;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * JSON view that answers JSONP (the JSON wrapped in callback(...);) when the request names a valid callback
 * in the parameter "callback" or "jsonp".
 */
public class CustomMappingJacksonJsonpView extends MappingJackson2JsonView {

	private static final String[] JSONP_PARAMETER_NAMES = {"callback", "jsonp"};

	/**
	 * Letters, digits, underscore, dot and dollar, 1 to 128 characters: "app.cb" is accepted,
	 * while "alert(1)" fails and the request gets plain JSON.
	 */
	private static final Pattern CALLBACK_PATTERN = Pattern.compile("[0-9A-Za-z_.$]{1,128}");

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String callback = getJsonpCallback(request);
		if (null == callback) {
			super.renderMergedOutputModel(model, request, response);
			return;
		}
		// Serializing into a buffer first means a serialization error throws before the prefix
		// reaches the response.
		ByteArrayOutputStream json = new ByteArrayOutputStream(1024);
		writeContent(json, filterAndWrapModel(model, request));
		response.setContentType("application/javascript;charset=UTF-8");
		OutputStream out = response.getOutputStream();
		out.write(("/**/" + callback + "(").getBytes(StandardCharsets.UTF_8));
		json.writeTo(out);
		out.write(");".getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	String getJsonpCallback(HttpServletRequest request) {
		for (String name : JSONP_PARAMETER_NAMES) {
			String value = request.getParameter(name);
			if (null != value && CALLBACK_PATTERN.matcher(value).matches()) {
				return value;
			}
		}
		return null;
	}

}
