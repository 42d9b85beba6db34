/*
 * Checks the monitor interceptor on the internalRestTemplate bean against a local HTTP server. It
 * covers trace-header propagation, request and response logging, a WARN alarm for calls over 1000
 * ms, and an exception alarm when the 2.5 s read timeout fires. start and base are static because
 * MybatisInterceptorsTest reuses them for its alarm webhook.
 */
package com.github.welrarex.sword.spring;

import static org.junit.jupiter.api.Assertions.*;

import com.github.welrarex.Constants;
import com.github.welrarex.sword.spring.http.SpringRestTemplateMonitorInterceptor;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.RequestEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = RestTemplateInterceptorsTest.App.class, properties = {
        "logger.switch.http=true", "monitor.http.warnMills=1000", "network.read.timeout=2500"})
@ExtendWith(OutputCaptureExtension.class)
class RestTemplateInterceptorsTest {

    static final BlockingQueue<String> ALARMS = new LinkedBlockingQueue<>();
    static HttpServer server;

    @Autowired
    @Qualifier("internalRestTemplate")
    RestTemplate rest;

    @SpringBootConfiguration
    @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
    static class App {
    }

    /** Local server: /robot receives alarms, any other path sleeps ?ms and answers the trace header it got. */
    static HttpServer start(BlockingQueue<String> alarms) throws IOException {
        // Port 0 lets the OS choose a free port; base reads it back.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handles exchanges concurrently, so an endpoint sleeping for seconds does not delay the
        // alarm posts that arrive meanwhile.
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", ex -> {
            String reply = "{}";
            if (ex.getRequestURI().getPath().equals("/robot")) {
                alarms.add(StreamUtils.copyToString(ex.getRequestBody(), StandardCharsets.UTF_8));
            } else {
                try {
                    // The query is "ms=N"; substring(3) drops "ms=", so "ms=1500" sleeps 1500 ms.
                    Thread.sleep(Long.parseLong(ex.getRequestURI().getQuery().substring(3)));
                } catch (InterruptedException e) {
                    // If interrupted, it returns without sending a response.
                    return;
                }
                // Echoes the trace header it received, which the test compares with its own trace
                // id.
                reply = ex.getRequestHeaders().getFirst(Constants.Contexts.getTraceKey());
            }
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        s.start();
        return s;
    }

    static String base(HttpServer s) {
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    @DynamicPropertySource
    static void props(DynamicPropertyRegistry r) throws IOException {
        server = start(ALARMS);
        r.add("monitor.alarm.dingtalk.webhook", () -> base(server) + "/robot");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void tracedLoggedAndAlarmed(CapturedOutput out) throws Exception {
        String url = base(server) + "/echo?ms=";
        String traceId = Constants.Contexts.currentTraceId();
        // The reply equals the current trace id, showing the interceptor sent it in the trace
        // header.
        assertEquals(traceId, rest.getForObject(url + "0", String.class));
        assertTrue(out.getOut().contains("Http请求=" + url + "0, 请求Method=GET, 请求参数="), out.getOut());
        assertTrue(out.getOut().contains("请求响应=" + traceId));
        // A 0 ms call is under the 1000 ms threshold, so no alarm arrives within 500 ms.
        assertNull(ALARMS.poll(500, TimeUnit.MILLISECONDS));

        // 1500 ms is over the 1000 ms warn threshold but under the 2500 ms read timeout, so the
        // call succeeds and yields one WARN alarm.
        rest.getForObject(url + "1500", String.class);
        String slow = ALARMS.poll(5, TimeUnit.SECONDS);
        assertTrue(slow.contains("#### WARN") && slow.contains("/echo?ms=1500"), slow);

        // read timeout from network.read.timeout (2.5 s, default 10 s): a failing call, also slow
        assertThrows(ResourceAccessException.class, () -> rest.getForObject(url + "4000", String.class));
        // The timed-out call yields two alarms in either order, so both are joined before
        // checking.
        String alarms = ALARMS.poll(5, TimeUnit.SECONDS) + ALARMS.poll(5, TimeUnit.SECONDS);
        assertTrue(alarms.contains("#### Http请求异常") && alarms.contains("SocketTimeoutException"), alarms);

        // without a buffering request factory the caller still gets the body the interceptor logged
        RestTemplate plain = new RestTemplate();
        plain.getInterceptors().add(new SpringRestTemplateMonitorInterceptor());
        // The trace header is set by hand to "t1", and the echo proves the body still reaches the
        // caller.
        assertEquals("t1", plain.exchange(RequestEntity.get(URI.create(url + "0"))
                .header(Constants.Contexts.getTraceKey(), "t1").build(), String.class).getBody());
    }
}
