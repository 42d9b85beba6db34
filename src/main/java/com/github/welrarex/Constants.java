/*
 * Global constants grouped in nested classes: byte-size conversions, network timeouts, labels for
 * cache change types, and Contexts, the per-thread request context. Contexts keeps the request
 * path and start time in ThreadLocals and the trace ID in the SLF4J MDC under a configurable key.
 * A request handler sets these at the start and calls clearCurrentAll at the end so that pooled
 * threads carry no values into the next request.
 */
package com.github.welrarex;

import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

import org.slf4j.MDC;

/**
 * 全局常量与当前线程的请求上下文
 */
public final class Constants {

    private Constants() {
    }

    public static final class MemCapacity {

        /**
         * Multiplies in int, so any input above 2,097,151 KB wraps around; e.g. 64 gives 65,536.
         */
        public static int intBytesOfKB(int kb) {
            return kb * 1024;
        }

        public static long longBytesOfMB(long mb) {
            // Computed entirely in long; e.g. 5 gives 5,242,880.
            return mb * 1024L * 1024L;
        }
    }

    public static final class NetworkConfig {

        /** 默认连接超时（毫秒） */
        public static final Integer NETWORK_DEFAULT_CONNECTION_TIMEOUT = 5000;
        /** 默认读取超时（毫秒） */
        public static final Integer NETWORK_DEFAULT_READ_TIMEOUT = 10000;
    }

    public static final class GeneralCacheChangedType {

        private static final int CHANGED = 1;
        private static final int REMOVED = 2;

        /**
         * Checks for null before unboxing, because comparing a null Integer with an int throws
         * NullPointerException; e.g. 1 gives changed, 3 gives unknown(3) and null gives
         * unknown(null).
         */
        public static String desc(Integer type) {
            if (null != type && CHANGED == type) {
                return "changed";
            }
            if (null != type && REMOVED == type) {
                return "removed";
            }
            return "unknown(" + type + ")";
        }
    }

    /**
     * 当前线程的请求上下文：traceId（保存在 MDC 中）、请求路径、请求开始时间
     */
    public static final class Contexts {

        private static final ThreadLocal<String> CTX_REQ_PATH = new ThreadLocal<String>();
        private static final ThreadLocal<Long> INVOKE_START_MILLIS = new ThreadLocal<Long>();

        /** traceId 在 MDC 与 Http 头中使用的名称，配置项 trace.key，默认 traceId */
        public static String getTraceKey() {
            return CompositeAppConfigProperties.getInstance().getValueOrDefault(new String[] {"trace.key"}, "traceId");
        }

        /** 当前 traceId，MDC 中没有时生成一个并放入 MDC */
        public static String currentTraceId() {
            String traceId = MDC.get(getTraceKey());
            // A value of only spaces counts as missing, so a fresh random ID with its hyphens
            // removed replaces it.
            if (null == traceId || traceId.trim().isEmpty()) {
                traceId = ToolBox.UUID.randomUUID().replace("-", "");
                // Stored back so that later calls on this thread, and log lines reading the MDC,
                // see the same ID.
                MDC.put(getTraceKey(), traceId);
            }
            return traceId;
        }

        public static void setTraceId(String traceId) {
            MDC.put(getTraceKey(), traceId);
        }

        public static void setCtxReqPath(String ctxReqPath) {
            CTX_REQ_PATH.set(ctxReqPath);
        }

        public static void clearCtxReqPath() {
            CTX_REQ_PATH.remove();
        }

        /** 记录当前请求的开始时间 */
        public static void setCurrentInvokeStartMillis(long startMillis) {
            INVOKE_START_MILLIS.set(startMillis);
        }

        /** 自请求开始至今的毫秒数；未记录开始时间时为 0 */
        public static long getCurrentInvokeElapsedMillis() {
            Long start = INVOKE_START_MILLIS.get();
            // E.g. a start recorded at 1,000 with the clock now at 1,250 gives 250.
            return null == start ? 0L : System.currentTimeMillis() - start;
        }

        /** 清除当前线程的全部上下文（含 MDC 中的 traceId） */
        public static void clearCurrentAll() {
            // Removing the entries, rather than setting them to null, lets a pooled thread drop
            // them entirely.
            CTX_REQ_PATH.remove();
            INVOKE_START_MILLIS.remove();
            MDC.remove(getTraceKey());
        }
    }

}
