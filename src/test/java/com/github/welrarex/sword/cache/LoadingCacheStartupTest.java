/*
 * Boots a Spring context without a data source that holds two counting loading caches, then checks
 * the cache life cycle from the outside. The first test waits for the startup load and for a
 * periodic retry of the load that failed. It then drives the builder's execute step directly: a
 * cache whose time to live has passed is reloaded, unless the cache.refresh.enabled property is
 * set to false. The second test checks that the daily cron task removes only keys registered in
 * CacheRefreshKeys and leaves other cached keys alone.
 */
package com.github.welrarex.sword.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.github.welrarex.sword.component.GeneralScheduledTask;
import com.github.welrarex.sword.component.LoadingCacheBuider;
import com.github.welrarex.toolbox.thread.ExecutorServiceInstance;

import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(classes = LoadingCacheStartupTest.App.class)
class LoadingCacheStartupTest {

    /**
     * Each init adds one to a counter and get returns that count, so every assertion on get tells
     * how many loads have run; the fixed 60 s time to live means moving the refresh time back by
     * 60 s makes the cache due.
     */
    static class CountingCache extends LoadingCache {
        final AtomicInteger inits = new AtomicInteger();
        public void init() { inits.incrementAndGet(); }
        @SuppressWarnings("unchecked")
        public <T> T get() { return (T) Integer.valueOf(inits.get()); }
        public void clear() { }
        public long getTimeToLiveMillis() { return 60_000; }
    }

    /** Its first load fails. */
    static class FailingOnceCache extends CountingCache {
        /**
         * Set by whichever thread runs the failing load and polled by the test thread, so volatile
         * keeps the write visible to the test.
         */
        volatile long failedAt;
        public void init() {
            // Only the first call throws, so any retried load succeeds and just counts.
            if (inits.incrementAndGet() == 1) {
                failedAt = System.currentTimeMillis();
                throw new IllegalStateException("first load fails");
            }
        }
    }

    /**
     * Excluding the data source auto-configuration lets the context start with no database; the
     * two beans are the caches the tests inject by type.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
    static class App {
        @Bean
        CountingCache adviceCountingCache() { return new CountingCache(); }

        @Bean
        FailingOnceCache failingOnceCache() { return new FailingOnceCache(); }
    }

    @Autowired
    CountingCache adviceCountingCache;
    @Autowired
    FailingOnceCache failing;
    @Autowired
    LoadingCacheBuider builder;
    @Autowired
    ScheduledTaskHolder scheduled;
    @Autowired
    GeneralScheduledTask task;
    @Resource(name = "internalRedisAwaredCacheManager")
    CacheManager<String, Object> cacheManager;

    @Test
    void loadingCacheInitialisedAfterStartAndReloadedAfterTtl() throws Exception {
        CountingCache cache = adviceCountingCache;
        // The startup load sets a refresh time; await polls for up to about 10 s.
        LocalCachesTest.await(() -> cache.getRefreshTime() > 0);
        // the run whose load failed is scheduled again 30 s after its start, which came before the failure (late by up to 5 s on a busy pool)
        LocalCachesTest.await(() -> failing.failedAt > 0);
        // Current time plus the remaining delay gives the absolute time of the queued task's next
        // run, measured here from the failure. For example, a run starting at T−0.2 s that fails
        // at T with a 30 s period comes round again at T+29.8 s, which lies inside the accepted
        // window of 25 s to 30.05 s.
        LocalCachesTest.await(() -> ((ScheduledThreadPoolExecutor) ExecutorServiceInstance.get()).getQueue().stream().anyMatch(r -> {
            long nextRunAfterFailure = System.currentTimeMillis() + ((RunnableScheduledFuture<?>) r).getDelay(TimeUnit.MILLISECONDS) - failing.failedAt;
            return ((RunnableScheduledFuture<?>) r).isPeriodic() && nextRunAfterFailure > 25_000 && nextRunAfterFailure <= 30_050;
        }));
        // The cache is not yet due, so this call must leave the count at 1, from the startup load
        // only.
        ReflectionTestUtils.invokeMethod(builder, "loadingCacheExecute", false);
        assertEquals(1, (int) cache.get());
        // its time to live has passed (moved back rather than waited for, so the 30 s ticks don't interfere)
        cache.setRefreshTime(System.currentTimeMillis() - 60_000);
        ReflectionTestUtils.invokeMethod(builder, "loadingCacheExecute", false);
        assertEquals(2, (int) cache.get());
        // With the property false, even a due cache must not reload, so the count stays 2;
        // clearing it in finally keeps the property from leaking into other tests.
        System.setProperty("cache.refresh.enabled", "false");
        try {
            cache.setRefreshTime(System.currentTimeMillis() - 60_000);
            ReflectionTestUtils.invokeMethod(builder, "loadingCacheExecute", false);
            assertEquals(2, (int) cache.get());
        } finally {
            System.clearProperty("cache.refresh.enabled");
        }
    }

    @Test
    void dailyRefreshRemovesRegisteredKeys() {
        // The daily task is found by its cron expression, 06:00 every day, and by its runnable's
        // text ending in the method name.
        assertTrue(scheduled.getScheduledTasks().stream().anyMatch(t -> t.getTask() instanceof CronTask
                && "0 0 6 * * ?".equals(((CronTask) t.getTask()).getExpression())
                && t.getTask().getRunnable().toString().endsWith("GeneralScheduledTask.refreshGeneralCacheEveryday")));
        // Both keys get a 60 s expiry so they cannot lapse during the test; only advice:daily is
        // registered for refresh, so only that key should disappear.
        cacheManager.put("advice:daily", "v", 60000);
        cacheManager.put("advice:kept", "v", 60000);
        CacheRefreshKeys.getInstance().put("advice:daily");
        task.refreshGeneralCacheEveryday();
        assertNull(cacheManager.get("advice:daily"));
        assertEquals("v", cacheManager.get("advice:kept"));
    }
}
