/*
 * Tests the local memory caches with no Spring context. Three cache kinds are checked for loading,
 * put, refresh and remove through one shared load counter. The internal default cache manager is
 * checked for put, get, expiry and its free-memory floor. The default Caffeine singleton is
 * checked for reading its system properties, using a fresh class loader. The await helper is also
 * used by LoadingCacheStartupTest.
 */
package com.github.welrarex.sword.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.github.welrarex.sword.cache.caffeine.CaffeineAsyncCache;
import com.github.welrarex.sword.cache.caffeine.CaffeineCache;
import com.github.welrarex.sword.cache.caffeine.InternalDefaultCaffeineCache;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class LocalCachesTest {

    /**
     * Polls up to 100 times at 100 ms, about 10 s in all, then asserts once more, so a condition
     * still false after that fails the test.
     */
    static void await(java.util.function.BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(ok.getAsBoolean());
    }

    @Test
    void guavaCaffeineAndAsyncCachesLoadPutRemoveRefresh() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        // Each loader returns the key plus the running load count, so a value shows which load
        // produced it: a1 is the first load, a2 comes from refresh, and a3 is the load after
        // remove.
        List<LocalMemoryCache<String, String>> caches = Arrays.asList(
                new GuavaCache<String, String>() {
                    protected String loadData(String k) { return k + loads.incrementAndGet(); }
                },
                new CaffeineCache<String, String>() {
                    public String loadData(String k) { return k + loads.incrementAndGet(); }
                },
                new CaffeineAsyncCache<String, String>() {
                    public String loadData(String k) { return k + loads.incrementAndGet(); }
                });
        for (LocalMemoryCache<String, String> c : caches) {
            // Resetting per cache makes every cache's first load return a1.
            loads.set(0);
            assertEquals("a1", c.getCache("a"));
            // Reading again still gives a1, so the value came from the cache and not from a second
            // load.
            assertEquals("a1", c.getCache("a"));
            c.put("a", "x");
            assertEquals("x", c.getCache("a"));
            // A refresh may finish on another thread, so the new value is awaited rather than
            // asserted at once.
            c.refresh("a");
            await(() -> "a2".equals(c.getCache("a")));
            c.remove("a");
            assertEquals("a3", c.getCache("a"));
            assertTrue(c.hasRemainedMemory());
        }
        CaffeineCache<String, String> c = (CaffeineCache<String, String>) caches.get(1);
        // With the floor raised to Long.MAX_VALUE, no amount of free memory can be above it, so
        // hasRemainedMemory must turn false.
        ReflectionTestUtils.setField(c, "maxFreeMemory", Long.MAX_VALUE);
        assertFalse(c.hasRemainedMemory());
    }

    @Test
    void internalDefaultCacheManagerAndExpiry() throws Exception {
        InternalDefaultCacheManager m = InternalDefaultCacheManager.getInstance();
        assertTrue(m.put("advice:k1", "v1"));
        assertEquals("v1", m.get("advice:k1"));
        assertTrue(m.exists("advice:k1"));
        assertTrue(m.remove("advice:k1"));
        assertNull(m.get("advice:k1"));
        assertFalse(m.exists("advice:k1"));

        // The 1000 ms expiry keeps the value after 150 ms, and it must be gone within await's
        // roughly 10 s.
        assertTrue(m.put("advice:k2", "v2", 1000));
        assertEquals("v2", m.get("advice:k2"));
        Thread.sleep(150);
        assertEquals("v2", m.get("advice:k2"));
        await(() -> null == m.get("advice:k2"));

        // at or below cache.local.maxFreeMemory a put is dropped
        InternalDefaultCaffeineCache cache = InternalDefaultCaffeineCache.getInstance();
        // The singleton is shared with other tests, so the original floor is saved and restored in
        // finally.
        Object floor = ReflectionTestUtils.getField(cache, "maxFreeMemory");
        ReflectionTestUtils.setField(cache, "maxFreeMemory", Long.MAX_VALUE);
        try {
            m.put("advice:k3", "v3");
            assertNull(m.get("advice:k3"));
        } finally {
            ReflectionTestUtils.setField(cache, "maxFreeMemory", floor);
        }
    }

    @Test
    void internalDefaultCaffeineCacheReadsItsSettings() throws Exception {
        // 64MB is expected to parse to 64L << 20, which is 67,108,864 bytes.
        String[][] settings = {{"cache.caffeine.maximumSize", "7"}, {"cache.caffeine.expiredMills", "1234"},
                {"cache.local.maxFreeMemory", "64MB"}};
        List<URL> urls = new ArrayList<>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(p).toURI().toURL());
        }
        // a fresh class loader, so the singleton reads the settings set here
        try (URLClassLoader cl = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
            for (String[] kv : settings) {
                System.setProperty(kv[0], kv[1]);
            }
            // The class comes from another loader and cannot be cast to this test's type, so it is
            // reached only through reflection.
            Object cache = cl.loadClass(InternalDefaultCaffeineCache.class.getName()).getMethod("getInstance").invoke(null);
            assertEquals(64L << 20, ReflectionTestUtils.getField(cache, "maxFreeMemory"));
            // Reads the built cache's policy: the maximum should be 7 from maximumSize, and the
            // refresh-after-write duration should be 1234 ms from expiredMills.
            Object policy = ReflectionTestUtils.invokeMethod(ReflectionTestUtils.getField(cache, "mCache"), "policy");
            Object eviction = ((Optional<?>) ReflectionTestUtils.invokeMethod(policy, "eviction")).get();
            assertEquals(7L, (Object) ReflectionTestUtils.invokeMethod(eviction, "getMaximum"));
            Object refresh = ((Optional<?>) ReflectionTestUtils.invokeMethod(policy, "refreshAfterWrite")).get();
            assertEquals(1234L, (Object) ReflectionTestUtils.invokeMethod(refresh, "getExpiresAfter", TimeUnit.MILLISECONDS));
        } finally {
            // Cleared in finally so later singletons in the default loader are not built with
            // these values.
            for (String[] kv : settings) {
                System.clearProperty(kv[0]);
            }
        }
    }
}
