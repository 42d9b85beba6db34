/*
 * Static holder of the ApplicationContext that Spring injects through ApplicationContextAware. It
 * also hands the context's Environment to CompositeAppConfigProperties, so settings resolve from
 * Spring configuration. Each lookup reads the volatile field into a local and returns null when no
 * context is set or the context cannot answer, instead of throwing.
 */
package com.github.welrarex.sword.component;

import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有 Spring 容器；容器未就绪（或已关闭）、没有该 Bean 时返回 null。
 * 同时是 BeanFactoryPostProcessor，使其先于普通 Bean 创建，容器与 Environment 尽早可用。
 */
@Component
public class SpringContextUtil implements ApplicationContextAware, BeanFactoryPostProcessor {

    private static volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
        CompositeAppConfigProperties.getInstance().setEnvironment(context.getEnvironment());
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }

    public static <T> T getBean(Class<T> type) {
        ApplicationContext ctx = applicationContext;
        if (null == ctx) {
            return null;
        }
        try {
            // NoUniqueBeanDefinitionException extends NoSuchBeanDefinitionException, so finding
            // several beans of the type also yields null.
            return ctx.getBean(type);
        } catch (NoSuchBeanDefinitionException | IllegalStateException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(String beanName) {
        ApplicationContext ctx = applicationContext;
        if (null == ctx) {
            return null;
        }
        try {
            // The cast is unchecked because of erasure: a bean of another type fails with
            // ClassCastException at the caller's assignment, not here.
            return (T) ctx.getBean(beanName);
        } catch (NoSuchBeanDefinitionException | IllegalStateException e) {
            return null;
        }
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        ApplicationContext ctx = applicationContext;
        try {
            // A live context with no bean of the type gives an empty map, so null means only that
            // no usable context exists.
            return null == ctx ? null : ctx.getBeansOfType(type);
        } catch (IllegalStateException e) {
            return null;
        }
    }

}
