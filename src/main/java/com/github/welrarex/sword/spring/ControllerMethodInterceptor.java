/*
 * Around-advice for controller methods: it resolves the real target method, opens a trace in the
 * MDC when asked, applies any per-second call limit, runs the call, and logs its parameters, time
 * and outcome. For methods that opt into API results, a plain return value is wrapped in a
 * successful HttpResult, and any throwable becomes a failure HttpResult instead of propagating.
 * Call limits are counted either in process, through a per-method timestamp deque shared by all
 * threads, or in Redis. The Redis path falls back to the local count when Redis is absent or
 * failing.
 */
package com.github.welrarex.sword.spring;

import com.github.welrarex.AppBootConstants;
import com.github.welrarex.Constants;
import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.annotation.IgnoreApiResult;
import com.github.welrarex.sword.annotation.InvokeLimited;
import com.github.welrarex.sword.annotation.Trace;
import com.github.welrarex.sword.annotation.WithApiResult;
import com.github.welrarex.sword.cache.redis.RedisAbility;
import com.github.welrarex.sword.cache.redis.RedisAwarer;
import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Numbers;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.domain.enumtype.BasicMessage;
import com.github.welrarex.sword.util.JSONStringUtil;
import com.github.welrarex.sword.web.HttpResult;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.io.InputStreamSource;
import org.springframework.util.ClassUtils;
import org.springframework.validation.Errors;

/**
 * Controller方法切面：记录每次调用；处理 @WithApiResult/@IgnoreApiResult（统一HttpResult返回）、
 * @Trace（MDC中的traceId，进出日志）、@InvokeLimited（每秒调用次数限制）
 */
