/*
 * Exercises the Redis-backed cache component against a live Redis enabled by the RedisTest
 * annotation. It covers locks, counters found by key scanning, get-or-create with versioned keys
 * and paged reads, hashes and lists, and time-scored sorted sets. Every key starts with P, and
 * cleanUp removes keys under that prefix after each test, so no test sees another's counters or
 * lists.
 */
package com.github.welrarex.sword.redis;

import static org.junit.jupiter.api.Assertions.*;

import com.github.welrarex.sword.component.SpringDataRedisCache;
import com.github.welrarex.sword.domain.QueryResult;
import com.github.welrarex.sword.domain.SimplePageQuery;
import com.github.welrarex.sword.domain.dto.range.DateTimeRange;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

@RedisAbilityTest.RedisTest
class SpringDataRedisCacheTest {

    /**
     * Shared key prefix; cleanUp deletes only keys under it, so keys outside the prefix are never
     * touched.
     */
    static final String P = "swtest:redis:sdc:";

    @Autowired SpringDataRedisCache cache;
    @Autowired StringRedisTemplate template;

    @AfterEach
    void cleanUp() {
        // Without this step the counters would carry over: incrBy in a later run would start from
        // the old value instead of 0.
        RedisAbilityTest.clean(template, P);
    }

    @Test
    void locks() {
        assertTrue(cache.tryLock(P + "lock", "r1", 60000));
        // The lock is held by owner value "r1", so "r2" can neither take it nor release it; only
        // the holder's value unlocks.
        assertFalse(cache.tryLock(P + "lock", "r2", 60000));
        assertFalse(cache.unlock(P + "lock", "r2"));
        assertTrue(cache.unlock(P + "lock", "r1"));
        // weakLock succeeds once and then fails even with the same value, and the key keeps a
        // positive TTL.
        assertTrue(cache.weakLock(P + "weak", "1", 60));
        assertFalse(cache.weakLock(P + "weak", "1", 60));
        assertTrue(template.getExpire(P + "weak") > 0);
    }

    @Test
    void scanCountersAndDelete() {
        // incrBy returns the new value: 0 + 5 = 5, then 5 - 2 = 3.
        assertEquals(5, cache.incrBy(P + "n:1", 5));
        assertEquals(3, cache.incrBy(P + "n:1", -2));
        cache.incrBy(P + "n:2", 7);
        assertEquals(3L, cache.getIncrValue(P + "n:1"));
        // Results follow request order, and the never-set key n:0 gives null in its slot.
        assertEquals(Arrays.asList(3L, null, 7L), cache.mgetIncrValue(Arrays.asList(P + "n:1", P + "n:0", P + "n:2")));
        // A scan count of 1 still finds both keys.
        assertEquals(new HashSet<>(Arrays.asList(P + "n:1", P + "n:2")), cache.matchKeysWithScan(P + "n:*", 1));
        assertEquals(2, cache.matchKeysAndDelete(P + "n:*", 1).size());
        assertFalse(cache.hasKey(P + "n:1"));
    }

    @Test
    void getOrCreateWithVersionAndPages() {
        AtomicInteger calls = new AtomicInteger();
        // The second call returns the stored "v1" without running the supplier, so calls stays 1
        // and the next generated value is "w2".
        assertEquals("v1", cache.getOrCreate(P + "g", () -> "v" + calls.incrementAndGet(), 60));
        assertEquals("v1", cache.getOrCreate(P + "g", () -> "v" + calls.incrementAndGet(), 60));
        assertEquals("w2", cache.getOrCreateWithVersion(P + "w", () -> "w" + calls.incrementAndGet(), 60));
        // The versioned variant keeps a companion key named "v_" plus the key, and delWithVersion
        // removes both.
        assertTrue(cache.hasKey("v_" + P + "w"));
        cache.delWithVersion(P + "w");
        assertFalse(cache.hasKey(P + "w") || cache.hasKey("v_" + P + "w"));
        for (int i = 0; i < 5; i++) cache.set(P + "p:" + i, "p" + i, 60);
        Map<String, Object> map = cache.multiGet(Arrays.asList(P + "p:0", P + "none"));
        assertEquals("p0", map.get(P + "p:0"));
        // A missing key still appears in the multiGet map.
        assertTrue(map.containsKey(P + "none"));
        assertEquals(Arrays.asList("p1", null), cache.mget(Arrays.asList(P + "p:1", P + "none")));
        // Total counts all five p: keys while the entry list holds one page of two.
        QueryResult<String> page = cache.scanMgetByPage(P + "p:", 100, new SimplePageQuery(2, 2));
        assertEquals(5, page.getTotalCount());
        assertEquals(2, page.getEntry().size());
        assertTrue(page.getEntry().get(0).startsWith("p"));
    }

    @Test
    void hashAndList() {
        cache.hset(P + "h", "a", "1");
        cache.hset(P + "h", "b", "2");
        assertEquals("1", cache.hget(P + "h", "a"));
        assertEquals(Arrays.asList("2", null), cache.hmget(P + "h", Arrays.<Object>asList("b", "x")));
        // hIncr on a field that does not exist starts from 0, so adding 3 gives 3.
        assertEquals(3L, cache.hIncr(P + "h", "n", 3));
        assertEquals(1L, (Long) cache.hdelete(P + "h", "a"));
        assertEquals(new HashSet<>(Arrays.asList("b", "n")), cache.hEntries(P + "h").keySet());
        cache.rightPush(P + "l", "b");
        cache.leftPush(P + "l", "a");
        // rightPush returns the new length: b, then a at the front, then c gives 3.
        assertEquals(3, cache.rightPush(P + "l", "c"));
        assertEquals(Arrays.asList("a", "b", "c"), cache.lRange(P + "l", 0, -1));
        assertEquals("a", cache.leftPop(P + "l"));
        assertEquals("c", cache.rightPop(P + "l"));
        // After popping a from the left and c from the right, only b remains.
        assertEquals(1, cache.lLen(P + "l"));
    }

    @Test
    void zsetCounts() {
        assertTrue(cache.zAddWithDateScore(P + "z", "a"));
        assertTrue(cache.zAddWithDateScore(P + "z", "b"));
        // Scored one hour back, so it falls outside the one-minute window and only queryCount sees
        // it.
        cache.zAdd(P + "z", "old", (double) (System.currentTimeMillis() - 3600_000L));
        assertEquals(2, cache.zCountByMinite(P + "z", 1));
        assertEquals(3, cache.queryCount(P + "z"));
        // Over the last 60 s, z counts a and b, and the missing key yields 0 rather than null.
        Map<String, Long> counts = cache.batchQueryCount(Arrays.asList(P + "z", P + "none"),
                new DateTimeRange(new Date(System.currentTimeMillis() - 60_000L), new Date()));
        assertEquals(2L, counts.get(P + "z"));
        assertEquals(0L, counts.get(P + "none"));
    }
}
