/*
 * Builds a markdown alert from a title, a time and key/value lines and posts it as JSON to a
 * DingTalk robot webhook read from configuration. sendDingTalk assembles the body on the caller's
 * thread and hands the HTTP POST to the executor from ExecutorServiceInstance, so the caller does
 * not do the network call itself. post opens an HttpURLConnection with the default timeouts,
 * writes the body, reads the reply and logs any failure. The webhook is looked up on every call,
 * so setting or clearing it takes effect without a restart.
 */
package com.github.welrarex.monitor.component.alarm;

import com.alibaba.fastjson.JSONObject;
import com.github.welrarex.Constants;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.util.DateUtil;
import com.github.welrarex.sword.util.WebUtil;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.thread.ExecutorServiceInstance;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 告警：以 DingTalk 机器人 markdown 消息发送到 monitor.alarm.dingtalk.webhook 指定的地址
 */
public class AlarmMonitor {

    private static final Logger log = LoggerFactory.getLogger(AlarmMonitor.class);

    static final String WEBHOOK_KEY = "monitor.alarm.dingtalk.webhook";

    /**
     * 配置了 webhook 地址才启用告警
     */
    public boolean isEnabled() {
        return Strings.isNotBlank(webhook());
    }

    /**
     * 异步发送告警，发送失败只记录日志，不影响调用方
     */
    public void sendDingTalk(String title, Date time, Map<String, String> contents) {
        // The URL is read once so that the blank check and the later POST use the same value, even
        // if the setting changes in between.
        final String url = webhook();
        if (Strings.isBlank(url)) {
            return;
        }
        // E.g. title Slow SQL with contents {sql=user.select} gives '#### Slow SQL', then the time
        // and node bullets, then '- **sql**: user.select'. Lines follow the map's iteration order.
        StringBuilder text = new StringBuilder("#### ").append(title).append("\n\n");
        // A null time falls back to the current time.
        text.append("- **告警时间**: ").append(DateUtil.getTimestampFormat(null == time ? new Date() : time)).append("\n");
        text.append("- **告警节点**: ").append(WebUtil.getServerName()).append("\n");
        if (null != contents) {
            for (Map.Entry<String, String> e : contents.entrySet()) {
                text.append("- **").append(e.getKey()).append("**: ").append(e.getValue()).append("\n");
            }
        }
        // This is the DingTalk markdown message shape: msgtype plus a markdown object holding the
        // title and the built text.
        final String body = new JSONObject().fluentPut("msgtype", "markdown")
                .fluentPut("markdown", new JSONObject().fluentPut("title", title).fluentPut("text", text.toString())).toJSONString();
        // The body string is built before submission, so the task does not read the contents map
        // after the caller returns.
        ExecutorServiceInstance.get().execute(() -> post(url, body));
    }

    String webhook() {
        return CompositeAppConfigProperties.getInstance().getValue(WEBHOOK_KEY);
    }

    void post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(Constants.NetworkConfig.NETWORK_DEFAULT_CONNECTION_TIMEOUT);
            conn.setReadTimeout(Constants.NetworkConfig.NETWORK_DEFAULT_READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response completes the exchange; getInputStream throws for an error
            // status, and the catch below logs it.
            try (InputStream in = conn.getInputStream()) {
                String resp = new String(ToolBox.IO.copyToByteArray(in), StandardCharsets.UTF_8);
                if (log.isDebugEnabled()) {
                    log.debug("DingTalk alarm sent: status={}, response={}", conn.getResponseCode(), resp);
                }
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and nothing is rethrown into the
            // executor.
            log.error("DingTalk alarm send failed: url={}, error={}", url, e.getMessage());
        } finally {
            if (null != conn) {
                // disconnect is in finally so the connection is released on both success and
                // failure.
                conn.disconnect();
            }
        }
    }
}
