/*
 * Boots a Spring app under the advicetest profile and checks three method advices on the Svc bean.
 * @Cache stores results in Redis, registers refresh keys and broadcasts changes over pub/sub.
 * @Monitor posts alarms to a local HTTP webhook. @TestMock answers only when its env matches the
 * profile. The webhook receiver starts in the DynamicPropertySource callback, before the context,
 * so its port can go into the alarm webhook property. Svc.calls counts real method runs, which
 * lets the tests tell cache hits from misses.
 */
package com.github.welrarex.sword.spring;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.welrarex.monitor.Monitors;
import com.github.welrarex.sword.annotation.Monitor;
import com.github.welrarex.sword.annotation.TestMock;
import com.github.welrarex.sword.cache.Cache;
import com.github.welrarex.sword.cache.CacheRefreshKeys;
import com.github.welrarex.sword.cache.redis.RedisAwarer;
import com.github.welrarex.sword.core.mock.MockMethodHolder;
import com.github.welrarex.sword.core.mock.MockMethodInvocation;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.StreamUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

import static java.util.concurrent.TimeUnit.SECONDS;

@SpringBootTest(classes = MethodAdviceTest.App.class,
        properties = {"spring.profiles.active=advicetest", "redis.store.public.host=127.0.0.1"})
class MethodAdviceTest {

    // Filled by the receiver's handler thread and drained by the monitor test; bodies queue in
    // arrival order.
    static final BlockingQueue<String> alarms = new LinkedBlockingQueue<>();
    static HttpServer receiver;

