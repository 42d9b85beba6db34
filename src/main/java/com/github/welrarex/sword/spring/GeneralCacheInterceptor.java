/*
 * Caches the return values of Cache-annotated methods in the bean named
 * internalRedisAwaredCacheManager, and can publish each freshly computed value as a
 * GENERAL_CACHE_CHANGED message. invoke resolves the target method and builds the key through
 * buildCacheKey. It registers the key for daily refresh when asked, then returns a cached value
 * whose type fits the return type. Otherwise it runs the real method, stores a non-null result and
 * passes it to broadcast. Null results are never stored, so such calls always reach the target
 * method. The cache manager is looked up again on every call instead of being held in a field.
 */
package com.github.welrarex.sword.spring;

import com.github.welrarex.sword.cache.Cache;
import com.github.welrarex.sword.cache.CacheManager;
import com.github.welrarex.sword.cache.CacheRefreshKeys;
import com.github.welrarex.sword.cache.redis.RedisAwarer;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.util.JSONStringUtil;
import com.github.welrarex.sword.util.WebUtil;
import com.github.welrarex.toolbox.model.GeneralCacheChangedModel;
import com.github.welrarex.toolbox.spring.BeanFactory;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

/**
 * {@link Cache} 方法结果缓存：经 internalRedisAwaredCacheManager 读写，broadcast 时发布 GENERAL_CACHE_CHANGED 消息
 */
public class GeneralCacheInterceptor implements MethodInterceptor {

    private static final Logger log = LoggerFactory.getLogger(GeneralCacheInterceptor.class);

    /**
     * Topic name that broadcast passes to cacheManager.publishMessage.
     */
    static final String GENERAL_CACHE_CHANGED = "GENERAL_CACHE_CHANGED";

    /**
     * expireAfterWrite未指定(-1)时缓存1分钟
     */
    static final long DEFAULT_EXPIRE_MILLS = 60 * 1000L;

    /**
     * Reads the target method's parameter names so that #name placeholders in keyPattern can be
     * matched; when it can't supply names, the placeholders stay in the key as written.
     */
    private final ParameterNameDiscoverer parameterNameDiscoverer = new DefaultParameterNameDiscoverer();

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        if (null != invocation.getThis()) {
            // Resolves the implementation method on the target class, so an annotation declared on
            // the implementation is found and not only one on the interface; with no target object
            // the invoked method is used as is.
            method = AopUtils.getMostSpecificMethod(method, AopUtils.getTargetClass(invocation.getThis()));
        }
        Cache cache = AnnotationUtils.findAnnotation(method, Cache.class);
        CacheManager<String, Object> cacheManager = (CacheManager<String, Object>) BeanFactory.getInstance().getBean("internalRedisAwaredCacheManager");
        // Methods without the annotation, or calls where the bean lookup yields null, run
        // uncached.
        if (null == cache || null == cacheManager) {
            return invocation.proceed();
        }
        String cacheKey = buildCacheKey(cache, method, invocation.getArguments());
        // The key is registered on every call, cache hits included.
        if (cache.refreshEveryday()) {
            CacheRefreshKeys.getInstance().put(cacheKey);
        }
        // forceNew only skips the read; the new result is still written, so the entry is replaced.
        if (!cache.forceNew()) {
            Object cached = cacheManager.get(cacheKey);
            // A cached value that doesn't fit the declared return type is treated as a miss and
            // recomputed; isAssignableValue also accepts wrappers for primitive return types, e.g.
            // a cached Integer for an int method is a hit.
            if (null != cached && ClassUtils.isAssignableValue(method.getReturnType(), cached)) {
                return cached;
            }
        }
        Object result = invocation.proceed();
        if (null != result) {
            // Any expireAfterWrite of zero or below falls back to one minute: 0 or -1 gives 60000
            // ms, 5000 stays 5000 ms.
            long expireMills = cache.expireAfterWrite() > 0L ? cache.expireAfterWrite() : DEFAULT_EXPIRE_MILLS;
            cacheManager.put(cacheKey, result, expireMills);
            if (cache.broadcast()) {
                broadcast(cacheManager, cacheKey, result, method, expireMills);
            }
        }
        return result;
    }

    /**
     * namespace:keyPattern，模板中的 #参数名 替换为对应参数值；keyPattern为空时以方法与参数为key
     */
    String buildCacheKey(Cache cache, Method method, Object[] args) {
        // The key body is one of two forms: the method identity plus the JSON of all arguments, or
        // keyPattern with placeholders filled in. Either way it is prefixed with namespace and a
        // colon.
        String key = cache.keyPattern();
        if (Strings.isBlank(key)) {
            // For a method find(1, "a") declared in com.example.Svc the body is
            // com.example.Svc#find[1,"a"].
            key = Strings.concat(method.getDeclaringClass().getName(), "#", method.getName(), JSONStringUtil.toJSONString(args));
        } else {
            String[] names = parameterNameDiscoverer.getParameterNames(method);
            if (null != names) {
                List<Integer> indexes = new ArrayList<>();
                for (int i = 0; i < names.length; i++) {
                    indexes.add(i);
                }
                // 长参数名先替换，避免 #page 误替换 #pageSize 的前缀
                indexes.sort(Comparator.comparingInt((Integer i) -> names[i].length()).reversed());
                for (int i : indexes) {
                    // Every occurrence is replaced with String.valueOf of the argument, so a null
                    // argument becomes the text null; e.g. pattern user:#id with id 42 gives
                    // user:42, and namespace ns makes the final key ns:user:42.
                    key = key.replace("#" + names[i], String.valueOf(args[i]));
                }
            }
        }
        return Strings.concat(cache.namespace(), ":", key);
    }

    /**
     * Describes the generic return type so a receiver can rebuild the value from JSON. A
     * parameterized type lists its raw class, then each type argument, with a nested parameterized
     * argument reduced to its raw class. A plain type lists only the runtime class of the result.
     * Any exception is logged and swallowed, so a failed publish never fails the cached call.
     */
    void broadcast(CacheManager<String, Object> cacheManager, String cacheKey, Object result, Method method, long expireMills) {
        try {
            List<String> returnTypes = new ArrayList<>();
            Type type = method.getGenericReturnType();
            if (type instanceof ParameterizedType) {
                returnTypes.add(((Class<?>) ((ParameterizedType) type).getRawType()).getName());
                for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                    // e.g. return type Map<String, List<Foo>> gives [java.util.Map,
                    // java.lang.String, java.util.List]; the Foo level is dropped.
                    returnTypes.add(arg instanceof ParameterizedType ? ((Class<?>) ((ParameterizedType) arg).getRawType()).getName() : arg.getTypeName());
                }
            } else {
                returnTypes.add(result.getClass().getName());
            }
            GeneralCacheChangedModel model = new GeneralCacheChangedModel();
            model.setChangeType(1);
            model.setMachineNode(WebUtil.getServerName());
            // -1 is sent when no Redis ability is present.
            model.setOriginalDB(RedisAwarer.getInstance().hasRedisAbility() ? RedisAwarer.getInstance().presentRedisAbility().getUseDB() : -1);
            model.setCacheKey(cacheKey);
            model.setClazzName(result.getClass().getName());
            model.setObjectJson(JSONStringUtil.toJSONString(result));
            model.setObjectReturnTypes(returnTypes);
            model.setExpireAfterWrite(expireMills);
            cacheManager.publishMessage(GENERAL_CACHE_CHANGED, JSONStringUtil.toJSONString(model));
        } catch (Exception e) {
            log.error("GeneralCacheInterceptor broadcast error, cacheKey={}", cacheKey, e);
        }
    }
}
