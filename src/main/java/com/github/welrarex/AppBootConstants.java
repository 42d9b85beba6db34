/*
 * Static accessors that each look up one setting in the CompositeAppConfigProperties singleton and
 * pass a fallback value. Callers such as the HTTP and SQL monitors can query them per request
 * without holding any state of their own.
 */
package com.github.welrarex;

import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

/**
 * 应用运行期开关与阈值（每次读取配置，修改即时生效）
 */
public final class AppBootConstants {

    private AppBootConstants() {
    }

    /** 日志开关，key 如 "logger.switch.http"，默认关闭 */
    public static boolean isLoggerEnabled(String key) {
        return CompositeAppConfigProperties.getInstance().boolValue(key, false);
    }

    /** 慢 Http 请求告警开关，默认开启 */
    public static boolean isHttpWarn() {
        return CompositeAppConfigProperties.getInstance().boolValue("monitor.http.warn", true);
    }

    /** Http 请求超过该毫秒数视为慢请求，默认 3000 */
    public static long getHttpWarnMills() {
        // Returns a long so it can be compared directly with elapsed milliseconds such as
        // Constants.Contexts.getCurrentInvokeElapsedMillis().
        return CompositeAppConfigProperties.getInstance().longValue("monitor.http.warnMills", 3000L);
    }

    /** SQL 执行异常/慢 SQL 告警开关，默认开启 */
    public static boolean isSqlWarn() {
        return CompositeAppConfigProperties.getInstance().boolValue("monitor.sql.warn", true);
    }

    /** 慢 SQL 不发送告警的 SQL ID（逗号分隔） */
    public static boolean isSkipWarnSqlmap(String sqlId) {
        // Membership test of the given SQL ID against the configured list; e.g. with user.select
        // in monitor.sql.skipWarnSqlmaps, an ID of user.select returns true.
        return BizObjects.contains(CompositeAppConfigProperties.getInstance().arrayValue("monitor.sql.skipWarnSqlmaps"), sqlId);
    }

}
