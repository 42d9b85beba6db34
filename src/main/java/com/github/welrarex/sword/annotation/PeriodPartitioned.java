package com.github.welrarex.sword.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 分库分表标准，按照时间周期进行分库分表
 *
 *    因为分库分表的场景不是所有方法都会用到，所以
 *    一般是指定对象是否开启自动路由的功能 - 可以在 class 级别加上这个注解
 *    也可以在在方法级别加上这个注解 - method 级别相比于class级别优先级更高，
 *    可不加 'rulePattern', 默认是 'history': 周期类型
 * eg:
 *    @PeriodPartitioned(table="task_alerting", field="alerting_time", rulePattern=RulePatternType.MONTH)
 *    public TaskAlerting testAnnotationOnMethodPartitioned(TaskAlerting record) {
 *
 * 如果历史数据不多的情况，一般使用history即可,*_history eg: task_alerting_history
 * 必定会做自动路由的情况
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface PeriodPartitioned {

    /**
     * 周期枚举类型
     */
    enum RulePatternType {

        /**
         * DAY, MONTH and YEAR hold date patterns for the table suffix, such as user_20200101 for
         * DAY.
         */
        DAY("yyyyMMdd"),
        MONTH("yyyyMM"),
        YEAR("yyyy"),
        /**
         * HISTORY holds the literal suffix word rather than a date pattern, giving user_history.
         */
        HISTORY("history");

        /**
         * Set once per constant in the constructor and never changed afterwards.
         */
        private String format;

        RulePatternType(String format) {
            this.format = format;
        }
        public String getFormat() {
            return format;
        }
    }

    /**
     * 周期类型
     */
    RulePatternType rulePattern() default RulePatternType.HISTORY;

    /**
     * 用于对比的字段，基于此字段找到分库分表的后缀 默认为: create_time
     */
    String field() default "create_time";

    /**
     * 业务表名称，这里表名会被作为拼接的前缀 e.g. user, 即: user_20200101、user_202001、user_2020、user_history
     */
    String table();

    /**
     * 【仅有history才生效】历史数据记录所保留的天数：即 如果保留3天，则当前15号则12 13 14 三天的 +_history 历史数据
     */
    int historyDays() default 90;

}
