/*
 * Registers the beans that wire cross-cutting behaviour into the host application. Most advisors
 * pair an AspectJ pointcut with an interceptor, so annotated methods, controller mappings and one
 * Swagger mapper method get wrapped. One cache manager bean, found by its qualifier name, is
 * shared by a Redis message handler and a scheduled task. A Guava async event bus receives a
 * startup event once the application is ready, and a Redis listener container subscribes one
 * listener to the internal and configured topics. A RestTemplate is also built with resolved
 * timeouts and trace-id and monitoring interceptors.
 */
package springboot.sword;

import com.github.welrarex.Constants;
import com.github.welrarex.monitor.component.alarm.AlarmMonitor;
import com.github.welrarex.sword.cache.CacheManager;
import com.github.welrarex.sword.component.GeneralCacheChangedHandler;
import com.github.welrarex.sword.component.GeneralScheduledTask;
import com.github.welrarex.sword.component.RedisAwaredCacheManager;
import com.github.welrarex.sword.component.RedisMessageReceivedListener;
import com.github.welrarex.sword.component.swagger.SwaggerApiMapRequestBeanPostProcessor;
import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.spring.ControllerMethodInterceptor;
import com.github.welrarex.sword.spring.GeneralCacheInterceptor;
import com.github.welrarex.sword.spring.MockMethodInterceptor;
import com.github.welrarex.sword.spring.MonitoredMethodInterceptor;
import com.github.welrarex.sword.spring.SwaggerMapModelEnhancedInterceptor;
import com.github.welrarex.sword.spring.http.SpringRestTemplateMonitorInterceptor;
import com.github.welrarex.sword.spring.http.SpringRestTemplateTraceIdInterceptor;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.cache.redis.RedisMessageHandler;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.model.ApplicationStartupEvent;
import com.github.welrarex.toolbox.thread.ExecutorServiceInstance;
import com.google.common.collect.Sets;
import com.google.common.eventbus.AsyncEventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.Topic;
import org.springframework.data.redis.listener.adapter.MessageListenerAdapter;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.lang.Nullable;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextListener;

import springboot.sword.processor.SqlSessionFactoryBeanPostProcessor;
import springboot.sword.processor.SwaggerDocV2EnhancedProcessor;
import springboot.sword.processor.SwordComponentsProcessor;

/**
 * @Description sword配置类
 */
@Configuration
@ComponentScan(basePackages = {"com.github.welrarex.sword.component"})
@EnableScheduling
public class SpringBootAutoConfiguration {

    // Used only by the Redis listener container factory method to log its startup and the
    // subscribed topics.
    private static final Logger log = LoggerFactory.getLogger(SpringBootAutoConfiguration.class);

    // The application can replace this processor by defining its own bean of the same type, which
    // makes this method skip.
    @Bean
    @ConditionalOnMissingBean(SwordComponentsProcessor.class)
    public SwordComponentsProcessor swordComponentsConfig() {
        return new SwordComponentsProcessor();
    }

    // Only registered when the MyBatis SqlSessionFactory class is on the classpath, so
    // applications without MyBatis start without it.
    @Bean
    @ConditionalOnClass(SqlSessionFactory.class)
    public SqlSessionFactoryBeanPostProcessor sqlSessionFactoryBeanPostProcessor() {
        return new SqlSessionFactoryBeanPostProcessor();
    }

    // Wraps any method carrying the Monitor annotation; the interceptor is created here rather
    // than injected, so it cannot be swapped by defining a bean.
    @Bean("monitorMethodPointcutAdvisor")
    public DefaultPointcutAdvisor monitorMethodPointcutAdvisor() {
        MonitoredMethodInterceptor methodInterceptor = new MonitoredMethodInterceptor();
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // AspectJ @annotation matches the annotation on the method itself; putting it only on the
        // class does not select the method.
        pointcut.setExpression("@annotation(com.github.welrarex.sword.annotation.Monitor)");
        advisor.setPointcut(pointcut);
        advisor.setAdvice(methodInterceptor);
        return advisor;
    }

    // Same pattern as the monitor advisor, here for methods carrying the Cache annotation, with a
    // new GeneralCacheInterceptor instance per advisor.
    @Bean("generalCachePointcutAdvisor")
    public DefaultPointcutAdvisor cachePointcutAdvisor() {
        GeneralCacheInterceptor methodInterceptor = new GeneralCacheInterceptor();
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression("@annotation(com.github.welrarex.sword.cache.Cache)");
        advisor.setPointcut(pointcut);
        advisor.setAdvice(methodInterceptor);
        return advisor;
    }

    // The fixed name matters: the handler and scheduled task below inject this bean through
    // @Qualifier with this exact name, so renaming it breaks both injections.
    @Bean({"internalRedisAwaredCacheManager"})
    public CacheManager<String, Object> redisAwaredCacheManager() {
        return new RedisAwaredCacheManager();
    }

