/*
 * Wraps Redis access for a Spring application: locks, key scanning, a value cache with
 * read-through loading and optional version stamps, integer counters, hashes, lists, sorted sets
 * used as time-stamped event counters, and pub/sub publishing. afterPropertiesSet fills all three
 * collaborator fields from the bean factory, so it must run before any other method. Most
 * operations go through the object-valued redisTemplate. The lock scripts, weakLock, the string
 * set and hash queries and publishMessage use stringRedisTemplate instead. Sorted-set members are
 * scored with Utils.dateScore, and every count query turns its date bounds into scores the same
 * way.
 */
package com.github.welrarex.sword.component;

import com.github.welrarex.sword.algorithm.page.PageInMemory;
import com.github.welrarex.sword.algorithm.page.SimpleFrontPage;
import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Numbers;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.domain.QueryResult;
import com.github.welrarex.sword.domain.SimplePageQuery;
import com.github.welrarex.sword.domain.dto.range.DateTimeRange;
import com.github.welrarex.sword.domain.enumtype.BasicMessage;
import com.github.welrarex.sword.util.DateUtil;
import com.github.welrarex.sword.util.Utils;
import com.github.welrarex.toolbox.cache.redis.RedisScanCallback;
import com.github.welrarex.toolbox.cache.redis.RedisStore;
import com.github.welrarex.toolbox.spring.BeanFactory;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * 基于Spring-data-redis的高级缓存组件
 *
 */
public class SpringDataRedisCache implements InitializingBean {

    private static Logger log = LoggerFactory.getLogger(SpringDataRedisCache.class);

    /**
     * 缓存版本key的分隔符与前缀
     */
    static final String  UNDER_LINE = "_";
    /**
     * Version keys are PREFIX_VERSION, UNDER_LINE and the cache key joined, so key "user:1" has
     * the version key "v_user:1".
     */
    static final String  PREFIX_VERSION = "v";

    /**
     * This is the single list object that mgetIncrValue returns whenever MGET yields nothing, so
     * every such caller receives the same instance.
     */
    private static List<Long> EMPTY_LIST = new ArrayList<>();

    /**
     * Object-valued template; its key serializer is also used by getIncrValue and mgetIncrValue to
     * build raw keys.
     */
    protected RedisTemplate<String, Object> redisTemplate;

    protected StringRedisTemplate stringRedisTemplate;

    protected RedisStore redisStore;


    @Override
    public void afterPropertiesSet() throws Exception {
        // The template is fetched by the bean name "redisTemplate" and cast unchecked to String
        // keys and Object values.
        redisTemplate = (RedisTemplate<String, Object>) BeanFactory.getInstance().getBean("redisTemplate");
        stringRedisTemplate = BeanFactory.getInstance().getBean(StringRedisTemplate.class);
        // RedisStore.defaultPublic() is passed to requireNotNull together with
        // REDIS_STORE_NOT_READY as the message for a missing store.
        redisStore = BizObjects.requireNotNull(RedisStore.defaultPublic(), BasicMessage.REDIS_STORE_NOT_READY);
    }

    public RedisStore getRedisStore() {
        return this.redisStore;
    }

    /**
     * 加锁
     * @param expireTime 过期时间(毫秒)
     * @return 是否锁成功
     */
    public boolean tryLock(String key, String value, long expireTime) {
        // Any failure, including a Redis connection error, is logged and reported as false, so a
        // false result does not prove that another holder has the lock.
        try {
            List<String> keys = Collections.singletonList(key);
            // 使用Lua脚本，确保原子性( key不存在的时候设置且过期时间才生效 )
            RedisScript<Long> script = new DefaultRedisScript<>(
                    "local key = KEYS[1];\n" +
                            "local value = ARGV[1];\n" +
                            "local expire_time = ARGV[2];\n" +
                            "local is_exists = redis.call(\"EXISTS\", key);\n" +
                            "if (is_exists==0) then\n" +
                            "    redis.call(\"SET\", key, value);\n" +
                            "    redis.call(\"PEXPIRE\", key, expire_time);\n" +
                            "        return 1;\n" +
                            "else\n" +
                            "    return 0;\n" +
                            "end",
                    Long.class);
            // expireTime is sent as the string ARGV[2] and used by PEXPIRE, so it is in
            // milliseconds. For example, tryLock("order:1", "req-a", 30000) sets the key for 30 s
            // and returns true; a second call within that time gets 0, so it returns false.
            Long result = stringRedisTemplate.execute(script, keys, value, String.valueOf(expireTime));
            // Objects.equals also covers a null script result, which counts as not locked.
            return Objects.equals(1L, result);
        } catch (Exception e) {
            String msg = Strings.format("tryLock Exception: key={}, value={}, expireTime={}ms", key, value, expireTime);
            log.error(msg, e);
        }
        return false;
    }

