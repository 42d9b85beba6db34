/*
 * Base for a cache that reloads as a whole: subclasses fill it in init, expose it through get and
 * empty it in clear.
 */
package com.github.welrarex.sword.cache;

/**
 * <p>
 *  缓存封装
 * </p>
 *
 *
 */
public abstract class LoadingCache {

	private Long refreshTime = 0l;
	
    public Long getRefreshTime() {
		return refreshTime;
	}

	public void setRefreshTime(Long refreshTime) {
		this.refreshTime = refreshTime;
	}

	public abstract void init();

    public abstract <T> T get();

    public abstract void clear();

    /**
     * 过期时间
     * @return
     */
    public abstract long getTimeToLiveMillis();

    /**
     * 重载数据
     */
    public synchronized void reload() {
        // Synchronized, so two reloads of one instance cannot interleave; refreshTime stays 0
        // until the first reload finishes.
        clear();
        init();
		setRefreshTime(System.currentTimeMillis());
    }

}
