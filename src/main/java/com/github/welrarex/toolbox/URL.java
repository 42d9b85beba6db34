package com.github.welrarex.toolbox;

import java.net.URI;

/**
 * URL 解析
 */
public final class URL {

    private final URI uri;

    private URL(URI uri) {
        this.uri = uri;
    }

    /** 解析失败时抛出 IllegalArgumentException */
    public static URL valueOf(String url) {
        // A null url throws, and surrounding spaces are trimmed first.
        return new URL(URI.create(url.trim()));
    }

    /** 以 "/" 开头的路径（不含协议、主机与查询串） */
    public String getAbsolutePath() {
        String path = uri.getRawPath();
        if (null == path || path.isEmpty()) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }

}
