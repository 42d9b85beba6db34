/*
 * Times each RestTemplate call that passes through it and brackets the call with Monitors.entry
 * and exit under a key built from the URL's absolute path. When the "logger.switch.http" switch
 * and info logging are both on, it also logs the request, the cost and the response text. A
 * response that has a body is read fully into memory, and the caller gets a ReadBodyResponse that
 * serves those same bytes again. In the finally block, a call slower than the HTTP warn threshold
 * and any failed call each send a DingTalk alarm through the "internalAlarmMonitor" bean.
 * IOExceptions are rethrown unchanged; any other exception becomes a BizException.
 */
package com.github.welrarex.sword.spring.http;

import com.alibaba.fastjson.JSON;
import com.github.welrarex.AppBootConstants;
import com.github.welrarex.monitor.Monitors;
import com.github.welrarex.monitor.component.alarm.AlarmMonitor;
import com.github.welrarex.sword.BizException;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.URL;
import com.github.welrarex.toolbox.spring.BeanFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class SpringRestTemplateMonitorInterceptor implements ClientHttpRequestInterceptor {

    final static Logger log = LoggerFactory.getLogger(SpringRestTemplateMonitorInterceptor.class);

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {

        // The key is "http=>" plus the absolute path. If the URI cannot be parsed, the key ends in
        // a random UUID instead, so each such call gets a separate monitor entry.
        final String opsName = buildMonitorEntryKey(request);
        // Built before execution, so the log and the alarms can still show the headers, query
        // parameters and UTF-8 payload when the call fails.
        final String paramsString = buildHttpRequestParams(request, body);

        boolean success = false;
        String errorMsg = "";
        String respText = "";
        byte[] respBytes = null;
        ClientHttpResponse response;
        long start = System.currentTimeMillis();
        // Stays 0 when execute throws; the finally block then measures the cost from start.
        long cost = 0l;
        try {

            // The matching Monitors.exit is in finally, so it runs on success and on either kind
            // of failure.
            Monitors.entry(opsName);
            response = execution.execute(request, body);
            cost = System.currentTimeMillis() - start;
            if (null != response && null != response.getBody()) {
                // Reads the whole response stream into memory for logging, using the platform
                // default charset; the caller then reads the same bytes.
                respBytes = ToolBox.IO.copyToByteArray(response.getBody());
                respText = new String(respBytes);
            }
            success = true;

        } catch (IOException e) {
            success = false;
            errorMsg = ToolBox.Objects.getStackTrace(e);
            // Rethrown as-is, so callers see the original I/O error; the finally block has already
            // logged it and sent the alarm.
            throw e;
        }  catch (Exception ex) {
            success = false;
            errorMsg = ToolBox.Objects.getStackTrace(ex);
            // The message drops the "http=>" prefix through formatKey, so a key of
            // "http=>/api/users" reads "/api/users".
            throw new BizException("Http请求异常：" + formatKey(opsName) + ", " + ex.getMessage());
        } finally {

            Monitors.exit(opsName, success);
            // On failure cost is still 0, so it is measured here: a start of 1000 and a failure at
            // 1250 give 250 ms.
            cost = cost > 0 ? cost : System.currentTimeMillis() - start;
            if (AppBootConstants.isLoggerEnabled("logger.switch.http") && log.isInfoEnabled()) {
                StringBuilder sbf = new StringBuilder("Http请求={}, 请求Method={}, 请求参数={}, 执行耗时={}ms, 请求响应={}");
                // The sixth placeholder is added only when there is an error. On success the empty
                // errorMsg is passed as an extra String argument, and SLF4J ignores it.
                if (ToolBox.Strings.isNotBlank(errorMsg)) {
                    sbf.append(", 异常信息={}");
                }
                log.info(sbf.toString(), request.getURI().toString(),  request.getMethod(), paramsString, cost, respText, errorMsg);
            }

            // Http请求（RestTemplate）执行时间超过 N 毫秒，则任务该请求是执行超时，发送告警到DingTalk
            if (AppBootConstants.isHttpWarn() && AppBootConstants.getHttpWarnMills() > 0L && cost > AppBootConstants.getHttpWarnMills()) {

                // Reached only when HTTP warnings are on, the threshold is above 0 and the cost
                // exceeds it; for example, a threshold of 3000 and a cost of 3500 alert. The bean
                // is looked up by name on every call.
                AlarmMonitor am = (AlarmMonitor) BeanFactory.getInstance().getBean("internalAlarmMonitor");

                if (null != am && am.isEnabled()) {
                    Date triggerTime = new Date();
                    am.sendDingTalk("WARN", triggerTime,
                            ToolBox.Maps.createStringMap(
                                    "Http请求", request.getURI().toString(),
                                    "请求方法", request.getMethod(),
                                    "请求参数", paramsString,
                                    "执行耗时", ToolBox.Strings.concat(cost, " 毫秒")));
                }
            }

            // Independent of the slow-call branch, so a failed call that also ran too long sends
            // two alarms.
            if (!success) {
                AlarmMonitor am = (AlarmMonitor) BeanFactory.getInstance().getBean("internalAlarmMonitor");
                if (null != am && am.isEnabled()) {
                    Date triggerTime = new Date();
                    // The stack trace is shortened with lessText and a limit of 70 so the DingTalk
                    // message stays brief.
                    am.sendDingTalk("Http请求异常", triggerTime, ToolBox.Maps.createStringMap(
                            "Http请求", request.getURI().toString(),
                            "请求方法", request.getMethod(),
                            "请求参数", paramsString,
                            "异常堆栈", ToolBox.Strings.lessText(errorMsg, 70)));
                }
            }

        }

        // This line is reached only after success, because both catch blocks throw. It returns the
        // original response when no body was read, and otherwise a wrapper over the bytes that
        // were consumed above.
        return null == respBytes ? response : new ReadBodyResponse(response, respBytes);
    }

    /**
     * The response whose body was read for logging, giving the same bytes to the caller.
     */
    static class ReadBodyResponse implements ClientHttpResponse {

        private final ClientHttpResponse response;
        private final byte[] body;

        ReadBodyResponse(ClientHttpResponse response, byte[] body) {
            this.response = response;
            this.body = body;
        }

        @Override
        public HttpStatus getStatusCode() throws IOException {
            return response.getStatusCode();
        }

        @Override
        public int getRawStatusCode() throws IOException {
            return response.getRawStatusCode();
        }

        @Override
        public String getStatusText() throws IOException {
            return response.getStatusText();
        }

        @Override
        public void close() {
            // Closing is delegated, so releasing the underlying response still goes through the
            // original object.
            response.close();
        }

        @Override
        public InputStream getBody() {
            // Each call returns a fresh stream over the cached bytes, so the body can be read more
            // than once.
            return new ByteArrayInputStream(body);
        }

        @Override
        public HttpHeaders getHeaders() {
            return response.getHeaders();
        }
    }

    @SuppressWarnings("unchecked")
    private String buildHttpRequestParams(HttpRequest request, byte[] body) {

        Map<String, Object> paramMap = ToolBox.Maps.newHashMap();
        if (null != request.getHeaders()) {
            paramMap.put("headers", request.getHeaders().toSingleValueMap());
        }
        if (null != request.getURI()) {
            Map<String, String> reqParams = ToolBox.Web.getParamsFromUrl(request.getURI().toString());
            paramMap.put("parameters", reqParams);
        }
        if (null != body) {
            paramMap.put("payload", ToolBox.Strings.newStringUtf8(body));
        }
        return JSON.toJSONString(paramMap);
    }

    String buildMonitorEntryKey(HttpRequest request) {

        try {
            String uri = request.getURI().toString();
            URL url = URL.valueOf(uri);
            return ToolBox.Strings.concat("http", "=>", url.getAbsolutePath());
        } catch (Exception e) {
            log.error("buildMonitorEntryKey error: {}", e.getMessage());
            return ToolBox.Strings.concat("http", "=>", ToolBox.UUID.randomUUID());
        }

    }

    String formatKey(String key) {
        if (ToolBox.Strings.isBlank(key)) {
            return key;
        }
        return ToolBox.Strings.replace(key, ToolBox.Strings.concat("http", "=>"), "");
    }

}