    /**
     * 释放锁
     */
    public boolean unlock(String lockKey, String requestId) {

        // A blank key returns false without contacting Redis.
        if (Strings.isBlank(lockKey)) return false;

        List<String> keys = Collections.singletonList(lockKey);

        // Compare-and-delete: the key is deleted only if its value equals requestId, so a caller
        // can release only a lock taken with the same value it passed to tryLock.
        RedisScript<Long> script = new DefaultRedisScript<>(
                "if redis.call('get', KEYS[1]) == ARGV[1]" +
                        "then return redis.call('del', KEYS[1])" +
                        "else return 0 end",
                Long.class
        );
        Long result = stringRedisTemplate.execute(script, keys, requestId);

        // Returns true only when DEL reports one removed key.
        return Objects.equals(1L, result);
    }

    /**
     * 弱锁
     * @param key redis key
     * @param value redis key value
     * @param timeoutSeconds 锁的超时时间，否则会因服务死掉造成死锁
     * @return 是否锁成功
     */
    public boolean weakLock(String key, String value, long timeoutSeconds) {
        // Unlike tryLock, the timeout here is in seconds, and setting the key and applying the
        // expiry are two separate commands.
        boolean lockSuccess = (boolean) stringRedisTemplate.opsForValue().setIfAbsent(key, value);
        if (!lockSuccess) {
            return false;
        }
        // 锁的超时时间，否则会因服务死掉造成死锁
        stringRedisTemplate.expire(key, timeoutSeconds, TimeUnit.SECONDS);
        return true;
    }

    /**
     * 匹配扫描key
     */
    public Set<String> matchKeysWithScan(final String pattern, final int count) {
        // SCAN returns keys in batches, and count is a per-round hint to Redis, not a limit. The
        // cursor is read to the end, so the result holds every matching key, and the HashSet
        // removes keys that SCAN reports more than once.
        return redisTemplate.execute((RedisCallback<Set<String>>) connection -> {
            Set<String> keys = new HashSet<>();
            try (Cursor<byte[]> cursor = connection.scan(new ScanOptions.ScanOptionsBuilder()
                    .match(pattern)
                    .count(count)
                    .build())) {
                while (cursor.hasNext()) {
                    keys.add(new String(cursor.next()));
                }
            }
            return keys;
        });
    }

    /**
     * 匹配扫描key并删除
     */
    public Set<String> matchKeysAndDelete(final String pattern, final int count) {
        // Scans exactly like matchKeysWithScan, then removes all found keys with one delete call
        // and returns the keys it found.
        return redisTemplate.execute((RedisCallback<Set<String>>) connection -> {
            Set<String> keys = new HashSet<>();
            try (Cursor<byte[]> cursor = connection.scan(new ScanOptions.ScanOptionsBuilder()
                    .match(pattern)
                    .count(count)
                    .build())) {
                while (cursor.hasNext()) {
                    keys.add(new String(cursor.next()));
                }
            }
            // With no matches, no delete command is sent.
            if (!BizObjects.isEmpty(keys)) {
                redisTemplate.delete(keys);
            }
            return keys;
        });
    }

    /**
     * 扫描并执行回调函数
     */
    public boolean scanAndCallback(final String keyPattern, final int count, RedisScanCallback callback) throws Throwable {
        // All matching keys are collected first, and then the callback runs once with the full
        // list rather than once per scan batch.
        redisTemplate.execute((RedisCallback<Set<String>>) connection -> {
            Set<String> keys = new HashSet<>();
            try (Cursor<byte[]> cursor = connection.scan(new ScanOptions.ScanOptionsBuilder()
                    .match(keyPattern)
                    .count(count)
                    .build())) {
                while (cursor.hasNext()) {
                    keys.add(new String(cursor.next()));
                }
            }
            if (BizObjects.isNotEmpty(keys)) {
                callback.handle(Lists.newArrayList(keys));
            }
            return keys;
        });
        // Returns true whether or not any key matched or the callback ran.
        return true;
    }

