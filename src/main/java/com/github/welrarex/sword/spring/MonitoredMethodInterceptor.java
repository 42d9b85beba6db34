/*
 * Wraps Monitor-annotated methods with call accounting and alarms. Every call is bracketed by
 * Monitors.entry and Monitors.exit under the key method=>SimpleClass#method, and exit is told
 * whether the call counted as a success. A successful call that is slower than the threshold sends
 * an alarm through the internalAlarmMonitor bean. So does a throwable not listed in
 * ignoreThrowableClass. The result or throwable of the real method is always passed back
 * unchanged.
 */
package com.github.welrarex.sword.spring;

import com.github.welrarex.monitor.Monitors;
import com.github.welrarex.monitor.component.alarm.AlarmMonitor;
import com.github.welrarex.sword.annotation.Monitor;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.util.JSONStringUtil;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.spring.BeanFactory;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * {@link Monitor} 方法监控：调用计数，未忽略的异常与超时调用发送告警
 */
public class MonitoredMethodInterceptor implements MethodInterceptor {

    private static final Logger log = LoggerFactory.getLogger(MonitoredMethodInterceptor.class);

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        if (null != invocation.getThis()) {
            method = AopUtils.getMostSpecificMethod(method, AopUtils.getTargetClass(invocation.getThis()));
        }
        Monitor monitor = AnnotationUtils.findAnnotation(method, Monitor.class);
        if (null == monitor) {
            return invocation.proceed();
        }
        // Uses the simple class name, so classes with the same simple name in different packages
        // share one monitoring key.
        String key = Strings.concat("method", "=>", method.getDeclaringClass().getSimpleName(), "#", method.getName());
        // Stays false unless the call returns or throws an ignored throwable; the finally block
        // reports it to Monitors.exit.
        boolean success = false;
        long start = System.currentTimeMillis();
        Monitors.entry(key);
        try {
            Object result = invocation.proceed();
            success = true;
            long cost = System.currentTimeMillis() - start;
            // A threshold of zero or below turns the slow alarm off; with 500 ms, a cost of 620 ms
            // alarms while exactly 500 ms does not, and the slow call still counts as a success.
            if (monitor.alarmElapsedMillis() > 0L && cost > monitor.alarmElapsedMillis()) {
                log.warn("Monitor method slow: {} cost {}ms > {}ms", key, cost, monitor.alarmElapsedMillis());
                alarm("方法执行超时告警", ToolBox.Maps.createStringMap(
                        "方法", key,
                        "方法参数", argsString(invocation),
                        "执行耗时", Strings.concat(cost, " 毫秒")));
            }
            return result;
        } catch (Throwable e) {
            // 忽略的异常视为业务异常，不计失败也不告警
            if (isIgnored(monitor, e)) {
                success = true;
                throw e;
            }
            log.error("Monitor method error: {}", key, e);
            alarm("方法执行异常告警", ToolBox.Maps.createStringMap(
                    "方法", key,
                    "方法参数", argsString(invocation),
                    "异常明细", Strings.lessText(ToolBox.Objects.getStackTrace(e), 70)));
            throw e;
        } finally {
            // Runs after a return and after either throw path, so each entry is matched by exactly
            // one exit.
            Monitors.exit(key, success);
        }
    }

    /**
     * Uses isInstance, so subclasses match too: listing RuntimeException also ignores
     * IllegalArgumentException.
     */
    boolean isIgnored(Monitor monitor, Throwable e) {
        for (Class<?> clazz : monitor.ignoreThrowableClass()) {
            if (clazz.isInstance(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the arguments can't be serialized to JSON, only their count is reported, e.g. "3".
     */
    String argsString(MethodInvocation invocation) {
        try {
            return JSONStringUtil.toJSONString(invocation.getArguments());
        } catch (Exception e) {
            return String.valueOf(invocation.getArguments().length);
        }
    }

    void alarm(String title, Map<String, String> contents) {
        // The alarm is dropped without notice when the bean lookup yields null or the monitor is
        // disabled.
        AlarmMonitor am = (AlarmMonitor) BeanFactory.getInstance().getBean("internalAlarmMonitor");
        if (null != am && am.isEnabled()) {
            am.sendDingTalk(title, new Date(), contents);
        }
    }
}
