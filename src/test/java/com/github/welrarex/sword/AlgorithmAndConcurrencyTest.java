/*
 * Exercises password hashing, in-memory paging and two concurrency helpers through their public
 * calls. It checks results, ordering and the errors raised for bad input.
 */
package com.github.welrarex.sword;

import static org.junit.jupiter.api.Assertions.*;

import com.github.welrarex.sword.algorithm.crypt.PBKDF2;
import com.github.welrarex.sword.algorithm.page.PageInMemory;
import com.github.welrarex.sword.algorithm.page.SimpleFrontPage;
import com.github.welrarex.sword.core.concurrent.ForkJoinExecutor;
import com.github.welrarex.sword.core.concurrent.MultiThreadExecutor;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class AlgorithmAndConcurrencyTest {

    @Test
    void pbkdf2EncryptsAndAuthenticates() {
        String enc = new PBKDF2().encrypt("s3cret");
        // another default instance may pick another algorithm: the credential names its own
        assertTrue(new PBKDF2().authenticate("s3cret", enc));
        assertFalse(new PBKDF2().authenticate("s3cret!", enc));

        // Fixed algorithm and 2000 iterations; the output starts with the algorithm name in
        // braces, followed by a second braced part.
        PBKDF2 sha256 = new PBKDF2(PBKDF2.PBKDF2_HMAC_SHA256, 2000);
        String enc2 = sha256.encrypt("密码123");
        assertTrue(enc2.startsWith("{" + PBKDF2.PBKDF2_HMAC_SHA256 + "}{"));
        assertNotEquals(enc2, sha256.encrypt("密码123"), "fresh salt each time");
        assertTrue(sha256.authenticate("密码123", enc2));
        assertFalse(sha256.authenticate("密码12", enc2));
        // Malformed stored text and a null password both make authentication return false rather
        // than throw.
        assertFalse(sha256.authenticate("密码123", "garbage"));
        assertFalse(sha256.authenticate(null, enc2));
        // An unsupported algorithm, an iteration count of 999 and an empty password are each
        // rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> new PBKDF2("MD5", 2000));
        assertThrows(IllegalArgumentException.class, () -> new PBKDF2(PBKDF2.PBKDF2_HMAC_SHA1, 999));
        assertThrows(IllegalStateException.class, () -> sha256.encrypt(""));
    }

    @Test
    void pageInMemoryCutsPages() {
        // Values 0..24 in pages of 10: page 2 is 10..19 with more to come, page 3 holds the last
        // five (20..24), and page 4 is empty. A null list gives an empty page.
        List<Integer> all = IntStream.range(0, 25).boxed().collect(Collectors.toList());
        SimpleFrontPage<Integer> p2 = PageInMemory.calPage(all, 2, 10);
        assertEquals(all.subList(10, 20), p2.getList());
        assertTrue(p2.isHasNext());
        SimpleFrontPage<Integer> p3 = PageInMemory.calPage(all, 3, 10);
        assertEquals(all.subList(20, 25), p3.getList());
        assertFalse(p3.isHasNext());
        SimpleFrontPage<Integer> p4 = PageInMemory.calPage(all, 4, 10);
        assertTrue(p4.getList().isEmpty());
        assertFalse(p4.isHasNext());
        assertTrue(PageInMemory.calPage(null, 1, 10).getList().isEmpty());
        assertEquals(all.subList(0, 5), PageInMemory.calPage(all.subList(0, 5), 1, 5).getList());
    }

    @Test
    void forkJoinRunsAllAndKeepsOrder() {
        List<Callable<Integer>> callables = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            final int n = i;
            // The tasks sleep 30, 25, 20, 15, 10 and 5 ms, so later tasks finish first; the result
            // must still follow submission order.
            callables.add(() -> { Thread.sleep(30 - n * 5); return n * n; });
        }
        assertEquals(Arrays.asList(0, 1, 4, 9, 16, 25), ForkJoinExecutor.exec(3, callables));

        AtomicInteger count = new AtomicInteger();
        // The same runnable appears five times; the counter proves each copy ran once.
        List<Runnable> runnables = Collections.nCopies(5, count::incrementAndGet);
        ForkJoinExecutor.execVoid(2, runnables);
        assertEquals(5, count.get());

        Map<String, Callable> multi = new HashMap<>();
        multi.put("a", () -> "A");
        multi.put("b", () -> 2);
        // A null result still gets its key in the returned map.
        multi.put("c", () -> null);
        Map<String, Object> r = ForkJoinExecutor.execMulti(2, multi);
        assertEquals("A", r.get("a"));
        assertEquals(2, r.get("b"));
        assertTrue(r.containsKey("c"));

        // An empty task list is rejected, and a task's exception surfaces from exec as a
        // RuntimeException.
        assertThrows(IllegalArgumentException.class, () -> ForkJoinExecutor.exec(2, new ArrayList<Callable<Object>>()));
        List<Callable<Object>> failing = Arrays.asList(() -> 1, () -> { throw new IllegalStateException("boom"); });
        assertThrows(RuntimeException.class, () -> ForkJoinExecutor.exec(2, failing));
    }

    @Test
    void multiThreadExecutorRunsEveryThread() {
        AtomicInteger count = new AtomicInteger();
        // Runs the action on seven threads; the count checks that each ran exactly once.
        MultiThreadExecutor.executeAsDesorden(count::incrementAndGet, 7);
        assertEquals(7, count.get());

        // every thread must be running at the same time for all of them to pass the latch
        int n = 6;
        CountDownLatch latch = new CountDownLatch(n);
        AtomicInteger together = new AtomicInteger();
        MultiThreadExecutor.executeAtSameTime(() -> {
            latch.countDown();
            try {
                // Counts only threads whose await returned true, meaning all n had counted down
                // within five seconds.
                if (latch.await(5, TimeUnit.SECONDS)) together.incrementAndGet();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, n);
        assertEquals(n, together.get());
    }
}
