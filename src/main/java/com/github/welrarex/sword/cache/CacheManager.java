package com.github.welrarex.sword.cache;

/**
 * <p>
 *  缓存管理器
 * </p>
 *
 * @param <K>
 * @param <V>
 */
public interface CacheManager<K, V> {

    /**
     * 是否启用本地过期缓存机制
     * @return
     */
    boolean isLocalCacheEnabled();

    /**
     * 写入缓存
     * @param key
     * @param value
     * @return
     */
    boolean put(K key, V value);

    /**
     *
     * 写入内容，并指定过期时间(单位：毫秒)
     *
     * @param key
     *          要操作的key
     * @param value
     *          key对应的value
     * @param expireTime
     *          超时时间，毫秒
     */
    boolean put(K key, V value, long expireTime);

    /**
     *
     * 获取内容
     *
     * @param key
     *          要操作的key
     * @return
     *          key对应的value
     */
    V get(K key);

    /**
     * 发布消息
     *
     * @param channel
     * @param message
     * @return
     */
    boolean publishMessage(String channel, Object message);

    /**
     * Key不存在的时候写入Value
     * @param key
     * @param value
     * @return
     */
    boolean setNX(K key, V value, long expireTime);

    /**
     * 清空缓存
     * @param key
     * @return
     */
    boolean remove(K key);

    /**
     * 清空缓存
     * @return
     */
    boolean remove(K[] keys);

    /**
     *
     * 更改缓存key的生命时间
     *
     * @param key
     *          要操作的key
     * @param expireTime
     *         expiredMills 毫秒
     */
    boolean expire(String key, long expireTime);

    /**
     * 判断缓存Key是否存在
     * @param key
     * @return
     */
    boolean exists(String key);

}
