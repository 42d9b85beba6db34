/*
 * Runs in the shared Redis test context. It publishes cache-changed messages through the
 * Redis-aware cache manager and checks which ones the local cache applies. Messages from this node
 * or for another database must leave no entry. Change type 1 from another node stores the decoded
 * value, and change type 2 removes keys joined by "#@#". The second test checks that setNX and
 * expire work through Redis.
 */
package com.github.welrarex.sword.redis;

import static org.junit.jupiter.api.Assertions.*;

import com.github.welrarex.sword.cache.CacheManager;
import com.github.welrarex.sword.cache.redis.RedisAwarer;
import com.github.welrarex.sword.util.WebUtil;
import com.github.welrarex.toolbox.model.GeneralCacheChangedModel;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.StringRedisTemplate;

@RedisAbilityTest.RedisTest
class CacheChangedMessageTest {

    static final String K = "swtest:redis:cc:";

    @Autowired @Qualifier("internalRedisAwaredCacheManager") CacheManager<String, Object> cacheManager;
    @Autowired StringRedisTemplate template;

    /**
     * The JSON [1,2] with return types List and Integer means an applied message stores the list
     * [1, 2]; publishing itself must succeed for every call.
     */
    void publish(String node, int changeType, String key, int db) {
        GeneralCacheChangedModel m = new GeneralCacheChangedModel();
        m.setMachineNode(node);
        m.setChangeType(changeType);
        m.setCacheKey(key);
        m.setOriginalDB(db);
        m.setObjectReturnTypes(Arrays.asList("java.util.List", "java.lang.Integer"));
        m.setObjectJson("[1,2]");
        m.setExpireAfterWrite(60000);
        assertTrue(cacheManager.publishMessage("GENERAL_CACHE_CHANGED", m));
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void otherNodesChangesApplyOwnAndOtherDbIgnored() throws Exception {
        RedisAwarer.getInstance().presentRedisAbility();
        publish(WebUtil.getServerName(), 1, K + "own", -1);
        publish("swtest-other-node", 1, K + "otherdb", 5);
        publish("swtest-other-node", 1, K + "a", 0);
        await(() -> Arrays.asList(1, 2).equals(cacheManager.get(K + "a")));
        cacheManager.put(K + "b", "x");
        publish("swtest-other-node", 2, K + "a#@#" + K + "b", -1);
        await(() -> null == cacheManager.get(K + "a") && null == cacheManager.get(K + "b"));
        // Checked only after the later messages from the other node have taken effect, so the
        // earlier own-node and other-database messages have had time to be handled.
        assertNull(cacheManager.get(K + "own"));
        assertNull(cacheManager.get(K + "otherdb"));
    }

    @Test
    void setNxAndExpireGoThroughRedis() {
        RedisAwarer.getInstance().presentRedisAbility();
        assertTrue(cacheManager.setNX(K + "lock", "1", 60000));
        assertFalse(cacheManager.setNX(K + "lock", "1", 60000));
        // The next setNX succeeds, so the test expects the key to be gone right after this expire
        // call.
        assertTrue(cacheManager.expire(K + "lock", 1));
        assertTrue(cacheManager.setNX(K + "lock", "2", 60000));
        RedisAbilityTest.clean(template, K);
    }
}