    public boolean hasKey(String key) {
        Boolean isExists = redisTemplate.hasKey(key);
        // A null reply from the template is treated as "does not exist".
        return (null == isExists ? false : isExists);
    }

    public void expired(String key, long expireTime) {
        // expireTime is in seconds in this overload.
        redisTemplate.expire(key, expireTime, TimeUnit.SECONDS);
    }

    public void expired(String key, long expireTime, TimeUnit timeUnit) {
        redisTemplate.expire(key, expireTime, timeUnit);
    }

    public void del(String... keys) {
        redisTemplate.delete(Arrays.asList(keys));
    }

    /**
     * 带缓存版本的元数据的缓存删除
     */
    public void delWithVersion(String... keys) {
        // A null or empty argument returns without contacting Redis.
        if (null == keys || 0 >= keys.length) {
            return;
        }
        // The list is copied because Arrays.asList is fixed-size and the addAll below would throw
        // on it.
        List<String> keyList = new ArrayList<>(Arrays.asList(keys));
        // Keys "a" and "b" lead to one delete of "a", "b", "v_a" and "v_b", which removes the
        // entries written by getOrCreateWithVersion.
        List<String> versionKeys = keyList.stream()
                .map(key -> Joiner.on(UNDER_LINE).join(PREFIX_VERSION, key)).collect(Collectors.toList());
        keyList.addAll(versionKeys);
        redisTemplate.delete(keyList);
    }

    /**
     * 对某项累加(可负数)
     * @param key key标识
     * @param delta 累加值
     * @return 更新后的值
     */
    public long incrBy(String key, long delta) {
        // INCRBY treats a missing key as 0 and accepts a negative delta: incrBy("c", 5) on an
        // absent key gives 5, then incrBy("c", -2) gives 3. Assert.notNull throws
        // IllegalArgumentException if the template returns null.
        Long increment = redisTemplate.opsForValue().increment(key, delta);
        Assert.notNull(increment, "increment must not be null");
        return increment;
    }

    /**
     * @param key key标识
     * @param delta 累加值
     * @return 当前值
     */
    public long setIncrValue(String key, long delta) {
        // Same as incrBy; the result is the updated value.
        return incrBy(key, delta);
    }

    /**
     * 获取累加值
     */
    public Long getIncrValue(String key) {
        // The key goes through the template's key serializer, so it matches the key that incrBy
        // wrote. The value is read as raw bytes, bypassing the value serializer, because INCRBY
        // stores a plain decimal string; for example, the bytes "42" become 42L.
        RedisSerializer<Object> keySerializer = (RedisSerializer<Object>) redisTemplate.getKeySerializer();
        byte[] rawKey = keySerializer.serialize(key);
        return redisTemplate.execute((RedisCallback<Long>) connection -> {
            byte[] bytes = connection.get(rawKey);
            // A missing key gives null rather than 0. A stored value that is not a decimal integer
            // makes Long.valueOf throw NumberFormatException.
            if (null == bytes) {
                return null;
            }
            String value = new String(bytes);
            return Long.valueOf(value);
        });
    }

    /**
     * 批量获取累加值
     */
    public List<Long> mgetIncrValue(List<String> keys) {
        RedisSerializer<Object> keySerializer = (RedisSerializer<Object>) redisTemplate.getKeySerializer();
        final byte[][] rawKeys = new byte[keys.size()][];
        for (int i = 0; i < rawKeys.length; i++) {
            rawKeys[i] = keySerializer.serialize(keys.get(i));
        }
        // MGET replies in key order, and the stream keeps that order, including nulls for missing
        // keys. Result index i therefore belongs to keys.get(i).
        return redisTemplate.execute((RedisCallback<List<Long>>) connection -> {
            List<byte[]> bytes = connection.mGet(rawKeys);
            if (CollectionUtils.isEmpty(bytes)) {
                return EMPTY_LIST;
            }
            return bytes.stream().map(b -> {
                if (null == b) {
                    return null;
                }
                return Long.valueOf(new String(b));
            }).collect(Collectors.toList());
        });
    }

