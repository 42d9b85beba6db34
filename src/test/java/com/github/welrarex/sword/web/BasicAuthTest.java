/*
 * Drives the basic-auth interceptor and the distributed invoke limit through MockMvc, against a
 * minimal Boot app whose controller has one guarded, one free and one limited endpoint. Both tests
 * swap the private redisAbility field of the RedisAwarer singleton by reflection and put the saved
 * value back in finally, because that singleton is state shared with every other test. With the
 * field set to null, the test expects a session attribute to decide login. With a Redis ability
 * set, encrypted cookies are checked against a record the test writes to Redis.
 */
package com.github.welrarex.sword.web;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.annotation.InvokeLimited;
import com.github.welrarex.sword.cache.redis.RedisAbility;
import com.github.welrarex.sword.cache.redis.RedisAwarer;
import com.github.welrarex.sword.web.interceptor.BasicAuthInterceptor;
import com.github.welrarex.toolbox.ToolBox;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The cryptor key given here must equal the string that encrypt() hashes, or no cookie built by
 * this test could be decrypted.
 */
@SpringBootTest(classes = BasicAuthTest.App.class, properties = "system.configs.security.cryptor-key=swtest-key")
@AutoConfigureMockMvc
class BasicAuthTest {

    /**
     * The stored Redis digest is built from all three values, and call() sends UA on every
     * request, so changing any one of them breaks the good-cookie case.
     */
    static final String ACCOUNT = "swtest:web:u1", LOGIN_TIME = "1700000000000", UA = "swtest-agent";

    @Autowired
    MockMvc mvc;
    @Autowired
    StringRedisTemplate redis;

    MockHttpServletResponse call(MockHttpServletRequestBuilder req) throws Exception {
        return mvc.perform(req.header("User-Agent", UA)).andReturn().getResponse();
    }

    void assertLogin(MockHttpServletResponse resp) {
        assertEquals(302, resp.getStatus());
        assertEquals("/system/basicAuth/login?redirectURL=" + ToolBox.Web.encodeURL("http://localhost/ba/in", "UTF-8"),
                resp.getRedirectedUrl());
    }

    @Test
    void sessionLoginWithin30Minutes() throws Exception {
        Object saved = ReflectionTestUtils.getField(RedisAwarer.getInstance(), "redisAbility");
        // Null here leaves the interceptor no Redis ability, so login depends on the session
        // attribute alone.
        ReflectionTestUtils.setField(RedisAwarer.getInstance(), "redisAbility", null);
        try {
            assertLogin(call(get("/ba/in")));
            assertEquals("in", call(get("/ba/in").sessionAttr(BasicAuthInterceptor.SESSION_ATTR_basicAuthLogin,
                    System.currentTimeMillis())).getContentAsString());
            // 1801_000 ms is 30 minutes and 1 second ago, one second past 1800000 ms, so the
            // session login must have expired.
            assertLogin(call(get("/ba/in").sessionAttr(BasicAuthInterceptor.SESSION_ATTR_basicAuthLogin,
                    System.currentTimeMillis() - 1801_000L)));
            // /ba/free has no @BasicAuth, so it answers without any login.
            assertEquals("free", call(get("/ba/free")).getContentAsString());
        } finally {
            ReflectionTestUtils.setField(RedisAwarer.getInstance(), "redisAbility", saved);
        }
    }

