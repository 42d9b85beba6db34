/*
 * Registers SpringWebConfig as a bean definition during registry post-processing, but only if
 * Spring MVC's handler-mapping class can be loaded. This makes the Sword web interceptors appear
 * only in Spring MVC applications. In other applications the processor logs a warning and adds
 * nothing.
 */
package springboot.sword.processor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

import springboot.sword.config.SpringWebConfig;

/**
 * springboot注册sword组件BeanDefinitionRegistryPostProcessor
 */
public class SwordComponentsProcessor implements BeanDefinitionRegistryPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(SwordComponentsProcessor.class);

    /**
     * Empty because registering the definition is the only job, and that happens in the registry
     * callback.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // Without Spring MVC, SpringWebConfig would have no InterceptorRegistry to configure, so
        // registration is skipped.
        if (! isInWebMvc()) {
            log.warn("SwordComponentsProcessor注册失败: {}", "必须在web容器内(包括定时器、dubbo应用)");
            return;
        }

        log.info("SwordComponentsProcessor registry started.");

        // sword框架的SpringWebConfig主要注册了相关的HandlerInterceptor
        BeanDefinition swordWebConfigBean = new RootBeanDefinition(SpringWebConfig.class);
        // Registers under the name "springwebconfig". Adding SpringWebConfig again under another
        // name would add each interceptor a second time.
        registry.registerBeanDefinition(
                SpringWebConfig.class.getSimpleName().toLowerCase(), swordWebConfigBean);
        log.info("Sword SpringWebConfig registered.");

        log.info("SwordComponentsProcessor registry successfully.");
    }


    /**
     * The same probe as SwaggerDocV2EnhancedProcessor's, returning false on any Throwable raised
     * while locating or loading the class.
     */
    boolean isInWebMvc() {
        try {
            Class.forName(RequestMappingHandlerMapping.class.getName());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