    /**
     * 批量获取累加值
     */
    public Map<String, Long> mgetIncrValueWithKey(List<String> keys) {
        // The result pairs keys and counts by position; a missing key maps to null.
        List<Long> objs = mgetIncrValue(keys);
        if (CollectionUtils.isEmpty(objs)) {
            return Maps.newHashMap();
        }
        Map<String, Long> map = Maps.newHashMap();

        for (int i = 0; i < keys.size(); i++) {
            map.put(keys.get(i), objs.get(i));
        }

        return map;
    }

    /**
     * 放置不过期的缓存
     */
    public <T> void set(String key, T value) {
        // A null value is skipped silently and leaves any existing entry in place; the same holds
        // for the other set overloads.
        if (Objects.isNull(value)) {
            return;
        }
        redisTemplate.opsForValue().set(key, value);
    }

    /**
     * 放置缓存
     * @param value value
     * @param expireTime 过期时间(秒)
     */
    public <T> void set(String key, T value, long expireTime) {
        if (Objects.isNull(value)) {
            return;
        }
        // expireTime is in seconds here; the next overload takes an explicit unit.
        redisTemplate.opsForValue().set(key, value, expireTime, TimeUnit.SECONDS);
    }

    public <T> void set(String key, T value, long expireTime, TimeUnit timeUnit) {
        if (Objects.isNull(value)) {
            return;
        }
        redisTemplate.opsForValue().set(key, value, expireTime, timeUnit);
    }

    public <T> T get(String key) {
        Object obj = null;
        try {
            // A read failure, such as a value that cannot be deserialized, is logged, and the key
            // is deleted so that later reads see a miss instead of the same error.
            obj = redisTemplate.opsForValue().get(key);
        } catch (Exception e) {
            log.error(String.format("redis get error. key=%s", key), e);
            redisTemplate.delete(key);
        }
        if (null == obj) {
            return null;
        }
        // The cast is unchecked, so a type mismatch shows up as a ClassCastException where the
        // caller uses the result.
        return (T) obj;
    }

    /**
     * 获取缓存，如没有则写入缓存
     * @param key redis key
     * @param supplier 获取原始数据
     * @param expireTime 过期时间(秒)
     */
    public <T> T getOrCreate(String key, Supplier<T> supplier, long expireTime) {
        // A failed read is handled like a miss: the key is deleted and the supplier rebuilds the
        // value. The IndexOutOfBoundsException branch differs from the general one only in its log
        // text.
        Object obj = null;
        try {
            obj = redisTemplate.opsForValue().get(key);
        } catch (IndexOutOfBoundsException ie) {
            log.error(String.format("redis get error. key=%s", key), ie);
            redisTemplate.delete(key);
        } catch (Exception e) {
            log.error(String.format("redis getOrCreate error. key=%s", key), e);
            redisTemplate.delete(key);
        }
        if (null != obj) {
            return (T) obj;
        }
        // Reading and writing are separate steps, so two callers that miss at the same time each
        // run the supplier, and the later write wins.
        T result = supplier.get();
        redisTemplate.opsForValue().set(key, result, expireTime, TimeUnit.SECONDS);
        return result;
    }

    /**
     * 带缓存版本的元数据的缓存读取
     */
    public <T> T getOrCreateWithVersion(String key, Supplier<T> supplier, long expireTime) {
        // Behaves like getOrCreate, plus a companion version key written only when the value is
        // rebuilt.
        Object obj = null;
        try {
            obj = redisTemplate.opsForValue().get(key);
        } catch (IndexOutOfBoundsException ie) {
            log.error(String.format("redis get error. key=%s", key), ie);
            redisTemplate.delete(key);
        } catch (Exception e) {
            log.error(String.format("redis getOrCreateWithVersion error. key=%s", key), e);
            redisTemplate.delete(key);
        }
        if (null != obj) {
            return (T) obj;
        }
        T result = supplier.get();

        redisTemplate.opsForValue().set(key, result, expireTime, TimeUnit.SECONDS);

        // 单独存放一个版本号key, 值为写入时的时间戳
        String versionKey = Joiner.on(UNDER_LINE).join(PREFIX_VERSION, key);
        // The version value is the write time in epoch milliseconds. It gets the same TTL as the
        // cached value, so both expire together.
        Long versionValue = System.currentTimeMillis();
        redisTemplate.opsForValue().set(versionKey, versionValue, expireTime, TimeUnit.SECONDS);

        return result;
    }

