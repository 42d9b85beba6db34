/*
 * Servlet filter that rejects requests whose parameter values or JSON POST body SqlUtils flags as
 * SQL injection. Each request is wrapped in SqlInjectRequestWrapper, after multipart resolution if
 * needed, and the wrapper goes down the chain. Paths in the skip set pass straight through, as do
 * all paths when system.configs.security.sql-enabled is false. On a hit the filter writes a
 * failure HttpResult itself, clears the per-call context and does not call the chain. Skip URLs
 * combine the skipUrls init parameter, built-in static asset patterns and the config key
 * system.configs.security.sql-skip-urls.
 */
package com.github.welrarex.sword.web.filter;

import com.github.welrarex.Constants;
import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.core.Entry;
import com.github.welrarex.sword.util.JSONStringUtil;
import com.github.welrarex.sword.util.SqlUtils;
import com.github.welrarex.sword.web.HttpResult;
import com.github.welrarex.sword.web.filter.wsf.SqlInjectRequestWrapper;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * SQL注入过滤器
 */
public class SqlInjectFilter implements Filter {

    final static Logger log = LoggerFactory.getLogger(SqlInjectFilter.class);

    /**
     * Message returned to the client when a request is rejected.
     */
    final static String ERR_MSG = "当前请求存在非法参数，请正确输入！";

    /**
     * Static asset patterns that mergeSkipUrls adds to skipUrls on every call.
     */
    static List<String> SKIP_URLS_DEFAULT = Arrays.asList("/*.jpg", "/*.jpeg", "/*.png", "/*.gif", "/*.ico", "/*.svg", "/*.js", "/*.css", "/*.htm", "/*.html", "/*.woff", "/*.ttf", "/**/*.css", "/**/*.js", "/**/*.htm", "/**/*.html", "/**/*.woff", "/**/*.ttf", "/**/*.png", "/**/*.jpeg", "/**/*.jpg", "/**/*.gif");

    private static String rawSkipUrl;
    /**
     * Static, so it is shared by every instance of this filter; a concurrent set because
     * shouldSkip adds to it while requests are running.
     */
    private static Set<String> skipUrls;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        rawSkipUrl = filterConfig.getInitParameter("skipUrls");
        // The skipUrls init parameter is split into separate entries, then merged with the
        // defaults and the configured URLs.
        skipUrls = Sets.newConcurrentHashSet(Arrays.asList(ToolBox.Strings.splitArrayString(rawSkipUrl)));
        mergeSkipUrls();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        SqlInjectRequestWrapper requestWrapper = null;
        try {
            if (ToolBox.Web.isMultiFormRequest(request)) {
                // Multipart bodies are resolved first so their form fields appear in the parameter
                // map checked below.
                MultipartResolver resolver = new CommonsMultipartResolver(request.getSession().getServletContext());
                request = resolver.resolveMultipart(request);
            }
            // The wrapper is built before the skip test, so skipped requests also continue
            // wrapped.
            requestWrapper = new SqlInjectRequestWrapper(request);

            String resource = request.getServletPath();
            // The skip test runs first and reloads the skip set through mergeSkipUrls; the enable
            // switch is read on every request.
            if (shouldSkip(resource) || !isSqlFilterEnabled()) {
                // This call is inside the try, so downstream exceptions on the skip path are also
                // logged and rethrown as BizException.
                chain.doFilter(requestWrapper, resp);
                return;
            }
            // 处理URL的各项参数
            Map<String, String[]> parameterMap = requestWrapper.getParameterMap();
            if (null != parameterMap) {
                for (String[] values : parameterMap.values()) {
                    if (null != values && values.length > 0) {
                        for (String val : values) {
                            // The first flagged value ends the request and is sent back under
                            // VIRULENCY_WORD.
                            if (SqlUtils.isInject(val)) {
                                HttpResult<?> data = HttpResult.failure(ERR_MSG);
                                data.addExtraData("VIRULENCY_WORD", val);
                                data.setElapsedMillis(Constants.Contexts.getCurrentInvokeElapsedMillis());
                                ToolBox.Web.response(response, data, true, null, "UTF-8");
                                // The request ends here without reaching the chain, so the
                                // per-call context is cleared in this method.
                                Constants.Contexts.clearCurrentAll();
                                return;
                            }
                        }
                    }
                }
            }
            // 处理POST请求的JSON方式参数
            if (ToolBox.Web.isPost(request)) {
                String payload = requestWrapper.getPostJSON();
                // The JSON body is read from the wrapper, turned into a map and checked entry by
                // entry by SqlUtils.
                Map<String, Object> paramMap = JSONStringUtil.toMap(payload);
                Entry<Boolean, String> injectResult = SqlUtils.isMapParamInject(paramMap);
                // Objects.equals treats a null key as no injection; only a key of true rejects the
                // request.
                if (null != injectResult && Objects.equals(true, injectResult.getKey())) {
                    HttpResult<?> data = HttpResult.failure(ERR_MSG);
                    data.addExtraData("VIRULENCY_WORD", injectResult.getValue());
                    data.setElapsedMillis(Constants.Contexts.getCurrentInvokeElapsedMillis());
                    ToolBox.Web.response(response, data, true, null, "UTF-8");
                    Constants.Contexts.clearCurrentAll();
                    return;
                }
            }
        } catch (Exception e) {
            log.error("SqlInjectFilter doFilter error: ", e);
            // Any exception from resolving, wrapping, checking or writing is logged and rethrown
            // with only its message, without the original as cause.
            throw new BizException("SqlInjectFilter doFilter error: " + e.getMessage());
        }

        // 使用包装后的 request 继续处理
        chain.doFilter(requestWrapper, response);
    }


    boolean isSqlFilterEnabled() {
        // Looked up on every request with true as the default, so a missing key leaves filtering
        // on.
        return CompositeAppConfigProperties.getInstance().boolValue("system.configs.security.sql-enabled", true);
    }

    void mergeSkipUrls() {
        // skipUrls is still null if this runs before init.
        skipUrls = null == skipUrls ? Sets.newConcurrentHashSet() : skipUrls;
        skipUrls.addAll(SKIP_URLS_DEFAULT);
        // Configured URLs are added again on every call; entries are only ever added, never
        // removed.
        String[] arrayUrls = CompositeAppConfigProperties.getInstance().arrayValue("system.configs.security.sql-skip-urls");
        if (null != arrayUrls) {
            skipUrls.addAll(Arrays.asList(arrayUrls));
        }
    }

    /**
     * An exact path match is tried first, then a pattern match of the path against every entry
     * through matchUrl.
     */
    protected boolean shouldSkip(String resource) {
        mergeSkipUrls();
        if (skipUrls != null
                && skipUrls.contains(resource)) {
            return true;
        }
        return ToolBox.RequestPathMatcher.matchUrl(skipUrls, resource);
    }

    /**
     * Trims the value and parses it with Boolean.parseBoolean: " TRUE " gives true, "yes" gives
     * false, and a missing key or any exception gives defaultValue.
     */
    boolean getInitConfig(FilterConfig filterConfig, String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            String initValue = filterConfig.getInitParameter(key);
            if (null != initValue) {
                result = Boolean.parseBoolean(initValue.trim());
            }
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }

}