    @Test
    void redisCookieLoginAndDistributedInvokeLimit() throws Exception {
        Object saved = ReflectionTestUtils.getField(RedisAwarer.getInstance(), "redisAbility");
        ReflectionTestUtils.setField(RedisAwarer.getInstance(), "redisAbility", new RedisAbility("stringRedisTemplate", redis));
        String key = "basicAuth:users:" + ACCOUNT;
        // Record format is account|loginTime|md5(account:loginTime:UA), for example
        // "swtest:web:u1|1700000000000|" followed by the MD5 of
        // "swtest:web:u1:1700000000000:swtest-agent".
        redis.opsForValue().set(key, ACCOUNT + "|" + LOGIN_TIME + "|"
                + ToolBox.MD5.getMd5(ACCOUNT + ":" + LOGIN_TIME + ":" + UA));
        try {
            String good = encrypt(Base64.getEncoder().encodeToString(("CHANGE_ME<=>" + ACCOUNT).getBytes(StandardCharsets.UTF_8)));
            Cookie time = new Cookie(BasicAuthInterceptor.BA_CKEY_LOGIN_TIME, LOGIN_TIME);
            assertEquals("in", call(get("/ba/in").cookie(new Cookie(BasicAuthInterceptor.BA_CKEY_ACCOUNT, good), time)).getContentAsString());
            // Without the login-time cookie the digest cannot be rebuilt, so the request is sent
            // to login.
            assertLogin(call(get("/ba/in").cookie(new Cookie(BasicAuthInterceptor.BA_CKEY_ACCOUNT, good))));
            // A leading "x" shifts the URL-safe Base64 text, so it no longer decrypts to the
            // account.
            assertLogin(call(get("/ba/in").cookie(new Cookie(BasicAuthInterceptor.BA_CKEY_ACCOUNT, "x" + good), time)));
            String badSalt = encrypt(Base64.getEncoder().encodeToString(("WRONG<=>" + ACCOUNT).getBytes(StandardCharsets.UTF_8)));
            assertLogin(call(get("/ba/in").cookie(new Cookie(BasicAuthInterceptor.BA_CKEY_ACCOUNT, badSalt), time)));
            // Only the User-Agent differs, so the digest fails to match the stored one.
            assertLogin(call(get("/ba/in").header("User-Agent", "other").cookie(new Cookie(BasicAuthInterceptor.BA_CKEY_ACCOUNT, good), time)));

            // Sleeps until 10 ms past the next whole second, giving the three calls the most room
            // to share one second. At a remainder of 437 ms it sleeps 573 ms.
            Thread.sleep(1010 - System.currentTimeMillis() % 1000);
            assertEquals("ok", call(get("/ba/limited")).getContentAsString());
            assertEquals("ok", call(get("/ba/limited")).getContentAsString());
            // With limit = 2 the third call is refused. MockMvc rethrows the unhandled handler
            // exception, and the BizException is its cause.
            Exception refused = assertThrows(Exception.class, () -> call(get("/ba/limited")));
            assertTrue(refused.getCause() instanceof BizException, refused.toString());
        } finally {
            // Removes the record so no login data stays in Redis after the test.
            redis.delete(key);
            ReflectionTestUtils.setField(RedisAwarer.getInstance(), "redisAbility", saved);
        }
    }

    /**
     * AES-128/CBC/PKCS5 with the first 16 bytes of SHA-256 of the key and a zero IV. The output is
     * IV plus ciphertext in unpadded URL-safe Base64. The 25-byte plaintext becomes 36 Base64
     * chars, then 48 cipher bytes, then 64 bytes in all, then 86 characters.
     */
    static String encrypt(String plain) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("swtest-key".getBytes(StandardCharsets.UTF_8)), 16);
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(16 + data.length).put(iv).put(data).array());
    }

    /**
     * The DataSource auto-configuration is excluded so no database is needed. Only Ctl is imported
     * as a controller.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
    @Import(Ctl.class)
    static class App {
    }

    @RestController
    public static class Ctl {
        @BasicAuth
        @GetMapping("/ba/in")
        public String in() {
            return "in";
        }

        @GetMapping("/ba/free")
        public String free() {
            return "free";
        }

        @GetMapping("/ba/limited")
        @InvokeLimited(limit = 2, type = InvokeLimited.InvokeLimitedType.DISTRIBUTED)
        public String limited() {
            return "ok";
        }
    }
}