    public <T> void multiSet(Map<String, ? extends T> map, long expireTime) {
        // Assert.notEmpty throws IllegalArgumentException for a null or empty map. Each entry is
        // then a separate SET with its own TTL, one round trip per entry, with no atomicity across
        // entries.
        Assert.notEmpty(map, "map must not be null");
        map.forEach((key, value) -> {
            redisTemplate.opsForValue().set(key, value, expireTime, TimeUnit.SECONDS);
        });
    }

    public void multiPut(Map<String, Object> map, long expireTime) {
        Assert.notEmpty(map, "map must not be null");
        map.forEach((key, value) -> {
            redisTemplate.opsForValue().set(key, value, expireTime, TimeUnit.SECONDS);
        });
    }

    /**
     * 返回<key,value>映射
     */
    public Map<String, Object> multiGet(List<String> keys) {
        // An empty key list returns an empty map without contacting Redis.
        if (CollectionUtils.isEmpty(keys)) {
            return Maps.newHashMap();
        }
        Map<String, Object> map = Maps.newHashMap();
        List<Object> objs = null;
        try {
            objs = redisTemplate.opsForValue().multiGet(keys);
        } catch (Exception e) {
            log.error(String.format("Redis multiGet error: keys=%s", keys), e);
        }
        // When the read failed, every requested key maps to null, so the caller cannot tell a
        // failure from all keys being missing.
        if (objs == null) {
            keys.forEach(key -> {
                map.put(key, null);
            });
            return map;
        }
        // MGET answers in request order, so values are matched to keys by index.
        for (int i = 0; i < keys.size(); i++) {
            map.put(keys.get(i), objs.get(i));
        }
        return map;
    }

    /**
     * 扫描key并mget回分页结果
     */
    public <T> QueryResult<T> scanMgetByPage(String keyPrefix,
                                             int scanCount,
                                             SimplePageQuery query) {
        // Every key with the prefix is scanned, so the total count is the number of matching keys
        // at scan time.
        final Set<String> keys = matchKeysWithScan(Strings.concat(keyPrefix, "*"), scanCount);
        if (null == keys || keys.isEmpty()) {
            return QueryResult.success(0, Lists.newArrayList());
        }
        final QueryResult<T> result = new QueryResult<>();
        result.setTotalCount(keys.size());

        // Paging is done in memory over a list copied from the HashSet, so the page order is the
        // set's iteration order, not sorted key order.
        SimpleFrontPage<String> curPageKeys = PageInMemory.calPage(Lists.newArrayList(keys), query.getPageNo(), query.getPageSize());
        // A null page or page list returns an empty success result with total 0.
        if (null == curPageKeys || null == curPageKeys.getList()) {
            return QueryResult.success(0, Lists.newArrayList());
        }
        // The entries are the page's values in page-key order, with nulls for keys that expired
        // after the scan.
        List<T> list = mget(curPageKeys.getList());
        result.setEntry(list);

        return result;
    }

    /**
     * 返回内容为value的集合
     */
    public <T> List<T> mget(List<String> keys) {
        if (CollectionUtils.isEmpty(keys)) {
            return Lists.newArrayList();
        }
        List<Object> objs = null;
        try {
            objs = redisTemplate.opsForValue().multiGet(keys);
        } catch (Exception e) {
            log.error(String.format("redis mget error. keys=%s", keys), e);
        }
        // On read failure, the result is a list of nulls with one slot per key, so its size still
        // matches keys.
        if (objs == null) {
            List<T> result = new ArrayList<>(keys.size());
            keys.forEach(key -> {
                result.add(null);
            });
            return result;
        }
        List<T> result = Lists.newArrayList();
        objs.forEach(obj -> {
            result.add((T) obj);
        });
        return result;
    }

    /**
     * 获取相应的key-value映射
     */
    public <T> Map<String,T> mgetWithKey(List<String> keys) {
        List<T> objs = mget(keys);
        // The size check holds for both paths of mget, since each returns one element per key.
        Assert.isTrue(keys.size() == objs.size(), "结果集与keys数量不匹配");
        Map<String, T> map = Maps.newHashMap();
        for (int i = 0; i < keys.size(); i++) {
            map.put(keys.get(i), objs.get(i));
        }
        return map;
    }

    public void hset(String key, Object hashKey, Object value) {
        redisTemplate.opsForHash().put(key, hashKey, value);
    }

    public <T> T hget(String key, Object hashKey) {
        return (T) redisTemplate.opsForHash().get(key, hashKey);
    }

