/*
 * Checks several domain helpers: ResultDO factories and their messages, page-query arithmetic and
 * ordering, BaseDO attribute text, ContextParam parameters, the two thread-bound user holders,
 * random label drawing and mock registration. The holder check also clears its thread-local state
 * so that later tests on the same thread start empty.
 */
package com.github.welrarex.sword;

import static org.junit.jupiter.api.Assertions.*;

import com.github.welrarex.sword.core.mock.MockMethodHolder;
import com.github.welrarex.sword.core.mock.MockMethodInvocation;
import com.github.welrarex.sword.domain.*;
import com.github.welrarex.sword.domain.dto.range.DateTimeRange;
import com.github.welrarex.sword.domain.enumtype.BasicMessage;
import com.github.welrarex.sword.util.data.LabelData;
import com.github.welrarex.sword.web.holder.AdminUserHolder;
import com.github.welrarex.sword.web.holder.AppUserHolder;

import java.util.*;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class DomainJobsTest {

    @Test
    void resultDoFactories() {
        // Failing with a known code fills in that code's message from BasicMessage; an unknown
        // code such as 987654 leaves the message null.
        ResultDO<Object> nf = ResultDO.failure(BasicMessage.NOT_FOUND.getCode());
        assertEquals(BasicMessage.NOT_FOUND.getMessage(), nf.getMessage());
        assertFalse(nf.isSuccess());
        assertNull(ResultDO.failure(987654).getMessage());
        ResultDO<Object> fatal = ResultDO.fatal();
        assertEquals(BasicMessage.FATAL.getCode(), fatal.getCode());
        assertEquals(BasicMessage.FATAL.getMessage(), fatal.getMessage());
        // Both the entry and the code are kept, and the message is still looked up from the code.
        ResultDO<List<String>> withEntry = ResultDO.failure(Arrays.asList("e"), BasicMessage.UN_LOGINED.getCode());
        assertEquals(BasicMessage.UN_LOGINED.getMessage(), withEntry.getMessage());
        assertEquals(Arrays.asList("e"), withEntry.getEntry());
        ResultDO<Object> mc = ResultDO.failure(BasicMessage.LOGIN_INVALID);
        assertEquals(BasicMessage.LOGIN_INVALID.getCode(), mc.getCode());
        assertEquals(BasicMessage.LOGIN_INVALID.getMessage(), mc.getMessage());
        ResultDO<String> ok = ResultDO.success("v", 7);
        assertTrue(ok.isSuccess());
        assertEquals(7, ok.getCode());
        assertEquals(ResultDO.SUCCESS_MESSAGE, ok.getMessage());
        // result(false, msg) uses FAILURE_CODE with the given message; result(true, ...) puts true
        // in the entry.
        ResultDO<Boolean> no = ResultDO.result(false, "why");
        assertEquals(ResultDO.FAILURE_CODE, no.getCode());
        assertEquals("why", no.getMessage());
        assertTrue(ResultDO.result(true, "why").getEntry());
        // The lookup map holds one entry per constant.
        assertEquals(BasicMessage.values().length, BasicMessage.map().size());
    }

    @Test
    void pageQueryPagingAndOrderBy() {
        SimplePageQuery q = new SimplePageQuery();
        // Out-of-range input is corrected: page 0 becomes 1, and a negative size becomes
        // DEFAULT_PAGE_SIZE.
        q.setPageNo(0);
        q.setPageSize(-5);
        assertEquals(1, q.getPageNo());
        assertEquals(SimplePageQuery.DEFAULT_PAGE_SIZE, q.getPageSize());
        q.setPageNo(3);
        q.setPageSize(20);
        // start = (pageNo - 1) * pageSize = (3 - 1) * 20 = 40, and limit equals the page size.
        assertEquals(40, q.getStart());
        assertEquals(20, q.getLimit());
        assertNull(q.getOrderByList());
        // false maps to ASC and true to DESC, and entries keep the order they were added in; the
        // list is null until the first add.
        q.addOrderBy("priority", false);
        q.addOrderBy("created_time", true);
        assertEquals("priority", q.getOrderByList().get(0).getKey());
        assertEquals("ASC", q.getOrderByList().get(0).getValue());
        assertEquals("created_time", q.getOrderByList().get(1).getKey());
        assertEquals("DESC", q.getOrderByList().get(1).getValue());

        DomainEntityQuery dq = new DomainEntityQuery(2, 5);
        // The constructor takes page 2 and size 5, so start = (2 - 1) * 5 = 5.
        assertEquals(5, dq.getStart());
        Date now = new Date();
        dq.setGmtCreateRange(new DateTimeRange(new Date(0), now));
        assertEquals(now, dq.getGmtCreateRange().getEnd());
        assertTrue(dq.toString().startsWith("DomainEntityQuery:"));
        assertTrue(dq.toString().contains("pageSize"));
    }

    @Test
    void baseDoAttributesRoundTrip() {
        BaseDO d = new BaseDO();
        d.addAttribute("b", 2);
        d.addAttribute("a", "x");
        String text = d.getAttributes();
        // Keys come out sorted ("a" before "b") whatever the insertion order.
        assertEquals("{\"a\":\"x\",\"b\":2}", text);
        BaseDO e = new BaseDO();
        e.setAttributes(text);
        assertEquals("x", e.attr("a"));
        assertEquals(2, e.attr("b"));
        e.setAttributes("{\"zeta\":2,\"alpha\":1}");
        e.addAttribute("mid", 3);
        // Replacing from text and then adding still gives sorted, stable output.
        assertEquals("{\"alpha\":1,\"mid\":3,\"zeta\":2}", e.getAttributes(), "stable text after a round trip");
        e.setAttributes(text);
        // Blank text leaves the previous two attributes in place instead of clearing them.
        e.setAttributes(" ");
        assertEquals(2, e.getAttributesMap().size());
        // clearAttributesMap returns how many entries it removed.
        assertEquals(2, e.clearAttributesMap());
        assertNull(e.attr("a"));
        e.setCreator("bob");
        assertTrue(e.toString().startsWith("BaseDO:"));
        assertTrue(e.toString().contains("bob"));
    }

    @Test
    void contextParamCarriesParams() {
        ContextParam<String> cp = new ContextParam<>("t");
        // The map stays null until the first getParam call creates it.
        assertNull(cp.getParamMap());
        assertNull(cp.getParam("k"));
        assertNotNull(cp.getParamMap());
        cp.addParam("n", 5);
        Integer n = cp.getParam("n");
        assertEquals(5, n);
        cp.removeParam("n");
        assertTrue(cp.getParamMap().isEmpty());
        assertEquals("t", cp.getTarget());
    }

    /**
     * Minimal user object; the holders report its id, and a null id counts as an invalid login.
     */
    public static class User {
        private Long id;
        User(Long id) { this.id = id; }
    }

    @Test
    void userHoldersAndTheirErrors() {
        // Both holders must meet the same contract, so one helper checks each through method
        // references.
        checkHolder(AdminUserHolder::set, AdminUserHolder::remove, AdminUserHolder::get, AdminUserHolder::getCurrentUserId);
        checkHolder(AppUserHolder::set, AppUserHolder::remove, AppUserHolder::get, AppUserHolder::getCurrentUserId);
    }

    private void checkHolder(Consumer<Object> set, Runnable remove, Supplier<Object> get,
            java.util.function.Function<Boolean, Object> userId) {
        // Starts from an empty holder in case an earlier test on this thread left a user behind.
        remove.run();
        try {
            assertNull(get.get());
            // With required false, a missing user gives null. With true it throws UN_LOGINED, and
            // a user whose id is null throws LOGIN_INVALID.
            assertNull(userId.apply(false));
            assertEquals(BasicMessage.UN_LOGINED.getCode(), assertThrows(BizException.class, () -> userId.apply(true)).getCode());
            set.accept(new User(null));
            assertEquals(BasicMessage.LOGIN_INVALID.getCode(), assertThrows(BizException.class, () -> userId.apply(true)).getCode());
            User u = new User(42L);
            set.accept(u);
            // A null set is ignored, and the previous user stays in place.
            set.accept(null);
            assertSame(u, get.get());
            assertEquals(42L, userId.apply(true));
            Object[] seen = new Object[1];
            // The child thread sees the parent's user, so the value is inherited when the thread
            // is created.
            Thread child = new Thread(() -> seen[0] = get.get());
            child.start();
            child.join();
            assertSame(u, seen[0], "inherited by child threads");
        } catch (InterruptedException e) {
            fail(e);
        } finally {
            // Cleared in finally so the user cannot leak into later tests run on this thread.
            remove.run();
        }
        assertNull(get.get());
    }

    @Test
    void labelDataDrawsEveryLabel() {
        List<String> all = LabelData.allLabelData();
        // There are thirty labels in all. Three thousand draws make it practically certain every
        // label shows up, and brand draws cover exactly the first seven.
        assertEquals(30, all.size());
        Set<String> brands = new HashSet<>();
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < 3000; i++) {
            brands.add(LabelData.nextBrandLabel());
            labels.add(LabelData.nextLabel());
        }
        assertEquals(new HashSet<>(all.subList(0, 7)), brands);
        assertEquals(new HashSet<>(all), labels);
    }

    @Test
    void mockMethodHolderFirstRegistrationWins() {
        MockMethodInvocation first = mock("DomainJobsTest.k", "one");
        // A second registration under the same key does not replace the first.
        MockMethodHolder.register("DomainJobsTest.k", first);
        MockMethodHolder.register("DomainJobsTest.k", mock("DomainJobsTest.k", "two"));
        assertSame(first, MockMethodHolder.match("DomainJobsTest.k"));
        assertEquals("one", MockMethodHolder.match("DomainJobsTest.k").invoke());
        assertNull(MockMethodHolder.match("DomainJobsTest.none"));
    }

    private static MockMethodInvocation mock(String key, Object value) {
        return new MockMethodInvocation() {
            public String getUniqKey() { return key; }
            public Object invoke() { return value; }
        };
    }
}
