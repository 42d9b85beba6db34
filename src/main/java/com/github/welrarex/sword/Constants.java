/*
 * Shared string constants: the platform line separator, which falls back to \n when the property
 * is missing, and parameter names whose values logs must mask.
 */
package com.github.welrarex.sword;

/**
 * 常量
 */
public final class Constants {

    private Constants() {
    }

    /** 换行符（当前系统） */
    public static final String LINE_SEPARATER = System.getProperty("line.separator", "\n");

    /** 日志中需要隐藏取值的请求参数名 */
    public static final String[] PARAMS_TO_HIDDEN = new String[] {"password", "passwd", "pwd", "oldPassword", "newPassword", "confirmPassword", "secret", "token"};

}
