/*
 * Groups static nested toolkits in one holder class. Strings, Maps, Numbers and Systems only
 * subclass the sword.core versions. The other classes wrap JDK, Spring, fastjson and servlet calls
 * for class loading, JSON, cookies, URLs, responses, classpath files, MD5, Base64, UUIDs and
 * Ant-style path matching. The only static fields are a string constant and one shared
 * AntPathMatcher.
 */
package com.github.welrarex.toolbox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;
import com.github.welrarex.sword.util.WebUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.ClassUtils;
import org.springframework.util.DigestUtils;
import org.springframework.util.StreamUtils;

/**
 * 工具箱：Strings/Maps/Numbers/Systems 即 sword.core 中的同名工具，其余为对象、Web、文件、摘要等工具
 */
public final class ToolBox {

    private ToolBox() {
    }

    /**
     * These empty subclasses add nothing; they expose the inherited static methods of the core
     * class under the ToolBox name.
     */
    public static class Strings extends com.github.welrarex.sword.core.Strings {
    }

    public static class Maps extends com.github.welrarex.sword.core.Maps {
    }

    public static class Numbers extends com.github.welrarex.sword.core.Numbers {
    }

    public static class Systems extends com.github.welrarex.sword.core.Systems {
    }

    public static class Objects {

        public static boolean equals(Object a, Object b) {
            return java.util.Objects.equals(a, b);
        }

        /** 用当前线程的类加载器加载类 */
        public static Class<?> forName(String className) throws ClassNotFoundException {
            // initialize is false, so static initialisers don't run until first use;
            // getDefaultClassLoader falls back from the thread context loader to Spring's own
            // class loader.
            return Class.forName(className, false, ClassUtils.getDefaultClassLoader());
        }

        public static String getStackTrace(Throwable e) {
            if (null == e) {
                return "";
            }
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            return sw.toString();
        }

        /** "true"/"false"（忽略大小写与首尾空白），其他取值返回 null */
        public static Boolean parseBoolean(String text) {
            if (null == text) {
                return null;
            }
            String t = text.trim();
            // " TRUE " gives Boolean.TRUE, while "yes" and "" give null, unlike
            // Boolean.parseBoolean, which turns them into false.
            return "true".equalsIgnoreCase(t) ? Boolean.TRUE : "false".equalsIgnoreCase(t) ? Boolean.FALSE : null;
        }

        /**
         * 解析 JSON：types[0] 为原始类型，其余为它的类型参数，如 {List.class, User.class} => List&lt;User&gt;
         */
        public static Object parseObject(String json, Type[] types) {
            if (null == types || 0 == types.length) {
                // With no types, fastjson chooses the result shape, such as a JSONObject or a
                // JSONArray.
                return JSON.parse(json);
            }
            if (1 == types.length) {
                return JSON.parseObject(json, types[0]);
            }
            // Arguments come first, then owner, then raw type: {Map.class, String.class,
            // Long.class} becomes Map<String, Long>.
            Type type = new ParameterizedTypeImpl(Arrays.copyOfRange(types, 1, types.length), null, types[0]);
            return JSON.parseObject(json, type);
        }
    }

    public static class Web {

        private static final String POST = "POST";

        /** 让浏览器删除这些 Cookie */
        public static void clearCookieByNameArray(HttpServletRequest request, HttpServletResponse response, String[] names, String domain, String path) {
            if (null == names) {
                return;
            }
            for (String name : names) {
                // Deletion means sending a same-named cookie with an empty value and max-age 0;
                // browsers drop it only when the path and domain match those it was set with, and
                // the path defaults to "/".
                Cookie cookie = new Cookie(name, "");
                cookie.setMaxAge(0);
                cookie.setPath(null == path ? "/" : path);
                // Domain is left out for blank values and "localhost", which makes a host-only
                // cookie.
                if (com.github.welrarex.sword.core.Strings.isNotBlank(domain) && !"localhost".equalsIgnoreCase(domain)) {
                    cookie.setDomain(domain);
                }
                response.addCookie(cookie);
            }
        }

