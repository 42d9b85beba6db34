/*
 * Tests utility classes against real inputs: file writes and reads under a lock held by a separate
 * JVM, YAML flattening to properties, and bean validation with money and mobile rules. It also
 * covers map-to-bean conversion across many field types, XSS stripping, and SQL-injection
 * detection over nested maps and lists. Files live in a per-test temporary directory that JUnit
 * removes afterwards.
 */
package com.github.welrarex.sword;

import static org.junit.jupiter.api.Assertions.*;

import com.github.welrarex.sword.domain.BaseDO;
import com.github.welrarex.sword.util.SafetyFiles;
import com.github.welrarex.sword.util.SqlUtils;
import com.github.welrarex.sword.util.XssUtil;
import com.github.welrarex.sword.util.javabean.BeanCreator;
import com.github.welrarex.sword.util.javabean.JavaTypeHandlers;
import com.github.welrarex.sword.util.javabean.MapBean;
import com.github.welrarex.sword.util.yml.YmlConfigFile;
import com.github.welrarex.sword.validate.BeanValidator;
import com.github.welrarex.sword.validate.constrains.Mobile;
import com.github.welrarex.sword.validate.constrains.Money;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilJobsTest {

    @TempDir
    Path tmp;

    @Test
    void safetyFilesWriteAndReadNewFile() throws Exception {
        // The parent directories do not exist yet, so a successful write shows they are created.
        File file = tmp.resolve("sub/dir/new.txt").toFile();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 500; i++) sb.append("中文").append(i);   // > 1 KB, characters split across chunks
        assertTrue(SafetyFiles.writeText(file, sb.toString(), "UTF-8"));
        assertEquals(sb.toString(), SafetyFiles.readText(file, "UTF-8"));
        // A shorter rewrite must replace the whole file, leaving none of the longer text behind.
        assertTrue(SafetyFiles.writeText(file, "short", "UTF-8"));
        assertEquals("short", SafetyFiles.readText(file, "UTF-8"));
        // A missing file raises FileNotFoundException rather than returning null or empty text.
        assertThrows(java.io.FileNotFoundException.class, () -> SafetyFiles.readText(tmp.resolve("none").toFile(), "UTF-8"));

        // another process holds an exclusive lock: the write is skipped without losing the text, the read fails
        Process holder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), LockHolder.class.getName(), file.getPath()).start();
        try {
            // Blocks until the child prints its line, so the lock is certainly held before the
            // checks run.
            assertEquals("locked", new java.io.BufferedReader(new java.io.InputStreamReader(holder.getInputStream())).readLine());
            assertFalse(SafetyFiles.writeText(file, "other", "UTF-8"));
            assertThrows(java.io.IOException.class, () -> SafetyFiles.readText(file, "UTF-8"));
        } finally {
            // Killing the child and waiting for it releases the lock before the final read, which
            // proves the refused write left "short" intact.
            holder.destroy();
            holder.waitFor();
        }
        assertEquals("short", SafetyFiles.readText(file, "UTF-8"));
    }

    /** Holds an exclusive lock on the file args[0] until it is killed. */
    static class LockHolder {
        public static void main(String[] args) throws Exception {
            // Opening for WRITE and calling lock() waits for an exclusive lock on the whole file.
            try (java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(new File(args[0]).toPath(),
                    java.nio.file.StandardOpenOption.WRITE); java.nio.channels.FileLock lock = ch.lock()) {
                // This line is the handshake the parent reads; the 60-second sleep only bounds how
                // long the lock lives if the parent never kills the process.
                System.out.println("locked");
                Thread.sleep(60000);
            }
        }
    }

    /**
     * Mixes a list holding a scalar and a map, a key with no value, and a key containing a dot;
     * flattening yields five properties.
     */
    static final String YML = "server:\n  port: 8080\nspring:\n  redis:\n    hosts:\n      - h1\n      - port: 7000\n    db:\n"
            + "app.name: 示例\n";

    @Test
    void ymlConfigFileFlattensTextAndFile() throws Exception {
        Properties p = new YmlConfigFile(YML).asProperties();
        assertEquals("8080", p.getProperty("server.port"));
        assertEquals("h1", p.getProperty("spring.redis.hosts[0]"));
        assertEquals("7000", p.getProperty("spring.redis.hosts[1].port"));
        // A key with no value flattens to an empty string, not a missing property.
        assertEquals("", p.getProperty("spring.redis.db"));
        assertEquals("示例", p.getProperty("app.name"));
        assertEquals(5, p.size());

        File f = tmp.resolve("a.yml").toFile();
        Files.write(f.toPath(), YML.getBytes("UTF-8"));
        assertEquals(p, new YmlConfigFile(f).asProperties());
        File empty = tmp.resolve("empty.yml").toFile();
        assertTrue(empty.createNewFile());
        // Unlike blank text, an empty file or a directory is rejected at construction.
        assertThrows(RuntimeException.class, () -> new YmlConfigFile(empty));
        assertThrows(RuntimeException.class, () -> new YmlConfigFile(tmp.toFile()));
        assertTrue(new YmlConfigFile(" ").asProperties().isEmpty());
        // Malformed YAML given as text fails only when asProperties parses it, with BizException.
        assertThrows(BizException.class, () -> new YmlConfigFile("a: [1,").asProperties());
    }

    public static class Payment {
        @Money(message = "bad money") public Object amount;
        @Mobile(message = "bad mobile") public String phone;
        Payment(Object amount, String phone) { this.amount = amount; this.phone = phone; }
    }

    @Test
    void beanValidatorWithMoneyAndMobile() {
        assertTrue(BeanValidator.validate(new Payment("12.50", "13812345678")).isEmpty());
        // A BigDecimal amount passes, and a null phone is not flagged by the mobile rule.
        assertTrue(BeanValidator.validate(new Payment(new BigDecimal("3"), null)).isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("bad money", "bad mobile")),
                new HashSet<>(BeanValidator.validate(new Payment("1.234", "12812345678"))));
        // A negative amount fails the money rule.
        assertEquals(Collections.singletonList("bad money"), BeanValidator.validate(new Payment("-1", "19912345678")));
        // An Integer amount passes, while ten digits fail the mobile rule.
        assertEquals(Collections.singletonList("bad mobile"), BeanValidator.validate(new Payment(1, "1381234567")));
        Payment ok = new Payment("0.1", "15500000000");
        // requiredOK returns its argument when it is valid; otherwise it throws BizException
        // carrying the rule's message, here for "1.".
        assertSame(ok, BeanValidator.requiredOK(ok));
        BizException ex = assertThrows(BizException.class, () -> BeanValidator.requiredOK(new Payment("1.", "15500000000")));
        assertEquals("bad money", ex.getMessage());
    }

    /**
     * One field per supported type, with no setters of its own, so conversion must write the
     * fields directly. The enclosing test class reads them directly too.
     */
    public static class Sample extends BaseDO {
        private int i; private Integer boxed; private long l; private short s; private byte b; private double d;
        private float f; private boolean flag; private char c; private String name; private java.sql.Date day;
        private Timestamp ts; private Time time; private BigDecimal price;
        public int getI() { return i; }
        public Integer getBoxed() { return boxed; }
        public boolean isFlag() { return flag; }
        public Timestamp getTs() { return ts; }
    }

    @Test
    void mapBeanAndBeanCreatorConvertFieldTypes() throws Exception {
        Date when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2019-03-21 08:58:58");
        // Arguments alternate key and value. The pair with a null key causes no error, and the
        // date text matches the yyyy-MM-dd HH:mm:ss pattern.
        BaseDO base = MapBean.create("version", "12", "gmtCreate", "2019-03-21 08:58:58", "creator", "bob", null, "x")
                .format(BaseDO.class);
        assertEquals(Long.valueOf(12), base.getVersion());
        assertEquals(when, base.getGmtCreate());
        assertEquals("bob", base.getCreator());
        assertNull(base.getGmtModify());
        assertNotNull(base.getAttributesMap());
        // An odd number of arguments cannot form pairs and is rejected.
        assertThrows(RuntimeException.class, () -> MapBean.create("odd"));

        Sample s = MapBean.create("i", "3", "boxed", "4", "l", "5", "s", "6", "b", "7", "d", "1.5", "f", "2.5",
                "flag", "true", "c", "xyz", "name", "n", "day", "2019-03-21", "ts", "2019-03-21 08:58:58",
                "time", "08:58:58", "version", "bad").format(Sample.class);
        assertEquals(3, s.i); assertEquals(Integer.valueOf(4), s.boxed); assertEquals(5L, s.l);
        assertEquals(6, s.s); assertEquals(7, s.b); assertEquals(1.5, s.d); assertEquals(2.5f, s.f);
        // The char field takes the first character of "xyz".
        assertTrue(s.flag); assertEquals('x', s.c); assertEquals("n", s.name);
        assertEquals(java.sql.Date.valueOf("2019-03-21"), s.day);
        assertEquals(new Timestamp(when.getTime()), s.ts);
        assertEquals(Time.valueOf("08:58:58"), s.time);
        assertNull(s.getVersion(), "unparsable text leaves the field empty");

        // toMap exposes field values, and toEntity maps them back, also filling the inherited
        // gmtCreate from a Date.
        Map<String, Object> map = BeanCreator.toMap(s);
        assertEquals(3, map.get("i"));
        map.put("gmtCreate", when);
        Sample back = BeanCreator.toEntity(Sample.class, map);
        assertEquals(3, back.i); assertEquals(s.ts, back.ts); assertEquals(when, back.getGmtCreate());
        // An empty map leaves primitive fields at their defaults.
        assertEquals(0, BeanCreator.toEntity(Sample.class, new HashMap<>()).i);

        // the *Handler conversions, as the MyBatis operator fill uses them
        JavaTypeHandlers.setBeanField(s, "price", "12.30");
        // Text that does not parse as an Integer leaves the field null.
        JavaTypeHandlers.setBeanField(s, "boxed", "x");
        JavaTypeHandlers.setBeanField(s, "creator", "amy");
        JavaTypeHandlers.setBeanField(s, "ts", "2019-03-21 08:58:58");
        assertEquals(new BigDecimal("12.30"), s.price);
        assertNull(s.boxed);
        assertEquals("amy", s.getCreator());
        assertEquals(new Timestamp(when.getTime()), s.getTs());
    }

    @Test
    void xssAndSqlInjection() {
        // The script element is dropped along with its body, onclick is removed and style is kept.
        assertEquals("<b style=\"color:red\">hi</b>",
                XssUtil.stripXss("<script>alert(1)</script><b style=\"color:red\" onclick=\"x()\">hi</b>"));
        // A javascript: href is removed while the tag and its text stay.
        assertEquals("<a>x</a>", XssUtil.stripXss("<a href=\"javascript:alert(1)\">x</a>"));
        assertNull(XssUtil.stripXss(null));

        assertTrue(SqlUtils.isInject("1 or 1=1"));
        assertTrue(SqlUtils.isInject("x; drop table t"));
        assertTrue(SqlUtils.isInject("%27%20or%201%3D1"), "url-encoded quote");
        assertFalse(SqlUtils.isInject("hello world"));
        // "selection" contains "select" but is not flagged, so a keyword inside a longer word is
        // not a match.
        assertFalse(SqlUtils.isInject("selection"));

        Map<String, Object> nested = new LinkedHashMap<>();
        nested.put("a", "fine");
        nested.put("n", Collections.singletonMap("q", "select * from t"));
        // Nested maps are searched, and the returned pair's value is the offending string.
        assertEquals("select * from t", SqlUtils.isMapParamInject(nested).getValue());
        Map<String, Object> list = Collections.singletonMap("l", Arrays.asList("ok", 3, "drop table x"));
        // List items are checked one by one; the non-string 3 does not stop the scan.
        assertTrue(SqlUtils.isMapParamInject(list).getKey());
        assertEquals("drop table x", SqlUtils.isMapParamInject(list).getValue());
        Map<String, Object> later = new LinkedHashMap<>();
        later.put("safe", Collections.singletonMap("q", "fine"));
        later.put("bad", "delete from t");
        assertEquals("delete from t", SqlUtils.isMapParamInject(later).getValue(), "values after a safe nested map");
        Map<String, Object> items = Collections.singletonMap("l", Arrays.asList(Collections.singletonMap("q", "ok"), "exec xp"));
        assertTrue(SqlUtils.isMapParamInject(items).getKey(), "items after a safe map in a list");
        assertFalse(SqlUtils.isMapParamInject(Collections.singletonMap("a", "fine")).getKey());
        // A null map yields a pair whose key is false.
        assertFalse(SqlUtils.isMapParamInject(null).getKey());
    }
}
