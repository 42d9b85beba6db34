package com.github.welrarex.sword.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主要用于日志切面，默认方法外会有日志
 * 一般用于配合 请求id 或者 request 来打印信息
 * 可用于标注方法，表示当前方法内使用traceId,
 *      同时将traceId的值放入MDC中进行链路跟踪
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Trace {
}
