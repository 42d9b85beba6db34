/*
 * Console and system-property helpers: format prints one line built by Strings.format's "{}"
 * substitution, and getSystemProperty gives null for an unset key.
 */
package com.github.welrarex.sword.core;

/**
 * 系统工具
 */
public class Systems {

    protected Systems() {
    }

    /** 按 "{}" 占位符格式化后输出一行到标准输出 */
    public static void format(String pattern, Object... args) {
        System.out.println(Strings.format(pattern, args));
    }

    public static String getSystemProperty(String key) {
        return System.getProperty(key);
    }

}