    // Receives the same singleton cache manager as the scheduled task, so both act on one cache
    // instance.
    @Bean({"internalRedisGeneralCacheChangedHandler"})
    public RedisMessageHandler redisMessageHandler(@Qualifier("internalRedisAwaredCacheManager") CacheManager<String, Object> redisAwaredCacheManager) {
        return new GeneralCacheChangedHandler(redisAwaredCacheManager);
    }

    /**
     * 启动定时任务，全局定时器
     */
    @Bean({"internalGeneralScheduledTask"})
    public GeneralScheduledTask generalScheduledTask(@Qualifier("internalRedisAwaredCacheManager") CacheManager<String, Object> redisAwaredCacheManager) {
        // Shares the qualified cache manager with the Redis message handler; @EnableScheduling on
        // this class is what lets scheduled methods on beans run.
        return new GeneralScheduledTask(redisAwaredCacheManager);
    }

    // AsyncEventBus hands each posted event to subscribers on the executor from
    // ExecutorServiceInstance, so posting returns without waiting for subscriber work.
    @Bean({"internalAsyncEventBus"})
    public AsyncEventBus internalAsyncEventBus() {
        return new AsyncEventBus("internalAsyncEventBus", ExecutorServiceInstance.get());
    }

    // 应用启动完成后发布一次ApplicationStartupEvent，LoadingCacheBuider据此开始加载缓存
    @org.springframework.context.event.EventListener(ApplicationReadyEvent.class)
    public void postApplicationStartupEvent(ApplicationReadyEvent event) {
        // ApplicationReadyEvent fires after the context is refreshed, so the bus bean and its
        // subscribers exist by the time this lookup by name runs; the event is posted once per
        // ready event.
        event.getApplicationContext().getBean("internalAsyncEventBus", AsyncEventBus.class).post(new ApplicationStartupEvent());
    }

    // Exposes an AlarmMonitor under a fixed name so other components can look it up by that name.
    @Bean({"internalAlarmMonitor"})
    public AlarmMonitor internalAlarmMonitor() {
        return new AlarmMonitor();
    }

    //////////////////////////////////////////  Start Redis Message Listener Manually  ////////////////////////////////////////////////
    @Bean({"internalRedisMessageReceivedListener"})
    public MessageListener internalRedisMessageReceivedListener() {
        // This listener is the single receiver for every subscribed Redis channel, reached through
        // the adapter and container below.
        return new RedisMessageReceivedListener();
    }

    @Bean
    public MessageListenerAdapter messageListenerAdapter(@Qualifier("internalRedisMessageReceivedListener") MessageListener messageListener) {
        // Given a delegate that itself implements MessageListener, the Spring adapter forwards
        // each message straight to its onMessage instead of reflecting on a handler method.
        return new MessageListenerAdapter(messageListener);
    }