        public static String encodeURL(String text, String charset) {
            try {
                // URLEncoder uses form encoding, so a space becomes "+"; an unknown charset name
                // turns into an IllegalArgumentException.
                return null == text ? null : URLEncoder.encode(text, charset);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public static Cookie findCookieByName(HttpServletRequest request, String name) {
            Cookie[] cookies = request.getCookies();
            if (null != cookies) {
                for (Cookie cookie : cookies) {
                    if (null != cookie && java.util.Objects.equals(name, cookie.getName())) {
                        return cookie;
                    }
                }
            }
            return null;
        }

        /** URL 查询串的参数（UTF-8 解码，同名参数取第一个） */
        public static Map<String, String> getParamsFromUrl(String url) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            if (null == url) {
                return map;
            }
            int idx = url.indexOf('?');
            // Without "?", the whole text counts as a query only if it has "=" and no "/":
            // "a=1&b=2" is parsed, while for "/path/x" the query is empty.
            String query = idx < 0 ? (url.contains("=") && !url.contains("/") ? url : "") : url.substring(idx + 1);
            // The fragment is cut off before splitting, so "?a=1#top" gives a=1.
            int hash = query.indexOf('#');
            if (hash >= 0) {
                query = query.substring(0, hash);
            }
            for (String pair : com.github.welrarex.sword.core.Strings.split(query, "&")) {
                int eq = pair.indexOf('=');
                // A pair without "=" maps to "", so "?flag&x=2" gives flag="" and x="2"; malformed
                // escapes stay as typed because urldecode returns its input.
                String name = WebUtil.urldecode(eq < 0 ? pair : pair.substring(0, eq));
                if (!map.containsKey(name)) {
                    map.put(name, eq < 0 ? "" : WebUtil.urldecode(pair.substring(eq + 1)));
                }
            }
            return map;
        }

        /** 完整请求地址（含查询串） */
        public static String getRequestUrl(HttpServletRequest request) {
            StringBuffer url = request.getRequestURL();
            if (null == url) {
                return null;
            }
            String query = request.getQueryString();
            // The query string is appended raw, as the client sent it, not decoded.
            return com.github.welrarex.sword.core.Strings.isBlank(query) ? url.toString() : url.append('?').append(query).toString();
        }

        /** 带 X-Requested-With: XMLHttpRequest 头，或 Accept 要求 JSON 的请求 */
        public static boolean isAjaxRequest(HttpServletRequest request) {
            String accept = request.getHeader("Accept");
            return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))
                    || (null != accept && accept.toLowerCase().contains("application/json"));
        }

        public static boolean isMultiFormRequest(HttpServletRequest request) {
            String contentType = request.getContentType();
            // Matches "multipart/form-data" and any other multipart subtype, and only for POST.
            return isPost(request) && null != contentType && contentType.toLowerCase().startsWith("multipart/");
        }

        public static boolean isPost(HttpServletRequest request) {
            return POST.equalsIgnoreCase(request.getMethod());
        }

        /**
         * 输出响应：json 为 true 时按 JSON 输出 data（有 jsonpCallback 时输出 callback(json)），否则按文本输出
         */
        public static void response(HttpServletResponse response, Object data, boolean json, String jsonpCallback, String charset) throws IOException {
            // One charset drives the content type, the response encoding and the body bytes, with
            // UTF-8 as the default.
            String cs = null == charset ? "UTF-8" : charset;
            String body;
            if (json) {
                body = JSON.toJSONString(data);
                if (com.github.welrarex.sword.core.Strings.isNotBlank(jsonpCallback)) {
                    // For data {"a":1} and callback "cb", the body is cb({"a":1}), sent as
                    // application/javascript.
                    body = jsonpCallback + "(" + body + ")";
                    response.setContentType("application/javascript;charset=" + cs);
                } else {
                    response.setContentType("application/json;charset=" + cs);
                }
            } else {
                // null data writes an empty body, not the text "null".
                body = null == data ? "" : String.valueOf(data);
                response.setContentType("text/html;charset=" + cs);
            }
            response.setCharacterEncoding(cs);
            response.getOutputStream().write(body.getBytes(cs));
            // flushBuffer commits the status, headers and body, so later header changes have no
            // effect.
            response.flushBuffer();
        }
    }

    public static class Environments {

        /** 类路径上是否有该类 */
        public static boolean support(String className) {
            try {
                // Uses Objects.forName, which doesn't run static initialisers; any Throwable, such
                // as a NoClassDefFoundError from a missing dependency, counts as absent.
                Objects.forName(className);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
    }

    public static class Files {

        public static String readClasspathFile(String path, String charset) throws IOException {
            // ClassLoader resource names take no leading slash, so "/conf/a.yml" is looked up as
            // "conf/a.yml".
            String p = path.startsWith("/") ? path.substring(1) : path;
            try (InputStream in = ClassUtils.getDefaultClassLoader().getResourceAsStream(p)) {
                if (null == in) {
                    throw new FileNotFoundException("classpath:" + p);
                }
                // try-with-resources closes the stream; an unknown charset name throws
                // UnsupportedEncodingException.
                return new String(StreamUtils.copyToByteArray(in), charset);
            }
        }
    }

    public static class IO {

        public static byte[] copyToByteArray(InputStream in) throws IOException {
            // Reads to the end of the stream and leaves it open, so the caller must close it.
            return StreamUtils.copyToByteArray(in);
        }
    }

    public static class MD5 {

        /** UTF-8 文本的 MD5，32 位小写十六进制 */
        public static String getMd5(String text) {
            return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static class Base64 {

        /** Base64 文本解码为 UTF-8 文本；null 或非法 Base64 返回 null */
        public static String decode(String base64) {
            if (null == base64) {
                return null;
            }
            try {
                // The input is trimmed and decoded with the basic alphabet; URL-safe "-" or "_" is
                // rejected, which gives null.
                return new String(java.util.Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    public static class UUID {

        public static String randomUUID() {
            return java.util.UUID.randomUUID().toString();
        }
    }

    public static class RequestPathMatcher {

        private static final AntPathMatcher MATCHER = new AntPathMatcher();

        /** path 是否匹配任一 Ant 风格模式（如 "/static/**"） */
        public static boolean matchUrl(Collection<String> patterns, String path) {
            if (null == patterns || null == path) {
                return false;
            }
            for (String pattern : patterns) {
                if (null != pattern && MATCHER.match(pattern, path)) {
                    return true;
                }
            }
            return false;
        }
    }

}
