/*
 * Gives a singleton, instance-style entry point to Spring bean lookup. Each method passes its
 * argument straight to the matching SpringContextUtil static method and returns its result
 * unchanged.
 */
package com.github.welrarex.toolbox.spring;

import com.github.welrarex.sword.component.SpringContextUtil;

import java.util.Map;

/**
 * 取 Spring 容器中的 Bean（交给 SpringContextUtil）；容器未就绪或没有该 Bean 时返回 null
 */
public final class BeanFactory {

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final BeanFactory INSTANCE = new BeanFactory();

    private BeanFactory() {
    }

    public static BeanFactory getInstance() {
        return INSTANCE;
    }

    public <T> T getBean(Class<T> type) {
        return SpringContextUtil.getBean(type);
    }

    public <T> T getBean(String beanName) {
        return SpringContextUtil.getBean(beanName);
    }

    public <T> Map<String, T> getBeansOfType(Class<T> type) {
        return SpringContextUtil.getBeansOfType(type);
    }

}
