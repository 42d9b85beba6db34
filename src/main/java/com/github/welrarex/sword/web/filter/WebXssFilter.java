/*
 * Servlet filter that passes requests down the chain wrapped in WebXssRequestWrapper. A request
 * goes through unwrapped when its servlet path is in the skip set, when the xssFilterEnabled init
 * parameter is false, or when system.configs.security.xss-enabled is false. The skip set is built
 * from the skipUrls init parameter, built-in static asset patterns and the config key
 * system.configs.security.xss-skip-urls, and is topped up on every skip check.
 */
package com.github.welrarex.sword.web.filter;

import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.web.filter.wsf.WebXssRequestWrapper;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class WebXssFilter implements Filter {

    /**
     * Static asset patterns that mergeSkipUrls adds to skipUrls on every call.
     */
    static List<String> SKIP_URLS_DEFAULT = Arrays.asList("/*.jpg", "/*.jpeg", "/*.png", "/*.gif", "/*.ico", "/*.svg", "/*.js", "/*.css", "/*.htm", "/*.html", "/*.woff", "/*.ttf", "/**/*.css", "/**/*.js", "/**/*.htm", "/**/*.html", "/**/*.woff", "/**/*.ttf", "/**/*.png", "/**/*.jpeg", "/**/*.jpg", "/**/*.gif");

    /**
     * Static, so the last init across instances decides; it stays true until init runs.
     */
    private static boolean xssFilterEnabled = true;
    private static String rawSkipUrl;
    /**
     * Shared by every instance and added to during requests, so it is created as a concurrent set.
     */
    private static Set<String> skipUrls;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // doFilter checks this init flag as well as the configuration value from isXssFilterEnabled.
        xssFilterEnabled = getInitConfig(filterConfig, "xssFilterEnabled", true);
        rawSkipUrl = filterConfig.getInitParameter("skipUrls");
        skipUrls = Sets.newConcurrentHashSet(Arrays.asList(Strings.splitArrayString(rawSkipUrl)));
        mergeSkipUrls();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        String resource = req.getServletPath();
        // shouldSkip also re-merges the default and configured skip URLs before matching.
        boolean skip = shouldSkip(resource);

        // Any one of the three conditions sends the original request on unwrapped.
        if (skip || !xssFilterEnabled || !isXssFilterEnabled()) {
            chain.doFilter(request, response);
        } else {
            // 使用 WebXssRequestWrapper 包装请求
            // Exceptions from the wrapper or the downstream chain go on to the caller.
            WebXssRequestWrapper xssRequest = new WebXssRequestWrapper(req);
            chain.doFilter(xssRequest, response);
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
    
    boolean isXssFilterEnabled() {
        // Looked up on every request with true as the default, so a missing key leaves the
        // wrapping on.
        return CompositeAppConfigProperties.getInstance().boolValue("system.configs.security.xss-enabled", true);
    }

    void mergeSkipUrls() {
        // skipUrls is still null if this runs before init.
        skipUrls = null == skipUrls ? Sets.newConcurrentHashSet() : skipUrls;
        skipUrls.addAll(SKIP_URLS_DEFAULT);
        // Configured URLs are added again on every call; entries are only ever added, never
        // removed.
        String[] arrayUrls = CompositeAppConfigProperties.getInstance().arrayValue("system.configs.security.xss-skip-urls");
        if (null != arrayUrls) {
            skipUrls.addAll(Arrays.asList(arrayUrls));
        }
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