    public <T> List<T> hmget(String key, Collection<Object> hashKeys) {
        return (List<T>) redisTemplate.opsForHash().multiGet(key, hashKeys);
    }

    public <T> T hdelete(String key, Object... hashKeys) {

        // HDEL returns the count of removed fields as a Long; the generic cast only works if T is
        // Long or a supertype.
        return (T) redisTemplate.opsForHash().delete(key, hashKeys);
    }

    public <T> Map<Object, T> hmgetWithKey(String key, List<Object> hashKeys) {
        List<T> objs = hmget(key, hashKeys);
        // HMGET returns one slot per requested field, with null for missing fields, so values are
        // paired to fields by index.
        Assert.isTrue(hashKeys.size() == objs.size(), "结果集与hashKeys数量不匹配");
        Map<Object, T> map = Maps.newHashMap();
        for (int i = 0; i < hashKeys.size(); i++) {
            map.put(hashKeys.get(i), objs.get(i));
        }
        return map;
    }


    public <K, V> Map<K, V> hEntries(String key) {
        return (Map<K, V>) redisTemplate.opsForHash().entries(key);
    }

    public Long hIncr(String key, Object hashKey, long delta) {
        // HINCRBY creates a missing field at 0 before adding delta, and returns the new value.
        return redisTemplate.opsForHash().increment(key, hashKey, delta);
    }

    public long leftPush(String key, Object value) {
        // Returns the list length after the push; Assert.notNull throws if the template returns
        // null.
        Long length = redisTemplate.opsForList().leftPush(key, value);
        Assert.notNull(length, "length must not be null");
        return length;
    }

    public long rightPush(String key, Object value) {
        Long length = redisTemplate.opsForList().rightPush(key, value);
        Assert.notNull(length, "length must not be null");
        return length;
    }

    public <T> T leftPop(String key) {
        return (T) redisTemplate.opsForList().leftPop(key);
    }

    public <T> T rightPop(String key) {
        return (T) redisTemplate.opsForList().rightPop(key);
    }

    /**
     * LRANGE bounds are inclusive, and negative indexes count from the end: 0 and -1 return the
     * whole list.
     */
    public <T> List<T> lRange(String key, long start, long end) {
        List<Object> rangeList = redisTemplate.opsForList().range(key, start, end);
        if (rangeList == null) {
            return Lists.newArrayList();
        }
        List<T> result = Lists.newArrayList();
        rangeList.forEach(obj -> {
            result.add((T) obj);
        });
        return result;
    }

    public long lLen(String key) {
        Long size = redisTemplate.opsForList().size(key);
        Assert.notNull(size, "size must not be null");
        return size;
    }

    /**
     * 查询固定周期的counting数目
     */
    public long zCountByHour(String key, int hour) {
        // end time
        Date now = new Date();
        // start time
        Date start = DateUtil.backward(now, 3600 * 1000L * hour);
        // The window ends now and starts hour × 3,600,000 ms earlier; for hour = 2, that is
        // 7,200,000 ms, or the last two hours.
        DateTimeRange range = new DateTimeRange(start, now);
        return queryCount(key, range);
    }

    /**
     * 查询固定周期的counting数目
     */
    public long zCountByMinite(String key, int minute) {

        // end time
        Date now = new Date();
        // start time
        Date start = DateUtil.backward(now, 60 * 1000L * minute);
        // The same as zCountByHour, but in minutes: minute = 5 moves the start back 300,000 ms.
        DateTimeRange range = new DateTimeRange(start, now);
        return queryCount(key, range);
    }

    public boolean zAddWithDateScore(String key, Object value) {
        // The member is scored by the current time through Utils.dateScore, which the queryCount
        // methods also use for their bounds. Adding an existing member moves its score to now, and
        // ZADD then reports false.
        return zAdd(key, value, Utils.dateScore(new Date()));
    }

    public boolean zAdd(String key, Object value, Double score) {
        Boolean suc = redisTemplate.opsForZSet().add(key, value, score);
        return (null == suc ? false : suc.booleanValue());
    }

    public int zCount(String key, Double min, Double max) {
        Long count = redisTemplate.opsForZSet().count(key, min, max);
        // The long count is narrowed to int with intValue.
        return (null == count ? 0 : count.intValue());
    }

