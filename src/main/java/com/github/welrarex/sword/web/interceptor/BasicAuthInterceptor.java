/*
 * Guards controller methods, or whole controller classes, marked with BasicAuth, and redirects to
 * the basic-auth login page whenever the caller cannot prove a live login. When Redis is
 * available, login state comes from two cookies, an encrypted account and a login time, checked
 * against a Redis record bound to the User-Agent. Otherwise a session attribute holding the login
 * time is used, and it expires after SESSION_EXPIRED_SECONDS. Every rejection goes through
 * goLoginUrl, which clears both cookies before redirecting.
 */
package com.github.welrarex.sword.web.interceptor;

import com.github.welrarex.sword.algorithm.crypt.MiscCryptor;
import com.github.welrarex.sword.cache.redis.RedisAwarer;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.web.BasicAuth;
import com.github.welrarex.toolbox.ToolBox;

import java.lang.reflect.Method;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class BasicAuthInterceptor extends HandlerInterceptorAdapter {
	
	/**
	 * session
	 */
	public static final String SESSION_ATTR_basicAuthLogin = "basicAuthLogin";
	
	/**
	 * redis key
	 */
	public static final String SESSION_REDIS_KEY_FORMAT = "basicAuth:users:{}";
	
	/**
	 * session timeout: 30min
	 */
	public static final int SESSION_EXPIRED_SECONDS = 1800;
	
	/**
	 * Salt mixed into the account cookie value
	 */
	public static final String BA_SALT = "CHANGE_ME_BASIC_AUTH_SALT";
	
	/**
	 *  cookie key name for  basicauth user
	 */
	public static final String BA_CKEY_ACCOUNT = "_bauk";
	
	
	public static final String BA_CKEY_LOGIN_TIME = "_balt";
	
	/**
	 * 对标注了BasicAuth的处理方法校验登录状态，未登录则跳转到登录页
	 */
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		// Handlers that are not controller methods pass without any check.
		if (handler instanceof HandlerMethod) {
			HandlerMethod   handlerMethod = (HandlerMethod) handler;
			Method 		    method = handlerMethod.getMethod();
			
			// The method annotation is checked first and the class annotation only as a fallback;
			// with neither, the request passes unchecked.
			BasicAuth 	basicAuthAnno = method.getAnnotation(BasicAuth.class);
			if (null == basicAuthAnno) {
				basicAuthAnno = handlerMethod.getBeanType().getAnnotation(BasicAuth.class);
				if (basicAuthAnno == null) {
					return true;
				}
			}
			
			if (RedisAwarer.getInstance().hasRedisAbility()) {
				Cookie ckAccount = ToolBox.Web.findCookieByName(request, BA_CKEY_ACCOUNT);
				Cookie ckLoginTime = ToolBox.Web.findCookieByName(request, BA_CKEY_LOGIN_TIME);
				if (null == ckAccount || null == ckLoginTime) {
					goLoginUrl(request, response);
					return false;
				}
				
				String rawAccount = ckAccount.getValue();
				String loginTime  = ckLoginTime.getValue();
				if (Strings.isAnyBlank(rawAccount, loginTime)) {
					goLoginUrl(request, response);
					return false;
				}
				// The account cookie is decrypted, then Base64-decoded, then split on "<=>" into a
				// prefix and the account name, so a valid value decodes to the form
				// prefix<=>account.
				String decryptAccountBase64 = MiscCryptor.decrypt(rawAccount);
				String mixedAccount = ToolBox.Base64.decode(decryptAccountBase64);
				String[] accountParts = Strings.splitAndTrim(mixedAccount, "<=>");
				if (Strings.isAnyBlank(decryptAccountBase64, mixedAccount) || null == mixedAccount || 2 > accountParts.length) {
					// invalid account cookie
					goLoginUrl(request, response);
					return false;
				}
				String mixedPrefix = accountParts[0].trim();
				if (Strings.isBlank(mixedPrefix) || !BA_SALT.contains(mixedPrefix)) {
					// invalid salt
					goLoginUrl(request, response);
					return false;
				}
				
				String account = accountParts[1].trim();
				String key = Strings.format(SESSION_REDIS_KEY_FORMAT, account);
				String rawValue = RedisAwarer.getInstance().presentRedisAbility().get(key);
				if (Strings.isBlank(rawValue)) {
					goLoginUrl(request, response);
					return false;
				}
				// The Redis record is expected as account|loginTime|feature. All three parts must
				// be present, and the first two must equal the account from the cookie and the
				// value of the login-time cookie.
				String[] threeParts = Strings.splitAndTrim(rawValue, "|");
				if (null == threeParts || 3 > threeParts.length) {
					goLoginUrl(request, response);
					return false;
				}
				if (!Strings.equals(account, threeParts[0])
						|| !Strings.equals(loginTime, threeParts[1])) {
					goLoginUrl(request, response);
					return false;
				}
				// The feature is the MD5 of account:loginTime:User-Agent, e.g.
				// "alice:12345:Mozilla/5.0". A cookie pair sent with a different User-Agent
				// therefore yields a different hash and is rejected.
				String loginTZ = Strings.concat(account, ":", loginTime, ":", request.getHeader("User-Agent"));
				String feature = ToolBox.MD5.getMd5(loginTZ);
				if (!Strings.equals(feature, threeParts[2])) {
					goLoginUrl(request, response);
					return false;
				}
				
				return true;
			}
			
			// Without Redis, the session holds the login time in milliseconds; a missing value, or
			// one older than 1800 × 1000 = 1,800,000 ms, invalidates the session. The long literal
			// keeps that multiplication in long arithmetic.
			Long loginT = (Long) request.getSession(true).getAttribute(SESSION_ATTR_basicAuthLogin);
			if ( null == loginT || System.currentTimeMillis() - loginT > SESSION_EXPIRED_SECONDS * 1000L) {
				request.getSession().invalidate();
				goLoginUrl(request, response);
				return false;
			}
		} 
		return true;
	}
	
	/**
	 * Builds contextPath + "/system/basicAuth/login", adding the current URL as a UTF-8-encoded
	 * redirectURL parameter when one is known. It then clears both login cookies for the server
	 * name and path "/" and sends the redirect.
	 */
	void goLoginUrl(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String domain = request.getServerName();
		String reqUrl = ToolBox.Web.getRequestUrl(request);
		String url = Strings.concat(request.getContextPath(), "/system/basicAuth/login");
		if (Strings.isNotBlank(reqUrl)) {
			url = Strings.concat(url, "?redirectURL=", ToolBox.Web.encodeURL(reqUrl, "UTF-8"));
		}
		ToolBox.Web.clearCookieByNameArray(request, response, new String[]{BA_CKEY_ACCOUNT, BA_CKEY_LOGIN_TIME}, domain, "/");
        response.sendRedirect(url);
	}

}