public class ControllerMethodInterceptor implements MethodInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ControllerMethodInterceptor.class);

    private static final ParameterNameDiscoverer PARAMETER_NAME_DISCOVERER = new DefaultParameterNameDiscoverer();

    /**
     * LOCAL限制：每个方法最近一秒内的调用时间
     */
    private final ConcurrentMap<String, Deque<Long>> localInvokeTimes = new ConcurrentHashMap<>();

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // Uses the class behind a CGLIB proxy, or the declaring class when there is no target, so
        // annotations and the logged name refer to the real controller.
        Class<?> targetClass = null == invocation.getThis()
                ? invocation.getMethod().getDeclaringClass() : ClassUtils.getUserClass(invocation.getThis());
        // Maps an interface or bridge method to the target class's implementation, so annotations
        // declared there are found.
        Method method = AopUtils.getMostSpecificMethod(invocation.getMethod(), targetClass);
        String name = Strings.concat(targetClass.getName(), "#", method.getName());
        boolean apiResult = isWithApiResult(method, targetClass);
        boolean trace = null != AnnotationUtils.findAnnotation(method, Trace.class);
        String traceKey = Constants.Contexts.getTraceKey();
        // Only a call that found no trace id owns the one it creates and removes it at the end; a
        // nested traced call reuses the outer id.
        boolean traceCreated = trace && null == MDC.get(traceKey);
        if (trace) {
            // currentTraceId puts a new trace id into the MDC when there is none
            log.info("Trace start: {}, {}={}", name, traceKey, Constants.Contexts.currentTraceId());
        }
        long start = System.currentTimeMillis();
        boolean success = false;
        try {
            // Runs inside the try, so a limit rejection is a BizException and, with API results
            // on, comes back as a failure HttpResult.
            checkInvokeLimited(method, name);
            Object result = invocation.proceed();
            success = true;
            // A result that is already an HttpResult is returned as is; any other result, null
            // included, is wrapped.
            if (apiResult && !(result instanceof HttpResult)) {
                HttpResult<Object> httpResult = HttpResult.success(result);
                httpResult.setElapsedMillis(Constants.Contexts.getCurrentInvokeElapsedMillis());
                return httpResult;
            }
            return result;
        } catch (Throwable e) {
            if (!apiResult) {
                throw e;
            }
            HttpResult<Object> httpResult;
            if (e instanceof BizException) {
                log.warn("Controller={}, BizException: {}", name, e.getMessage());
                // Business errors are logged at warn without a stack trace and keep their own code
                // and message.
                httpResult = HttpResult.failure(((BizException) e).getCode(), e.getMessage());
            } else {
                log.error("Controller={} error", name, e);
                // Other errors log the full stack trace but reach the caller only as the generic
                // FATAL code and message.
                httpResult = HttpResult.failure(BasicMessage.FATAL.getCode(), BasicMessage.FATAL.getMessage());
            }
            httpResult.setElapsedMillis(Constants.Contexts.getCurrentInvokeElapsedMillis());
            return httpResult;
        } finally {
            // Runs on success, on a returned failure and on a rethrow, so each call is logged
            // once.
            long cost = System.currentTimeMillis() - start;
            if (AppBootConstants.isLoggerEnabled("logger.switch.controller") && log.isInfoEnabled()) {
                log.info("Controller={}, 请求参数={}, 执行耗时={}ms, 执行成功={}",
                        name, buildParams(method, invocation.getArguments()), cost, success);
            }
            if (trace) {
                log.info("Trace end: {}, {}={}, 执行耗时={}ms", name, traceKey, MDC.get(traceKey), cost);
                if (traceCreated) {
                    MDC.remove(traceKey);
                }
            }
        }
    }

    /**
     * 方法或类上标注了@WithApiResult、方法未标注@IgnoreApiResult，且方法声明的返回类型能容纳HttpResult
     */
    boolean isWithApiResult(Method method, Class<?> targetClass) {
        // @IgnoreApiResult on the method overrides @WithApiResult on the method or the class.
        if (null != AnnotationUtils.findAnnotation(method, IgnoreApiResult.class)) {
            return false;
        }
        if (null == AnnotationUtils.findAnnotation(method, WithApiResult.class)
                && null == AnnotationUtils.findAnnotation(targetClass, WithApiResult.class)) {
            return false;
        }
        // The declared return type must be able to hold an HttpResult, e.g. Object or HttpResult;
        // a String or void method keeps its raw result even under @WithApiResult.
        return method.getReturnType().isAssignableFrom(HttpResult.class);
    }

    void checkInvokeLimited(Method method, String name) {
        InvokeLimited limited = AnnotationUtils.findAnnotation(method, InvokeLimited.class);
        if (null == limited) {
            return;
        }
        boolean distributed = InvokeLimited.InvokeLimitedType.DISTRIBUTED == limited.type();
        // A DISTRIBUTED limit with no Redis ability falls back to the local count and logs a
        // warning on every call.
        if (distributed && !RedisAwarer.getInstance().hasRedisAbility()) {
            log.warn("InvokeLimited DISTRIBUTED without RedisAbility, limited locally: {}", name);
            distributed = false;
        }
        boolean allowed = distributed ? acquireDistributed(name, limited.limit()) : acquireLocal(name, limited.limit());
        if (!allowed) {
            throw new BizException(Strings.format("调用过于频繁，每秒最多允许调用{}次", limited.limit()));
        }
    }

    /**
     * 滑动窗口：最近1000毫秒内已有limit次调用则拒绝
     */
    boolean acquireLocal(String name, int limit) {
        // computeIfAbsent creates one deque per method name on first use, so all threads share it;
        // entries are never removed.
        Deque<Long> times = localInvokeTimes.computeIfAbsent(name, k -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        // ArrayDeque is not thread-safe, so trimming, counting and appending happen as one step
        // under its monitor.
        synchronized (times) {
            // With limit 2 and calls at 0, 400 and 900 ms, the third is rejected; at 1000 ms the 0
            // entry expires and leaves one, so that call passes.
            while (!times.isEmpty() && now - times.peekFirst() >= 1000L) {
                times.pollFirst();
            }
            // Rejected calls are not recorded, and a limit of 0 or less rejects every call.
            if (times.size() >= limit) {
                return false;
            }
            times.addLast(now);
            return true;
        }
    }

    /**
     * 按秒计数：当前秒内的第i次调用占用Redis键 invokeLimited:方法:秒:i（setNX，2秒后过期），
     * 0..limit-1 都被占用则拒绝；键 invokeLimited:方法:秒 记录已占用数，只用于少试几次
     */
    boolean acquireDistributed(String name, int limit) {
        RedisAbility redis = RedisAwarer.getInstance().presentRedisAbility();
        // The key holds the epoch second, so counting restarts at each second boundary instead of
        // sliding.
        String window = Strings.concat("invokeLimited:", name, ":", System.currentTimeMillis() / 1000L);
        // Starts at the stored count to skip slots already taken; a missing or non-numeric count
        // starts at 0.
        for (int i = (int) Numbers.toLong(redis.get(window), 0L); i < limit; i++) {
            String slot = Strings.concat(window, ":", i);
            // Winning setNX on slot i is the admission itself; the count key is only a hint, so a
            // stale count just costs extra setNX attempts.
            if (redis.setNX(slot, "1", 2000L)) {
                redis.set(window, String.valueOf(i + 1), 2000L);
                return true;
            }
            if (null == redis.get(slot)) {
                // RedisAbility swallows errors: a slot neither set nor taken means Redis is failing
                log.warn("InvokeLimited DISTRIBUTED: Redis unavailable, limited locally: {}", name);
                return acquireLocal(name, limit);
            }
        }
        return false;
    }

    String buildParams(Method method, Object[] args) {
        String[] names = PARAMETER_NAME_DISCOVERER.getParameterNames(method);
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String paramName = null != names && i < names.length ? names[i] : "arg" + i;
            Object value = args[i];
            // Parameters named in PARAMS_TO_HIDDEN are masked whatever their value.
            if (BizObjects.contains(com.github.welrarex.sword.Constants.PARAMS_TO_HIDDEN, paramName)) {
                value = "******";
            } else if (value instanceof ServletRequest || value instanceof ServletResponse || value instanceof HttpSession
                    || value instanceof InputStreamSource || value instanceof Errors || value instanceof Closeable) {
                // Servlet objects, input sources, binding errors and closeables are logged by
                // simple class name only, so the serializer never touches them.
                value = value.getClass().getSimpleName();
            }
            params.put(paramName, value);
        }
        try {
            return JSONStringUtil.toJSONString(params);
        } catch (Throwable e) {
            // A failed JSON serialisation falls back to the map's toString instead of failing the
            // finally block.
            return params.toString();
        }
    }

}
