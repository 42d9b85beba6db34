/*
 * Runs a real server on a random port and checks the request pipeline around a controller that
 * extends HttpController, whose request and response fields the handlers use. Trace IDs arrive as
 * a header, land in the MDC and are carried by the internal RestTemplate to the next call. The
 * per-path monitor counts web calls. Not-found, @WithApiResult, @IgnoreApiResult, @InvokeLimited,
 * @Trace and MvcExceptionHandler each shape the answer as JSON, JSONP or an HTML page. Log output
 * is captured so the @Trace log lines can be asserted.
 */
package com.github.welrarex.sword.web;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.welrarex.Constants;
import com.github.welrarex.monitor.Monitors;
import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.annotation.IgnoreApiResult;
import com.github.welrarex.sword.annotation.InvokeLimited;
import com.github.welrarex.sword.annotation.Trace;
import com.github.welrarex.sword.annotation.WithApiResult;
import com.github.welrarex.sword.domain.enumtype.BasicMessage;
import com.github.welrarex.sword.web.mvc.MvcExceptionHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = WebPipelineTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class WebPipelineTest {

    @Autowired
    TestRestTemplate rest;

    /**
     * Headers are taken as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
     * on the last name.
     */
    ResponseEntity<String> call(String url, String... headers) {
        HttpHeaders h = new HttpHeaders();
        for (int i = 0; i < headers.length; i += 2) {
            h.add(headers[i], headers[i + 1]);
        }
        return rest.exchange(url, HttpMethod.GET, new HttpEntity<>(h), String.class);
    }

    String get(String url, String... headers) {
        return call(url, headers).getBody();
    }

    @Test
    void traceIdReachesMdcAndOutgoingCallsAndMonitorsCount() {
        String key = Constants.Contexts.getTraceKey();
        // Takes a baseline because the monitor counter is shared with the other tests in this
        // context.
        long calls = Monitors.get("web=>/t/echo").getCalls();
        // /t/hop calls /t/echo through the internal RestTemplate, and echo writes the MDC trace
        // ID. Getting "swtrace01" back shows the header reached the MDC on both hops.
        assertEquals("swtrace01", get("/t/hop", key, "swtrace01"));
        // With no trace header a new ID is made, longer than 8 chars and not the earlier one.
        String fresh = get("/t/echo");
        assertTrue(fresh.length() > 8 && !fresh.equals("swtrace01"), fresh);
        // +2: one echo call comes from the hop, one is direct.
        assertEquals(calls + 2, Monitors.get("web=>/t/echo").getCalls());
    }

    @Test
    void notFoundAnswersJsonForAjaxAndPageForBrowser() {
        // X-Requested-With marks the request as AJAX, so the unknown path answers JSON with
        // NOT_FOUND's code.
        JSONObject json = JSON.parseObject(get("/t/none", "X-Requested-With", "XMLHttpRequest"));
        assertEquals(BasicMessage.NOT_FOUND.getCode(), json.getIntValue("code"));
        assertFalse(json.getBooleanValue("status"));
        // A browser-style Accept instead gets an HTML page holding the expected not-found text.
        ResponseEntity<String> page = call("/t/none", "Accept", "text/html");
        assertTrue(page.getHeaders().getContentType().toString().startsWith("text/html"));
        assertTrue(page.getBody().contains("<html") && page.getBody().contains("受访问资源不存在"), page.getBody());
    }

    @Test
    void controllerAnnotations(CapturedOutput out) {
        // @WithApiResult wraps the return value as data with status true.
        JSONObject ok = JSON.parseObject(get("/t/api?n=1"));
        assertTrue(ok.getBooleanValue("status"));
        assertEquals("v1", ok.getString("data"));
        // The BizException becomes code 1003 with its message, which the test expects for
        // READ_ONLY_ROLE.
        JSONObject biz = JSON.parseObject(get("/t/api?n=-1"));
        assertEquals(1003, biz.getIntValue("code"));
        assertEquals("只读", biz.getString("message"));
        // n = 0 makes 1 / n throw ArithmeticException, which answers with FATAL's code and status
        // false.
        JSONObject fatal = JSON.parseObject(get("/t/api?n=0"));
        assertEquals(BasicMessage.FATAL.getCode(), fatal.getIntValue("code"));
        assertFalse(fatal.getBooleanValue("status"));
        // With both annotations present, @IgnoreApiResult wins and the plain string comes back
        // unwrapped.
        assertEquals("raw", get("/t/raw"));

        assertEquals("ok", get("/t/limited"));
        assertEquals("ok", get("/t/limited"));
        // The third call within the limit of 2 answers a JSON refusal here instead of reaching the
        // client as an exception.
        assertTrue(get("/t/limited").contains("\"status\":false"));

        // The trace ID sent here must show up in the captured start and end log lines.
        assertEquals("t", get("/t/trace", Constants.Contexts.getTraceKey(), "swtrace02"));
        assertTrue(out.getOut().contains("Trace start") && out.getOut().contains("Trace end")
                && out.getOut().contains("swtrace02"));
    }

    @Test
    void exceptionHandlerAnswersJsonJsonpAndExceptionView() {
        JSONObject json = JSON.parseObject(get("/t/biz"));
        assertEquals(1003, json.getIntValue("code"));
        assertEquals("只读", json.getString("message"));
        assertTrue(get("/t/biz?callback=cb").startsWith("/**/cb({"));
        // page() has no @ResponseBody, so the handler renders an error view, and the message's
        // angle brackets must arrive HTML-escaped.
        String html = get("/t/page", "Accept", "text/html");
        assertTrue(html.contains("<html") && html.contains("页面&lt;出错&gt;"), html);
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
    @Import(Ctl.class)
    static class App {
        @Bean
        MvcExceptionHandler mvcExceptionHandler() {
            return new MvcExceptionHandler();
        }
    }

    @Controller
    public static class Ctl extends HttpController {
        /**
         * The test expects this qualified template to carry the trace header on outgoing calls.
         */
        @Autowired
        @Qualifier("internalRestTemplate")
        RestTemplate restTemplate;

        @GetMapping("/t/hop")
        @ResponseBody
        public String hop() {
            // The local port is the random one the test server picked, so the hop stays on this
            // server.
            return restTemplate.getForObject("http://127.0.0.1:" + request.getLocalPort() + "/t/echo", String.class);
        }

        @GetMapping("/t/echo")
        @ResponseBody
        public void echo() throws Exception {
            // Writes straight to the response, so the MDC value itself is the body. This relies on
            // a trace ID always being present.
            response.getWriter().write(MDC.get(Constants.Contexts.getTraceKey()));
        }

        @GetMapping("/t/api")
        @ResponseBody
        @WithApiResult
        public Object api(@RequestParam int n) {
            if (n < 0) {
                throw new BizException(BasicMessage.READ_ONLY_ROLE, "只读");
            }
            // 0 gives 1 / 0, an ArithmeticException. Any positive n gives "v" + n, for example
            // "v1".
            return 0 == n ? 1 / n : "v" + n;
        }

        @GetMapping("/t/raw")
        @ResponseBody
        @WithApiResult
        @IgnoreApiResult
        public Object raw() {
            return "raw";
        }

        @GetMapping("/t/limited")
        @ResponseBody
        @InvokeLimited(limit = 2)
        public String limited() {
            return "ok";
        }

        @GetMapping("/t/trace")
        @ResponseBody
        @Trace
        public String trace() {
            return "t";
        }

        @GetMapping("/t/biz")
        @ResponseBody
        public String biz() {
            throw new BizException(BasicMessage.READ_ONLY_ROLE, "只读");
        }

        @GetMapping("/t/page")
        public String page() {
            throw new BizException("页面<出错>");
        }
    }
}
