/*
 * Starts a real server on a random port with the SQL-injection and XSS filters registered in front
 * of a small echo controller, and checks what passes and what is refused. Query parameters and
 * JSON bodies go through both filters before reaching the handlers. The SQL filter's skipUrls init
 * parameter and a system property change its decision per request. The XSS case also checks that a
 * handler failure still surfaces as a 500.
 */
package com.github.welrarex.sword.web;

import static org.junit.jupiter.api.Assertions.*;

import com.github.welrarex.sword.web.filter.SqlInjectFilter;
import com.github.welrarex.sword.web.filter.WebXssFilter;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = WebFiltersTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebFiltersTest {

    static final String SQL = "select name from user";

    @Autowired
    TestRestTemplate rest;

    String post(String url, String json) {
        HttpHeaders h = new HttpHeaders();
        h.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForObject(url, new HttpEntity<>(json, h), String.class);
    }

    @Test
    void sqlInjectFilterRefusesVirulentParamsAndJsonAndKeepsCleanBody() {
        // The URI template encodes the SQL text. The refusal is a JSON body naming the whole
        // matched text under VIRULENCY_WORD with status false, not the echoed value.
        String refused = rest.getForObject("/f/q?q={q}", String.class, SQL);
        assertTrue(refused.contains("\"VIRULENCY_WORD\":\"" + SQL + "\"") && refused.contains("\"status\":false"), refused);
        // The SQL text sits in a nested object, so the body check goes below top-level fields.
        assertTrue(post("/f/body", "{\"a\":{\"b\":\"" + SQL + "\"}}").contains("VIRULENCY_WORD"));
        // A clean body, non-ASCII text included, must still reach the controller intact after the
        // filter has read it.
        assertEquals("{\"a\":\"hello 世界\"}", post("/f/body", "{\"a\":\"hello 世界\"}"));
        // /f/skip maps to the same echo handler but is listed in skipUrls, so the text passes.
        assertEquals(SQL, rest.getForObject("/f/skip?q={q}", String.class, SQL));
        // The context is already running, so the test relies on the filter reading this property
        // at request time. It is cleared in finally so later tests see the default.
        System.setProperty("system.configs.security.sql-enabled", "false");
        try {
            assertEquals(SQL, rest.getForObject("/f/q?q={q}", String.class, SQL));
        } finally {
            System.clearProperty("system.configs.security.sql-enabled");
        }
    }

    @Test
    void xssFilterStripsScriptFromParameters() {
        // The script element and its content are removed while the harmless <b> markup is kept.
        assertEquals("<b>hi</b>", rest.getForObject("/f/q?q={q}", String.class, "<script>alert(1)</script><b>hi</b>"));
        // The handler throws, and the status must stay 500 rather than being hidden by a filter.
        assertEquals(500, rest.getForEntity("/f/fail", String.class).getStatusCodeValue(), "a failure is not dropped");
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
    @Import(Ctl.class)
    static class App {
        @Bean
        FilterRegistrationBean<SqlInjectFilter> sqlInjectFilter() {
            // With no URL patterns added, FilterRegistrationBean maps the filter to every path.
            FilterRegistrationBean<SqlInjectFilter> bean = new FilterRegistrationBean<>(new SqlInjectFilter());
            bean.addInitParameter("skipUrls", "/f/skip");
            return bean;
        }

        @Bean
        FilterRegistrationBean<WebXssFilter> webXssFilter() {
            return new FilterRegistrationBean<>(new WebXssFilter());
        }
    }

    @RestController
    public static class Ctl {
        /**
         * Both paths share one handler so the skipped and unskipped cases differ only in the URL.
         */
        @GetMapping({"/f/q", "/f/skip"})
        public String q(@RequestParam String q) {
            return q;
        }

        @GetMapping("/f/fail")
        public String fail() {
            throw new IllegalStateException("fail");
        }

        @PostMapping("/f/body")
        public Map<String, Object> body(@RequestBody Map<String, Object> body) {
            return body;
        }
    }
}