    public Long zRem(String key, Object... values) {
        return redisTemplate.opsForZSet().remove(key, values);
    }

    public Long zRemByRange(String key, long start, long end) {
        // start and end are ranks, not scores; for example, 0 and 9 remove the ten lowest-scored
        // members.
        return redisTemplate.opsForZSet().removeRange(key, start, end);
    }

    /**
     * Reads a plain set; the overload below reads a sorted set by score, so the two must be used
     * on keys of different Redis types.
     */
    public Set querySet(String key) {
        return redisTemplate.opsForSet().members(key);
    }

    public Set querySet(String key, Double min, Double max) {
        return redisTemplate.opsForZSet().rangeByScore(key, min, max);
    }

    /**
     * Uses the string template, so members are decoded as strings rather than by the object
     * template's value serializer.
     */
    public Set querySetWithString(String key) {
        return stringRedisTemplate.opsForSet().members(key);
    }

    public Set<ZSetOperations.TypedTuple<Object>> querySetWithScore(String key, Double min, Double max) {
        return redisTemplate.opsForZSet().rangeByScoreWithScores(key, min, max);
    }

    /**
     * 查询所有的counting数目
     */
    public long queryCount(String key) {
        // With both bounds null, counting runs from DateUtil.getUnixStartTime() to now.
        return queryCount(key, null, null);
    }

    /**
     * 查询一定时间的counting数目
     */
    public long queryCount(String key, Date start, Date end) {
        // A null start falls back to DateUtil.getUnixStartTime(), and a null end falls back to the
        // current time.
        DateTimeRange timeRange = new DateTimeRange(null == start ? DateUtil.getUnixStartTime() : start, null == end ? new Date() : end);
        return queryCount(key, timeRange);
    }

    /**
     * 查询一定时间的counting数目
     */
    public long queryCount(String key, DateTimeRange timeRange) {
        // ZCOUNT includes both bounds, and a null reply counts as 0.
        Long count = redisTemplate.opsForZSet().count(key, Utils.dateScore(timeRange.getStart()), Utils.dateScore(timeRange.getEnd()));
        return null == count ? 0 : count.longValue();
    }

    public Map queryHash(String key) {
        return redisTemplate.opsForHash().entries(key);
    }

    public Map queryHashWithString(String key) {
        return stringRedisTemplate.opsForHash().entries(key);
    }

    /**
     * 发布消息到channel
     * @param channel 消息通道
     * @param message 消息
     */
    public void publishMessage(String channel, Object message) {
        // The message is converted by stringRedisTemplate's serializers, not by the object
        // template's.
        stringRedisTemplate.convertAndSend(channel, message);
    }

    /**
     * 批量查询一定时间的counting数目
     */
    public Map<String, Long> batchQueryCount(final List<String> keys, final DateTimeRange timeRange) {
        if (CollectionUtils.isEmpty(keys)) {
            return Maps.newHashMap();
        }
        // executePipelined collects the reply of each queued command in order, and the callback
        // itself has to return null. The list therefore holds one ZCOUNT result per key, in key
        // order.
        List<Object> list = redisTemplate.executePipelined(new RedisCallback<Long>() {

            @Override
            public Long doInRedis(RedisConnection connection) throws DataAccessException {
                connection.openPipeline();
                for (String key : keys) {
                    // Keys are sent as their getBytes() encoding, bypassing the template's key
                    // serializer.
                    connection.zCount(key.getBytes(), Utils.dateScore(timeRange.getStart()), Utils.dateScore(timeRange.getEnd()));
                }
                return null;
            }

        });
        // A null result list yields an empty map.
        if (null == list) {
            log.warn("Redis batchQueryCount: 传参大小={}, 计数结果集为Null", keys.size());
            return Maps.newHashMap();
        }
        // A size mismatch is only logged here and does not stop the mapping below.
        if (keys.size() != list.size()) {
            log.warn("Redis batchQueryCount: 传参大小={}, 与计数结果集大小={}不一致", keys.size(), list.size());
        }
        Map<String, Long> map = Maps.newHashMap();
        for (int i = 0; i < keys.size(); i++) {
            // A null reply becomes "0", and Numbers.toLong is given 0 as its fallback, so each key
            // gets a count even without a reply value.
            String countV = Objects.toString(list.get(i), "0");
            map.put(keys.get(i), Numbers.toLong(countV, 0L));
        }
        return map;
    }

}
