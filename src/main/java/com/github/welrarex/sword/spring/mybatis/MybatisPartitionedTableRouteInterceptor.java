/*
 * A MyBatis plugin on StatementHandler.prepare that rewrites the table name in the SQL when the
 * mapper method or its interface carries PeriodPartitioned. findRule resolves the annotation once
 * per statement id and caches the outcome in rules. findTime reads the partition field from the
 * parameter object, and routeSuffix turns that time and the rule pattern into a suffix. intercept
 * then replaces each whole-word occurrence of the table name with table_suffix in the BoundSql
 * before the statement is prepared. Without a time the current time is used, and a null suffix
 * leaves the SQL unchanged.
 */
package com.github.welrarex.sword.spring.mybatis;

import com.github.welrarex.sword.annotation.NoPartitionedRoute;
import com.github.welrarex.sword.annotation.PeriodPartitioned;
import com.github.welrarex.sword.annotation.PeriodPartitioned.RulePatternType;
import com.github.welrarex.sword.core.Strings;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分区表自动路由：mapper 方法(或其 mapper 接口)标注了 {@link PeriodPartitioned} 且方法未标注 {@link NoPartitionedRoute} 时，
 * SQL 中的业务表名被替换为 table_后缀 (DAY/MONTH/YEAR 为 field 值按周期格式化，HISTORY 为超过 historyDays 天的记录走 table_history)。
 * field 取自参数中同名或驼峰名的属性/键；参数中没有该值时按当前时间路由。
 */
@Intercepts({@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class})})
public class MybatisPartitionedTableRouteInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger("sqlLogger");

    // sqlId -> 生效的分区注解 (无注解或不路由时为 empty)
    private final Map<String, Optional<PeriodPartitioned>> rules = new ConcurrentHashMap<>();

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        StatementHandler handler = (StatementHandler) invocation.getTarget();
        MetaObject handlerMeta = SystemMetaObject.forObject(handler);
        // Handlers without a delegate.mappedStatement path proceed unchanged.
        if (!handlerMeta.hasGetter("delegate.mappedStatement")) {
            return invocation.proceed();
        }
        MappedStatement ms = (MappedStatement) handlerMeta.getValue("delegate.mappedStatement");
        PeriodPartitioned rule = rules.computeIfAbsent(ms.getId(), this::findRule).orElse(null);
        if (null == rule) {
            return invocation.proceed();
        }
        BoundSql boundSql = handler.getBoundSql();
        Date time = findTime(ms, boundSql.getParameterObject(), rule.field());
        String suffix = routeSuffix(rule, null == time ? new Date() : time);
        if (null != suffix) {
            String target = rule.table() + "_" + suffix;
            // The lookarounds keep the match from landing inside a longer identifier, and it
            // ignores case: with table order and suffix 202401, "from ORDER o join order_item"
            // becomes "from order_202401 o join order_item". quoteReplacement keeps any $ in the
            // target literal.
            String sql = Pattern.compile("(?<![\\w$])" + Pattern.quote(rule.table()) + "(?![\\w$])", Pattern.CASE_INSENSITIVE)
                    .matcher(boundSql.getSql()).replaceAll(Matcher.quoteReplacement(target));
            // BoundSql has no setter for its SQL, so the field is written through MetaObject; the
            // handler then prepares the rewritten text.
            SystemMetaObject.forObject(boundSql).setValue("sql", sql);
            log.debug("sqlId={} routed to table {}", ms.getId(), target);
        }
        return invocation.proceed();
    }

    // 方法上的注解优先于 mapper 接口上的；@NoPartitionedRoute 的方法不路由
    private Optional<PeriodPartitioned> findRule(String sqlId) {
        // Statement ids take the form mapperClassName.methodName; an id with no dot, or one
        // starting with it, is not routed.
        int idx = sqlId.lastIndexOf('.');
        if (idx <= 0) {
            return Optional.empty();
        }
        Class<?> mapper;
        try {
            // A namespace that isn't a loadable class gives empty, so its statements are never
            // routed.
            mapper = Resources.classForName(sqlId.substring(0, idx));
        } catch (ClassNotFoundException e) {
            return Optional.empty();
        }
        String methodName = sqlId.substring(idx + 1);
        // getMethods includes inherited interface methods; overloads sharing the name are checked
        // in array order, and the first one carrying either annotation decides.
        for (Method method : mapper.getMethods()) {
            if (method.getName().equals(methodName)) {
                if (method.isAnnotationPresent(NoPartitionedRoute.class)) {
                    return Optional.empty();
                }
                if (method.isAnnotationPresent(PeriodPartitioned.class)) {
                    return Optional.of(method.getAnnotation(PeriodPartitioned.class));
                }
            }
        }
        // Falls back to the interface-level annotation only when no method of that name carries
        // either annotation.
        return Optional.ofNullable(mapper.getAnnotation(PeriodPartitioned.class));
    }

    private Date findTime(MappedStatement ms, Object parameter, String field) {
        if (null == parameter) {
            return null;
        }
        MetaObject meta = ms.getConfiguration().newMetaObject(parameter);
        // Tries the field name as given, then the form produced by
        // Strings.getLowerJavaClassnameOrMethodname; a found value of an unsupported type, such as
        // a String, is skipped and the next name is tried.
        for (String name : new String[]{field, Strings.getLowerJavaClassnameOrMethodname(field)}) {
            if (meta.hasGetter(name)) {
                Object value = meta.getValue(name);
                if (value instanceof Date) {
                    return (Date) value;
                } else if (value instanceof LocalDateTime) {
                    return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
                } else if (value instanceof LocalDate) {
                    // A LocalDate counts from the start of that day in the system default zone; a
                    // Number below is read as epoch milliseconds.
                    return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
                } else if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
            }
        }
        return null;
    }

    // 返回表后缀；HISTORY 下未超过保留天数的记录返回 null，即留在原表
    private String routeSuffix(PeriodPartitioned rule, Date time) {
        RulePatternType pattern = rule.rulePattern();
        if (RulePatternType.HISTORY == pattern) {
            // The long literals keep the product from overflowing int: 30 days is 2,592,000,000
            // ms, above Integer.MAX_VALUE. Times strictly older than the boundary use the
            // pattern's format string itself as the suffix.
            long boundary = System.currentTimeMillis() - rule.historyDays() * 24L * 3600L * 1000L;
            return time.getTime() < boundary ? pattern.getFormat() : null;
        }
        // DAY, MONTH and YEAR take the suffix from formatting the instant with the pattern's
        // format string in the system default zone.
        return DateTimeFormatter.ofPattern(pattern.getFormat())
                .format(Instant.ofEpochMilli(time.getTime()).atZone(ZoneId.systemDefault()));
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap only proxies targets that implement a type named in @Intercepts, so only
        // StatementHandler instances are wrapped.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {

    }

}
