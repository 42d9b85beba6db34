package springboot.sword.config;

import com.github.welrarex.sword.web.interceptor.BasicAuthInterceptor;
import com.github.welrarex.sword.web.interceptor.MonitorHandlerInterceptor;
import com.github.welrarex.sword.web.interceptor.SystemDefaultInterceptor;
import com.github.welrarex.sword.web.interceptor.WebMdcHandlerInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * SpringBoot WEB层应用相关配置
 */
@Configuration
public class SpringWebConfig implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(SpringWebConfig.class);

    /**
     * The order of these four calls is the interceptor order. The system-default and MDC
     * interceptors run before monitoring and auth, so they are in place for the later ones.
     * Reordering these lines changes what each later interceptor sees.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // sword系统默认增强拦截器
        registry.addInterceptor(new SystemDefaultInterceptor())
                .addPathPatterns("/**");

        // 构建完整调用链路(MDC)
        registry.addInterceptor(new WebMdcHandlerInterceptor())
                .addPathPatterns("/**");

        // sword入口流量监控
        registry.addInterceptor(new MonitorHandlerInterceptor())
                .addPathPatterns("/**");

        // 基础接口访问安全控制
        registry.addInterceptor(new BasicAuthInterceptor())
                .addPathPatterns("/**");
    }
}
