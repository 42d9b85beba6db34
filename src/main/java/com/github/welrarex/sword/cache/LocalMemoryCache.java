package com.github.welrarex.sword.cache;

/**
 * <p>
 *     本地缓存：适合有限制的本地缓存
 * </p>
 *
 */
public interface LocalMemoryCache<K, V> {

    /**
     * 获取
     * @param key
     * @return
     */
    V getCache(K key);

    /**
     * 放入内存中
     * @param k
     * @param v
     */
    void put(K k, V v);

    /**
     * 刷新
     * @param key
     */
    void refresh(K key);

    /**
     * 移除内存
     * @param key
     */
    void remove(K key);

    /**
     * 判断是否还有剩余内存
     * @return
     */
    boolean hasRemainedMemory();

}
