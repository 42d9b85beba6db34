/*
 * Resolves configuration values through one shared instance. getValue tries each key in turn,
 * checking JVM system properties before the Spring Environment, and returns the first non-blank
 * value, trimmed. The Environment arrives later through setEnvironment, so until then only system
 * properties are consulted. The typed readers (int, long, boolean, array, byte size) all go
 * through getValue and fall back to a caller default when the key is missing or its text does not
 * parse. Nothing is cached, so each call sees the current values.
 */
package com.github.welrarex.toolbox.conf;

import com.github.welrarex.sword.core.Strings;

import org.springframework.core.env.Environment;

/**
 * 组合配置：先读 JVM 系统属性，再读 Spring Environment（容器启动后由 SpringContextUtil 交给本类）。
 * 每次调用都重新读取，配置修改即时生效。
 */
public final class CompositeAppConfigProperties {

    private static final CompositeAppConfigProperties INSTANCE = new CompositeAppConfigProperties();

    /**
     * Volatile so that a value set by one thread is seen by readers on other threads; it stays
     * null until setEnvironment is called.
     */
    private volatile Environment environment;

    private CompositeAppConfigProperties() {
    }

    public static CompositeAppConfigProperties getInstance() {
        return INSTANCE;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /** 依次尝试各 key，返回第一个非空白的值；都没有时返回 null */
    public String getValue(String... keys) {
        if (null == keys) {
            return null;
        }
        // Read once into a local so every key in this call is checked against the same
        // Environment, even if it is replaced meanwhile.
        Environment env = this.environment;
        for (String key : keys) {
            if (Strings.isBlank(key)) {
                continue;
            }
            String value = System.getProperty(key);
            // A blank system property does not hide the Environment: with -Dport= and port=8080 in
            // the Environment, the result is "8080".
            if (Strings.isBlank(value) && null != env) {
                value = env.getProperty(key);
            }
            if (Strings.isNotBlank(value)) {
                return value.trim();
            }
        }
        return null;
    }

    public String getValueOrDefault(String[] keys, String defaultValue) {
        String value = getValue(keys);
        return null == value ? defaultValue : value;
    }

    public int intValue(String key) {
        return intValue(key, 0);
    }

    /** 缺失或不是整数时返回 defaultValue */
    public int intValue(String key, int defaultValue) {
        String value = getValue(key);
        try {
            // The value is already trimmed, so " 42 " parses to 42, while "4.5" or "abc" throw and
            // fall back to defaultValue.
            return null == value ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** 缺失或不是整数时返回 defaultValue */
    public long longValue(String key, long defaultValue) {
        String value = getValue(key);
        try {
            return null == value ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean boolValue(String key) {
        return boolValue(key, false);
    }

    /** "true"/"false"（忽略大小写），其他取值或缺失时返回 defaultValue */
    public boolean boolValue(String key, boolean defaultValue) {
        String value = getValue(key);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    /** 逗号分隔的列表；缺失时返回 null */
    public String[] arrayValue(String key) {
        String value = getValue(key);
        return null == value ? null : Strings.splitArrayString(value);
    }

    /**
     * 字节数，支持 "1024"、"512KB"、"16MB"、"1GB"（单位可省略 B，忽略大小写）；缺失或无法解析时返回 defaultValue
     */
    public long bytesAmount(String key, long defaultValue) {
        String value = getValue(key);
        if (null == value) {
            return defaultValue;
        }
        // Worked example: "512 kb" becomes "512KB", then "512K" after the B is dropped, which
        // gives unit 1024 and text "512", so the result is 524288. "16M" gives 16777216. A bare
        // "B" leaves empty text, which fails to parse and returns defaultValue.
        String text = value.toUpperCase().replace(" ", "");
        if (text.endsWith("B")) {
            text = text.substring(0, text.length() - 1);
        }
        long unit = 1L;
        if (text.endsWith("K")) {
            unit = 1024L;
        } else if (text.endsWith("M")) {
            unit = 1024L * 1024L;
        } else if (text.endsWith("G")) {
            unit = 1024L * 1024L * 1024L;
        }
        if (unit > 1L) {
            text = text.substring(0, text.length() - 1);
        }
        try {
            return Long.parseLong(text) * unit;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

}
