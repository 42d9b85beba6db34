/*
 * Tests the public RedisStore directly, with no Spring context. It covers basic commands, batched
 * scanning, a sorted set that feeds slow SQL details, publish and subscribe, and recovery after a
 * subscriber throws. The host property is set before the store is first obtained. Every key uses
 * one prefix, and the keys are removed after all tests.
 */
package com.github.welrarex.sword.redis;

import static org.junit.jupiter.api.Assertions.*;

import com.github.welrarex.sword.util.SqlUtils;
import com.github.welrarex.toolbox.cache.redis.RedisKeys;
import com.github.welrarex.toolbox.cache.redis.RedisStore;

import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;

import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Tuple;

class RedisStoreTest {

    static final String P = "swtest:redis:store:";
    static RedisStore store;

    @BeforeAll
    static void init() {
        // Must be set before defaultPublic so the store connects to the local host; the assertion
        // stops the suite at once if Redis is not there.
        System.setProperty("redis.store.public.host", "127.0.0.1");
        store = RedisStore.defaultPublic();
        assertTrue(store.isReady(), "Redis at 127.0.0.1:6379 is required");
    }

    @AfterAll
    static void clean() {
        // Deletes matching keys one scan batch at a time.
        store.scan(P + "*", 100, keys -> store.delMultiKeys(keys.toArray(new String[0])));
        System.clearProperty("redis.store.public.host");
    }

    @Test
    void setGetExpireSetNxDel() throws Exception {
        store.set(P + "a", "1");
        // b gets an expiry of 1 and c's expiry is set one second in the past, in epoch seconds;
        // after the 1.1 s sleep all three keys must read null, a because it was deleted.
        store.set(P + "b", "2", 1);
        assertEquals("1", store.get(P + "a"));
        assertEquals("2", store.get(P + "b"));
        assertTrue(store.setNX(P + "c", "x"));
        assertFalse(store.setNX(P + "c", "y"));
        assertEquals("x", store.get(P + "c"));
        store.expireAt(P + "c", System.currentTimeMillis() / 1000 - 1);
        // del returns the number of keys removed, here 1.
        assertEquals(1L, store.del(P + "a"));
        Thread.sleep(1100);
        assertNull(store.get(P + "a"));
        assertNull(store.get(P + "b"));
        assertNull(store.get(P + "c"));
    }

    @Test
    void scanVisitsEveryMatchingKeyInBatches() {
        // Thirty keys with a batch hint of 5 should take more than one batch; batch sizes are not
        // asserted, because the hint is not exact.
        for (int i = 0; i < 30; i++) store.set(P + "scan:" + i, "v");
        Set<String> seen = new HashSet<>();
        List<Integer> batches = new ArrayList<>();
        assertTrue(store.scan(P + "scan:*", 5, keys -> { seen.addAll(keys); batches.add(keys.size()); }));
        assertEquals(30, seen.size());
        assertTrue(batches.size() > 1);
    }

    @Test
    void zsetAndSlowSqlDetails() {
        System.setProperty("spring.application.name", "swtest-redis-app");
        try {
            // The key starts with spring.application.name, as the next assertion shows.
            String key = RedisKeys.custom("monitor").end("slow_sql").build();
            assertEquals("swtest-redis-app:monitor:slow_sql", key);
            long now = System.currentTimeMillis();
            store.zadd(key, now - 5000, "{\"SQL_ID\":\"old\"}");
            store.zadd(key, now, "{\"SQL_ID\":\"new\"}");
            store.zadd(key, now, "not json");
            // The window now ± 1000 leaves out the entry at now − 5000, so only the two distinct
            // members scored at now remain.
            Set<Tuple> range = store.zrangeByScoreWithScores(key, now - 1000, now + 1000);
            assertEquals(2, range.size());
            // The test expects two details, oldest first, with the non-JSON member left out.
            List<Map<String, Object>> list = SqlUtils.listAppSlowSqlDetails();
            assertEquals(2, list.size());
            assertEquals("old", list.get(0).get("SQL_ID"));
            // %tF gives the yyyy-MM-dd date, so the trigger time must start with today's date for
            // now.
            assertTrue(((String) list.get(1).get("触发时间")).startsWith(String.format("%tF", new Date(now))));
            store.del(key);
        } finally {
            System.clearProperty("spring.application.name");
        }
    }

    @Test
    void publishAndSubscribe() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        JedisPubSub sub = new JedisPubSub() {
            public void onMessage(String channel, String message) {
                got.add(channel + "=" + message);
            }
        };
        store.subscribeMessage(sub, P + "ch");
        long deadline = System.currentTimeMillis() + 5000;
        while (0 == store.publishMessage(P + "ch", "hi") && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals(P + "ch=hi", got.poll(5, TimeUnit.SECONDS));
        sub.unsubscribe();
    }

    @Test
    void failedSubscriptionLeavesPoolUsableAndResubscribes() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        JedisPubSub sub = new JedisPubSub() {
            public void onMessage(String channel, String message) {
                // A message starting with bad makes the listener throw.
                if (message.startsWith("bad")) throw new IllegalStateException(message);
                got.add(message);
            }
        };
        store.subscribeMessage(sub, P + "fail");
        long deadline = System.currentTimeMillis() + 5000;
        while (0 == store.publishMessage(P + "fail", "good-1") && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals("good-1", got.poll(5, TimeUnit.SECONDS));
        store.publishMessage(P + "fail", "bad-2");
        Thread.sleep(200);
        // Eight set and get round trips show that the pool still hands out working connections
        // after the failed subscription.
        for (int i = 0; i < 8; i++) {
            assertEquals("OK", store.set(P + "f" + i, "v" + i));
            assertEquals("v" + i, store.get(P + "f" + i));
        }
        deadline = System.currentTimeMillis() + 5000;
        while (0 == store.publishMessage(P + "fail", "good-3") && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertEquals("good-3", got.poll(5, TimeUnit.SECONDS));
        sub.unsubscribe();
    }
}