    // The template parameter is @Nullable so the container can still be resolved when no
    // StringRedisTemplate bean exists; in that case this method produces no container.
    @Bean
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory redisConnectionFactory,
                                                                       MessageListenerAdapter messageListenerAdapter,
                                                                       @Nullable StringRedisTemplate stringRedisTemplate) {
        String redisHost = CompositeAppConfigProperties.getInstance().getValue("spring.redis.host");
        int redisPort = CompositeAppConfigProperties.getInstance().intValue("spring.redis.port");
        // Redis subscription is skipped when there is no template, the host is blank, or the port
        // is 0 or less; nothing then listens for cache change messages.
        if (null == stringRedisTemplate || Strings.isBlank(redisHost) || 0 >= redisPort) {
            return null;
        }
        if (log.isInfoEnabled()) {
            log.info("Start initialize Bean RedisMessageListenerContainer");
        }
        RedisMessageListenerContainer redisMessageListenerContainer;
        List<Topic> channelTopics = new ArrayList<>();
        // GENERAL_CACHE_CHANGED is subscribed even when no topics are configured.
        String[] internalTopics = new String[]{"GENERAL_CACHE_CHANGED"};
        String configKey = "cache.redis.message.topics";
        String[] configTopics = CompositeAppConfigProperties.getInstance().arrayValue(configKey);
        // A HashSet removes duplicates, so configuring ["orders", "GENERAL_CACHE_CHANGED"] yields
        // two channel topics, not three; iteration order, and thus the logged order, is not fixed.
        Set<String> subscribeTopics = Sets.newHashSet(internalTopics);
        // With no configured topics the set keeps only the internal topic.
        if (BizObjects.isNotEmpty(configTopics)) {
            subscribeTopics.addAll(Arrays.asList(configTopics));
        }
        for (String topic : subscribeTopics) {
            channelTopics.add(new ChannelTopic(topic));
        }
        if (log.isInfoEnabled()) {
            log.info("Listening redisMessage Topic: {}", channelTopics);
        }
        // All topics are registered against the one adapter, so the listener receives messages
        // from every channel and must tell them apart by channel.
        redisMessageListenerContainer = new RedisMessageListenerContainer();
        redisMessageListenerContainer.setConnectionFactory(redisConnectionFactory);
        redisMessageListenerContainer.addMessageListener(messageListenerAdapter, channelTopics);
        return redisMessageListenerContainer;
    }
    //////////////////////////////////////////  End Listener Manually ////////////////////////////////////////////////


    @Bean
    @ConditionalOnMissingBean
    public ServletListenerRegistrationBean<EventListener> requestContextListener() {
        // RequestContextListener binds each servlet request to the handling thread so
        // RequestContextHolder can reach it outside controllers; the bare
        // @ConditionalOnMissingBean skips this when any ServletListenerRegistrationBean already
        // exists.
        ServletListenerRegistrationBean<EventListener> listener = new ServletListenerRegistrationBean();
        listener.setListener(new RequestContextListener());
        return listener;
    }

    @Bean
    @ConditionalOnMissingBean
    public ControllerMethodInterceptor controllerMethodInterceptor() {
        // The six mapping advisors below take this interceptor by type, so an application-defined
        // ControllerMethodInterceptor replaces this one in all of them.
        return new ControllerMethodInterceptor();
    }

    @Bean
    @ConditionalOnMissingBean
    public MockMethodInterceptor mockMethodInterceptor() {
        // Injected into the TestMock advisor; an application bean of this type takes its place
        // there.
        return new MockMethodInterceptor();
    }

    @Bean
    public SwaggerDocV2EnhancedProcessor swaggerDocV2EnhancedConfig() {
        // Registered unconditionally, unlike the Swagger beans below, which need the Swagger and
        // springfox classes present.
        return new SwaggerDocV2EnhancedProcessor();
    }

    @Bean("swaggerMapModelEnhancedInterceptor")
    @ConditionalOnClass(name = {"io.swagger.annotations.ApiModel",
            "io.swagger.annotations.ApiModelProperty",
            "springfox.documentation.swagger2.mappers.ServiceModelToSwagger2MapperImpl"})
    public SwaggerMapModelEnhancedInterceptor swaggerMapModelEnhancedInterceptor() {
        // All three named classes must be on the classpath, or neither this interceptor nor the
        // advisor that depends on it is created.
        return new SwaggerMapModelEnhancedInterceptor();
    }

    @Bean
    @ConditionalOnClass(name = {"io.swagger.annotations.ApiModel",
            "io.swagger.annotations.ApiModelProperty",
            "springfox.documentation.swagger2.mappers.ServiceModelToSwagger2MapperImpl"})
    public SwaggerApiMapRequestBeanPostProcessor swaggerApiMapRequestBeanPostProcessor() {
        // Same classpath condition as the interceptor above, so the Swagger beans appear or vanish
        // together.
        return new SwaggerApiMapRequestBeanPostProcessor();
    }

    @Bean("swaggerPointcutAdvisor")
    @ConditionalOnBean(name = "swaggerMapModelEnhancedInterceptor")
    @ConditionalOnClass(name = {"io.swagger.annotations.ApiModel",
            "io.swagger.annotations.ApiModelProperty",
            "springfox.documentation.swagger2.mappers.ServiceModelToSwagger2MapperImpl"})
    public DefaultPointcutAdvisor swaggerPointcutAdvisor(SwaggerMapModelEnhancedInterceptor interceptor) {
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Intercepts only public mapDocumentation calls on the springfox mapper, with any
        // arguments, letting the interceptor alter the produced Swagger document.
        pointcut.setExpression("execution(public * springfox.documentation.swagger2.mappers.ServiceModelToSwagger2MapperImpl.mapDocumentation(..))");
        advisor.setPointcut(pointcut);
        advisor.setAdvice(interceptor);
        return advisor;
    }

    /**
     * 匹配@RequestMapping标注的Controller方法
     */
    @Bean("requestPointcutAdvisor")
    public DefaultPointcutAdvisor requestPointcutAdvisor(ControllerMethodInterceptor interceptor) {
        // AspectJ @annotation does not follow meta-annotations, so GetMapping, PostMapping and the
        // rest are not caught by this RequestMapping pointcut; that is why each has its own
        // advisor below.
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression("@annotation(org.springframework.web.bind.annotation.RequestMapping)");
        advisor.setPointcut(pointcut);
        advisor.setAdvice(interceptor);
        return advisor;
    }

    @Bean("getPointcutAdvisor")
    public DefaultPointcutAdvisor getPointcutAdvisor(ControllerMethodInterceptor interceptor) {
        // Same interceptor instance as the RequestMapping advisor; only methods annotated directly
        // with GetMapping match.
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression("@annotation(org.springframework.web.bind.annotation.GetMapping)");
        advisor.setPointcut(pointcut);
        advisor.setAdvice(interceptor);
        return advisor;
    }

    @Bean("postPointcutAdvisor")
    public DefaultPointcutAdvisor postPointcutAdvisor(ControllerMethodInterceptor interceptor) {
        // Matches methods annotated directly with PostMapping, sending them to the shared
        // controller interceptor.
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression("@annotation(org.springframework.web.bind.annotation.PostMapping)");
        advisor.setPointcut(pointcut);
        advisor.setAdvice(interceptor);
        return advisor;
    }

    @Bean("putPointcutAdvisor")
    public DefaultPointcutAdvisor putPointcutAdvisor(ControllerMethodInterceptor interceptor) {
        // Matches methods annotated directly with PutMapping.
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression("@annotation(org.springframework.web.bind.annotation.PutMapping)");
        advisor.setPointcut(pointcut);
        advisor.setAdvice(interceptor);
        return advisor;
    }

    @Bean("patchPointcutAdvisor")
    public DefaultPointcutAdvisor patchPointcutAdvisor(ControllerMethodInterceptor interceptor) {
        // Matches methods annotated directly with PatchMapping.
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression("@annotation(org.springframework.web.bind.annotation.PatchMapping)");
        advisor.setPointcut(pointcut);
        advisor.setAdvice(interceptor);
        return advisor;
    }

    @Bean("deletePointcutAdvisor")
    public DefaultPointcutAdvisor deletePointcutAdvisor(ControllerMethodInterceptor interceptor) {
        // Matches methods annotated directly with DeleteMapping, the last of the six controller
        // advisors sharing one interceptor.
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression("@annotation(org.springframework.web.bind.annotation.DeleteMapping)");
        advisor.setPointcut(pointcut);
        advisor.setAdvice(interceptor);
        return advisor;
    }

    @Bean("mockMethodPointcutAdvisor")
    public DefaultPointcutAdvisor mockMethodPointcutAdvisor(MockMethodInterceptor interceptor) {
        // Methods carrying TestMock are routed to the injected MockMethodInterceptor, which may be
        // an application-supplied bean.
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression("@annotation(com.github.welrarex.sword.annotation.TestMock)");
        advisor.setPointcut(pointcut);
        advisor.setAdvice(interceptor);
        return advisor;
    }

    @Bean
    public RestTemplate internalRestTemplate() {
        // Each timeout is resolved in order: JVM system property, then the config keys in the
        // listed order, then the constant default; with no system property and
        // network.connection.timeout=3000, the connect timeout becomes 3000 ms.
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        String connTimeout = ToolBox.Systems.getSystemProperty("sun.net.client.defaultConnectTimeout");
        String readTimeout = ToolBox.Systems.getSystemProperty("sun.net.client.defaultReadTimeout");
        if (Strings.isBlank(connTimeout)) {
            connTimeout = CompositeAppConfigProperties.getInstance().getValueOrDefault(
                    new String[]{"sun.net.client.defaultConnectTimeout", "network.connection.timeout"},
                    Constants.NetworkConfig.NETWORK_DEFAULT_CONNECTION_TIMEOUT.toString());
        }
        if (Strings.isBlank(readTimeout)) {
            readTimeout = CompositeAppConfigProperties.getInstance().getValueOrDefault(
                    new String[]{"sun.net.client.defaultReadTimeout", "network.read.timeout"},
                    Constants.NetworkConfig.NETWORK_DEFAULT_READ_TIMEOUT.toString());
        }
        // SimpleClientHttpRequestFactory takes both timeouts in milliseconds.
        factory.setConnectTimeout(ToolBox.Numbers.parseInt(connTimeout)); //连接超时时间
        factory.setReadTimeout(ToolBox.Numbers.parseInt(readTimeout));//读取数据超时时间
        // Buffering keeps each response body in memory so it can be read more than once, by an
        // interceptor and then by the caller, at the cost of holding whole bodies in memory.
        BufferingClientHttpRequestFactory bufferingClientHttpRequestFactory = new BufferingClientHttpRequestFactory(factory);
        RestTemplate restTemplate = new RestTemplate(bufferingClientHttpRequestFactory);
        // Interceptors run in list order, so the trace-id interceptor runs before the monitor
        // interceptor on every request.
        restTemplate.getInterceptors().add(new SpringRestTemplateTraceIdInterceptor());
        restTemplate.getInterceptors().add(new SpringRestTemplateMonitorInterceptor());
        return restTemplate;
    }

}
