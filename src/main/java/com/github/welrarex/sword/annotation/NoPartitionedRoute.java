package com.github.welrarex.sword.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自动路由分库分表用于自动识别分库分表规则{@link PeriodPartitioned}
 * 执行自动路由的时候会判断是否需要进行分库分表，默认是会执行自动路由
 * @NoPartitionedRoute注解用于指定不需要进行自动路由的方法
 *
 * 可用于标注方法，表示当前方法不需要使用路由分库分表  判断方法名
 * @see PeriodPartitioned
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface NoPartitionedRoute {
}
