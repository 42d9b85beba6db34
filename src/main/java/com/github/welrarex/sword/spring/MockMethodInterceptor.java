/*
 * Replaces calls to TestMock-annotated methods with a registered mock invocation when the
 * annotation's env equals the spring.profiles.active setting. The resolved target method is
 * checked for the annotation, and MockMethodHolder is asked for the invocation registered under
 * the annotation's uniqKey. If the environment differs or nothing is registered, the real method
 * runs.
 */
package com.github.welrarex.sword.spring;

import com.github.welrarex.sword.annotation.TestMock;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.core.mock.MockMethodHolder;
import com.github.welrarex.sword.core.mock.MockMethodInvocation;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * {@link TestMock} 联调Mock：运行环境(spring.profiles.active)与env一致时，由MockMethodHolder中注册的uniqKey对应调用应答
 */
public class MockMethodInterceptor implements MethodInterceptor {

    private static final Logger log = LoggerFactory.getLogger(MockMethodInterceptor.class);

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        if (null != invocation.getThis()) {
            // Resolves the implementation method so an annotation placed on the implementation
            // class is found, not only one on the interface.
            method = AopUtils.getMostSpecificMethod(method, AopUtils.getTargetClass(invocation.getThis()));
        }
        TestMock testMock = AnnotationUtils.findAnnotation(method, TestMock.class);
        if (null != testMock) {
            String env = CompositeAppConfigProperties.getInstance().getValue("spring.profiles.active");
            // MockMethodHolder is consulted only when the environments match; otherwise mock stays
            // null and the call proceeds normally.
            MockMethodInvocation mock = Strings.equals(testMock.env(), env) ? MockMethodHolder.match(testMock.uniqKey()) : null;
            if (null != mock) {
                if (log.isInfoEnabled()) {
                    log.info("TestMock answered: env={}, uniqKey={}, method={}", env, testMock.uniqKey(), method.getName());
                }
                // The mock's result is returned instead of calling invocation.proceed, so the
                // target method does not run at all.
                return mock.invoke();
            }
        }
        return invocation.proceed();
    }
}