    @DynamicPropertySource
    static void webhook(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read back when the webhook
        // property is built.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", ex -> {
            alarms.add(StreamUtils.copyToString(ex.getRequestBody(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        receiver.start();
        registry.add("monitor.alarm.dingtalk.webhook", () -> "http://127.0.0.1:" + receiver.getAddress().getPort() + "/send");
    }

    @AfterAll
    static void stop() {
        receiver.stop(0);
    }

    static class Svc {
        /**
         * Shared by user and fresh, so the exact counts asserted in the cache test include both
         * methods' runs.
         */
        static final AtomicInteger calls = new AtomicInteger();

        /**
         * The test sleeps 2000 after the first hits and then expects a miss, which outlasts this
         * expireAfterWrite of 1500.
         */
        @Cache(namespace = "advice", keyPattern = "user_#id", expireAfterWrite = 1500, refreshEveryday = true)
        public String user(long id) { return "u" + id + "-" + calls.incrementAndGet(); }

        /**
         * Same namespace and keyPattern as user, so this writes the entry that user(id) reads. The
         * test shows it runs the method even when an entry exists.
         */
        @Cache(namespace = "advice", keyPattern = "user_#id", forceNew = true, broadcast = false)
        public String fresh(long id) { return "f" + id + "-" + calls.incrementAndGet(); }

        /**
         * IllegalStateException is ignored: the test expects two calls, one failure and an alarm
         * for only the IllegalArgumentException.
         */
        @Monitor(ignoreThrowableClass = IllegalStateException.class)
        public void fail(boolean ignored) { throw ignored ? new IllegalStateException("skip") : new IllegalArgumentException("boom"); }

        /**
         * The 120 ms sleep exceeds the 50 ms threshold, which yields the second expected alarm.
         */
        @Monitor(ignoreThrowableClass = {}, alarmElapsedMillis = 50)
        public void slow() throws InterruptedException { Thread.sleep(120); }

        @TestMock(uniqKey = "advice.mock", env = "advicetest")
        public String mocked() { return "real"; }

        /**
         * Same uniqKey as mocked but a different env; with the active profile advicetest, only
         * mocked is answered by the mock.
         */
        @TestMock(uniqKey = "advice.mock", env = "prod")
        public String otherEnv() { return "real"; }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
    static class App {
        @Bean
        Svc adviceSvc() { return new Svc(); }
    }

    @Autowired
    Svc svc;

    @Test
    void cacheHitsMissesExpiresRegistersAndBroadcasts() throws Exception {
        // Waits up to 50 × 100 ms = 5 s for the Redis ability to be detected before failing.
        for (int i = 0; i < 50 && !RedisAwarer.getInstance().hasRedisAbility(); i++) {
            Thread.sleep(100);
        }
        assertTrue(RedisAwarer.getInstance().hasRedisAbility(), "Redis at 127.0.0.1:6379 is needed");
        CompletableFuture<String> broadcast = new CompletableFuture<>();
        CountDownLatch subscribed = new CountDownLatch(1);
        JedisPubSub sub = new JedisPubSub() {
            public void onSubscribe(String channel, int count) { subscribed.countDown(); }
            public void onMessage(String channel, String message) {
                // Completes only on a message naming key advice:user_1, so the user(2) broadcast
                // is ignored.
                if (message.contains("\"advice:user_1\"")) broadcast.complete(message);
            }
        };
        // subscribe blocks until unsubscribed, so it runs on its own thread.
        new Thread(() -> {
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.subscribe(sub, "GENERAL_CACHE_CHANGED");
            }
        }).start();
        // Waiting for the subscription confirmation before the first call keeps the broadcast from
        // being published before anyone listens.
        assertTrue(subscribed.await(5, SECONDS));
        // Miss: the method runs, giving "u1-1" with calls at 1.
        String first = svc.user(1);
        try {
            assertEquals(first, svc.user(1));
            assertEquals(1, Svc.calls.get());
            // A different id means a different key, so it misses and calls becomes 2.
            assertNotEquals(first, svc.user(2));
            assertEquals(2, Svc.calls.get());
            assertTrue(CacheRefreshKeys.getInstance().keys().contains("advice:user_1"));
            JSONObject msg = JSON.parseObject(broadcast.get(5, SECONDS));
            assertEquals(1, msg.getIntValue("changeType"));
            assertEquals(first, JSON.parse(msg.getString("objectJson")));
            assertEquals(Arrays.asList("java.lang.String"), msg.getJSONArray("objectReturnTypes"));
        } finally {
            // Ends the blocking subscribe so its thread can exit; in finally so this happens even
            // when an assertion fails.
            sub.unsubscribe();
        }
        Thread.sleep(2000);
        assertNotEquals(first, svc.user(1));
        assertEquals(3, Svc.calls.get());
        // fresh runs (calls 4), and its "f1-4" is then returned by user(1) from the shared key
        // without another run.
        String fresh = svc.fresh(1);
        assertEquals(fresh, svc.user(1));
        assertEquals(4, Svc.calls.get());
    }

    @Test
    void monitorAlarmsOnUnignoredFailureAndSlowCall() throws Exception {
        assertEquals("boom", assertThrows(IllegalArgumentException.class, () -> svc.fail(false)).getMessage());
        assertThrows(IllegalStateException.class, () -> svc.fail(true));
        svc.slow();
        // Exactly two alarms are expected in either order, and a third poll must time out after 1
        // s.
        List<String> got = Arrays.asList(alarms.poll(5, SECONDS), alarms.poll(5, SECONDS));
        assertNull(alarms.poll(1, SECONDS));
        assertTrue(got.stream().anyMatch(s -> null != s && s.contains("IllegalArgumentException")), got.toString());
        assertTrue(got.stream().anyMatch(s -> null != s && s.contains("Svc#slow")), got.toString());
        // Both fail calls are counted, but the ignored IllegalStateException is not a failure;
        // none remain in flight.
        Monitors.Counter counter = Monitors.get("method=>Svc#fail");
        assertEquals(2, counter.getCalls());
        assertEquals(1, counter.getFailures());
        assertEquals(0, counter.getInFlight());
    }

    @Test
    void testMockAnswersOnlyInMatchingEnv() {
        // Registered under the same uniqKey that both annotated methods name.
        MockMethodHolder.register("advice.mock", new MockMethodInvocation() {
            public String getUniqKey() { return "advice.mock"; }
            public Object invoke() { return "mocked"; }
        });
        assertEquals("mocked", svc.mocked());
        assertEquals("real", svc.otherEnv());
    }
}
