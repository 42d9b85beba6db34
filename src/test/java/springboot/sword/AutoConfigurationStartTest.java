/*
 * Boots a bare host application twice, with and without Redis host properties, and checks the
 * beans the library's auto-configuration registers. Each context is closed by try-with-resources
 * before the next starts.
 */
package springboot.sword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.AsyncEventBus;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.web.client.RestTemplate;

import springboot.sword.config.SpringWebConfig;

/**
 * A Spring Boot application that only depends on the library starts with its auto-configuration, with and
 * without Redis configured.
 */
class AutoConfigurationStartTest {

    /**
     * Declares no beans of its own, so every bean checked comes from auto-configuration.
     */
    @Configuration
    @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
    static class HostApp {
    }

    private ConfigurableApplicationContext start(String... properties) {
        // Port 0 lets the embedded server take any free port. The test's own properties are added
        // after it.
        return new SpringApplicationBuilder(HostApp.class).properties("server.port=0").properties(properties).run();
    }

    @Test
    void startsWithTheLibraryBeans() {
        // With the Redis host and port set, exactly one listener container is expected, besides
        // the listed advisors, caches, tasks and event bus.
        try (ConfigurableApplicationContext ctx = start("spring.redis.host=127.0.0.1", "spring.redis.port=6379")) {
            assertTrue(ctx.getBean("springwebconfig") instanceof SpringWebConfig);
            for (String name : new String[]{"monitorMethodPointcutAdvisor", "generalCachePointcutAdvisor",
                    "requestPointcutAdvisor", "mockMethodPointcutAdvisor", "internalRedisAwaredCacheManager",
                    "internalRedisGeneralCacheChangedHandler", "internalGeneralScheduledTask",
                    "internalAlarmMonitor", "internalAsyncEventBus", "internalRedisMessageReceivedListener"}) {
                assertTrue(ctx.containsBean(name), name);
            }
            assertTrue(ctx.getBean("internalRestTemplate") instanceof RestTemplate);
            assertTrue(ctx.getBean("internalAsyncEventBus") instanceof AsyncEventBus);
            assertEquals(1, ctx.getBeansOfType(RedisMessageListenerContainer.class).size());
        }
    }

    @Test
    void startsWithoutRedisHost() {
        // With no Redis properties no listener container is created, yet the cache manager and
        // alarm monitor still exist.
        try (ConfigurableApplicationContext ctx = start()) {
            assertEquals(0, ctx.getBeansOfType(RedisMessageListenerContainer.class).size());
            assertTrue(ctx.containsBean("internalRedisAwaredCacheManager"));
            assertTrue(ctx.containsBean("internalAlarmMonitor"));
        }
    }
}
