/*
 * Spring Boot tests of RedisAbility over three backends: the public Redis store, a
 * StringRedisTemplate and a SpringDataRedisCache. Each backend runs the same exercise of set, get,
 * expire, setNX, scan, delete and publish. Published messages reach the test through the Handler
 * bean, which the context registers as a message handler for the configured topic. The RedisTest
 * annotation holds the shared context settings, and CacheChangedMessageTest uses it as well. Keys
 * under the ability prefix are removed after each test.
 */
package com.github.welrarex.sword.redis;

import static org.junit.jupiter.api.Assertions.*;

import com.github.welrarex.sword.cache.redis.RedisAbility;
import com.github.welrarex.sword.cache.redis.RedisAwarer;
import com.github.welrarex.sword.component.RedisMessageReceivedListener;
import com.github.welrarex.sword.component.SpringDataRedisCache;
import com.github.welrarex.toolbox.cache.redis.RedisMessageHandler;
import com.github.welrarex.toolbox.cache.redis.RedisStore;

import java.lang.annotation.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.*;
import org.springframework.data.redis.serializer.RedisSerializer;

@RedisAbilityTest.RedisTest
class RedisAbilityTest {

    /**
     * Listed in cache.redis.message.topics, so messages on it are expected to reach the Handler
     * bean.
     */
    static final String TOPIC = "swtest:redis:topic";

    /** One context for all redis tests: auto-configuration, the public store, and a topic of our own. */
    @Retention(RetentionPolicy.RUNTIME)
    @SpringBootTest(classes = App.class, properties = {"spring.redis.host=127.0.0.1", "spring.redis.port=6379",
            "redis.store.public.host=127.0.0.1", "cache.redis.message.topics=" + TOPIC})
    @interface RedisTest {
    }

    /**
     * The RedisTemplate bean stores keys as plain strings and values as JSON.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
    static class App {
        @Bean
        RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory factory) {
            RedisTemplate<String, Object> t = new RedisTemplate<>();
            t.setConnectionFactory(factory);
            t.setKeySerializer(RedisSerializer.string());
            t.setHashKeySerializer(RedisSerializer.string());
            t.setValueSerializer(RedisSerializer.json());
            t.setHashValueSerializer(RedisSerializer.json());
            return t;
        }

        @Bean
        SpringDataRedisCache springDataRedisCache() {
            return new SpringDataRedisCache();
        }

        @Bean
        Handler testRedisMessageHandler() {
            return new Handler();
        }
    }

    /**
     * Records every message as channel=body in a thread-safe queue, because delivery happens on
     * another thread.
     */
    static class Handler implements RedisMessageHandler {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();

        public void processMessage(String channel, String messageBody) {
            got.add(channel + "=" + messageBody);
        }

        /**
         * Skips messages that do not match and waits up to 5 s for each next one; it returns false
         * once 5 s pass with nothing new.
         */
        boolean await(String expected) throws InterruptedException {
            for (String m; null != (m = got.poll(5, TimeUnit.SECONDS)); ) if (m.equals(expected)) return true;
            return false;
        }
    }

    /**
     * Looks up keys by prefix pattern and deletes them all.
     */
    static void clean(StringRedisTemplate template, String prefix) {
        template.delete(template.keys(prefix + "*"));
    }

    @Autowired StringRedisTemplate template;
    @Autowired SpringDataRedisCache cache;
    @Autowired Handler handler;
    @Autowired RedisMessageReceivedListener listener;

    @AfterEach
    void cleanUp() {
        clean(template, "swtest:redis:ability:");
    }

    @Test
    void awarerPresentsRedisStore() throws Throwable {
        // With Redis reachable, the awarer is expected to choose the Redis store on database 0.
        RedisAbility ability = RedisAwarer.getInstance().presentRedisAbility();
        assertEquals(RedisAbility.REDIS_STORE, ability.getComponentKey());
        assertEquals(0, ability.getUseDB());
        exercise(ability);
    }

    @Test
    void stringRedisTemplateAndSpringDataRedisCache() throws Throwable {
        for (RedisAbility ability : new RedisAbility[] {new RedisAbility(RedisAbility.STRING_REDIS_TEMPLATE, template),
                new RedisAbility(RedisAbility.SPRING_DATA_REDIS_CACHE, cache)}) {
            // Subscribes before exercise publishes, so the final message has a listener.
            ability.subscribeMessage(TOPIC);
            assertEquals(0, ability.getUseDB());
            exercise(ability);
        }
    }

    @Test
    void redisStoreSubscriptionOfItsOwnDeliversToHandlers() throws Throwable {
        if (null == listener.getRedisTemplate()) listener.setRedisTemplate(template);
        RedisAbility ability = new RedisAbility(RedisAbility.REDIS_STORE, RedisStore.defaultPublic());
        ability.subscribeMessage("swtest:redis:direct");
        long deadline = System.currentTimeMillis() + 5000;
        boolean got = false;
        // Subscription may take effect after this call returns, so publishing is repeated every
        // 100 ms for up to 5 s until the handler sees the map encoded as {"a":1}.
        while (!got && System.currentTimeMillis() < deadline) {
            assertTrue(ability.publishMessage("swtest:redis:direct", Collections.singletonMap("a", 1)));
            got = "swtest:redis:direct={\"a\":1}".equals(handler.got.poll(100, TimeUnit.MILLISECONDS));
        }
        assertTrue(got);
    }

    void exercise(RedisAbility a) throws Throwable {
        String k = "swtest:redis:ability:" + a.getComponentKey() + ":";
        a.set(k + "a", "1", 0);
        a.set(k + "b", "2", 60000);
        assertEquals("1", a.get(k + "a"));
        assertEquals("2", a.get(k + "b"));
        // b is expired here but not checked by scan, since it may already be gone.
        a.expire(k + "b", 1);
        assertTrue(a.setNX(k + "c", "x", 60000));
        assertFalse(a.setNX(k + "c", "y", 60000));
        Set<String> found = new HashSet<>();
        // Scan hands keys over in batches of about 100; only a and c are required to be found.
        assertTrue(a.scan(k + "*", 100, found::addAll));
        assertTrue(found.containsAll(Arrays.asList(k + "a", k + "c")), found.toString());
        a.delete(k + "a");
        a.delete(new String[] {k + "c"});
        // A short pause, then the keys are read through the template: a and c were deleted and b
        // expired, so none may remain.
        Thread.sleep(20);
        assertEquals(Collections.emptySet(), template.keys(k + "*"));
        assertTrue(a.publishMessage(TOPIC, "m-" + k));
        // Delivery goes through the topic configuration to Handler, checked with its 5 s wait.
        assertTrue(handler.await(TOPIC + "=m-" + k));
    }
}
