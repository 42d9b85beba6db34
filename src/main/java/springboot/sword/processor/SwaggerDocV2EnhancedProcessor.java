/*
 * Adds bean definitions for two Swagger 2 plugins while the bean registry is still open. It does
 * this only when Spring MVC and the listed Swagger/springfox classes can be found. The web check
 * runs first, then the Swagger check; failing either one logs a message and registers nothing.
 * Because only definitions are added, Spring creates the plugins later along with the other beans.
 */
package springboot.sword.processor;

import com.github.welrarex.sword.component.swagger.SwaggerApiMapModelRequestPlugin;
import com.github.welrarex.sword.component.swagger.SwaggerApiMapModelResponsePlugin;
import com.github.welrarex.toolbox.ToolBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * webMVC环境对swagger2.X文档增强
 */
public class SwaggerDocV2EnhancedProcessor implements BeanDefinitionRegistryPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(SwaggerDocV2EnhancedProcessor.class);

    /**
     * Left empty on purpose, because all the work is done at the definition-registry stage.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {

        // A missing Spring MVC is logged as a warning. A missing Swagger setup below is logged
        // only at info level, since that is an ordinary configuration.
        if (! isInWebMvc()) {
            log.warn("SwaggerDocV2EnhancedProcessor注册失败: {}", "必须在web容器内");
            return;
        }

        // All three class names must pass; if even one is absent, neither plugin is registered.
        if (! supportSwaggerV2()) {
            log.info("SwaggerDocV2 is not supported.");
            return;
        }

        log.info("SwaggerDocV2EnhancedProcessor registry started.");

        // swagger api ApiModel&Props映射为RequestApi
        BeanDefinition swaggerRequestPluginBean = new RootBeanDefinition(SwaggerApiMapModelRequestPlugin.class);
        // The bean name is the lowercased simple class name, for example
        // "swaggerapimapmodelrequestplugin". A definition already registered under that name is
        // subject to the registry's override policy.
        registry.registerBeanDefinition(
                SwaggerApiMapModelRequestPlugin.class.getSimpleName().toLowerCase(), swaggerRequestPluginBean);
        log.info("Swagger Plugin: SwaggerApiMapModelRequestPlugin registered.");

        // swagger api ApiModel&Props映射为ResponseApi
        BeanDefinition swaggerResponsePluginBean = new RootBeanDefinition(SwaggerApiMapModelResponsePlugin.class);
        // The response plugin is registered independently of the request plugin. If this call
        // throws, the request plugin stays registered.
        registry.registerBeanDefinition(
                SwaggerApiMapModelResponsePlugin.class.getSimpleName().toLowerCase(), swaggerResponsePluginBean);
        log.info("Swagger Plugin: SwaggerApiMapModelResponsePlugin registered.");

        log.info("SwaggerDocV2EnhancedProcessor registry successfully.");
    }

    /**
     * Probes by loading the Spring MVC handler-mapping class. Any Throwable, including a linkage
     * error raised while resolving the class literal itself, yields false instead of failing
     * startup.
     */
    boolean isInWebMvc() {
        try {
            Class.forName(RequestMappingHandlerMapping.class.getName());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * This method is public and static, so it can be called without an instance. Each name is
     * checked through ToolBox.Environments.support, and evaluation stops at the first failure.
     */
    public static boolean supportSwaggerV2() {
        return ToolBox.Environments.support("io.swagger.annotations.ApiModel") &&
                ToolBox.Environments.support("io.swagger.annotations.ApiModelProperty") &&
                ToolBox.Environments.support("springfox.documentation.swagger2.mappers.ServiceModelToSwagger2MapperImpl");
    }
}
