/*
 * Wraps every MyBatis Executor update and query call to monitor SQL. Before the call it binds the
 * SQL, collapses it onto one line and collects the placeholder values as JSON. It then brackets
 * the call with Monitors.entry and exit under a "database=>Class#method" key. On failure it may
 * send a DingTalk alarm, logs the error with the SQL and rethrows. On success, a call slower than
 * the configured threshold (100 ms by default) is logged at warn when the sqlLogger switch is on,
 * alarmed unless its statement id is on the skip list, and added to a Redis sorted set by a
 * background task.
 */
package com.github.welrarex.sword.spring.mybatis;

import com.github.welrarex.AppBootConstants;
import com.github.welrarex.monitor.Monitors;
import com.github.welrarex.monitor.component.alarm.AlarmMonitor;
import com.github.welrarex.sword.Constants;
import com.github.welrarex.sword.core.Collections;
import com.github.welrarex.sword.core.Numbers;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.util.JSONStringUtil;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.cache.redis.RedisKeys;
import com.github.welrarex.toolbox.cache.redis.RedisStore;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.spring.BeanFactory;
import com.github.welrarex.toolbox.thread.ExecutorServiceInstance;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.ExceptionUtil;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 1. Mybatis SQL监控
 * 2. Mybatis 慢sql 告警 , 发送告警信息到 DingTalk Robot
 * </pre>
 */
@Intercepts({@Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})})
public class MybatisMonitorInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger("sqlLogger");
    protected Properties properties;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        String sqlId = mappedStatement.getId();
        // For a statement id such as "com.x.UserMapper.selectById", the key becomes
        // "database=>UserMapper#selectById".
        String key = buildMonitorKey(sqlId);

        Object parameter = null;
        if (invocation.getArgs().length > 1) {
            parameter = invocation.getArgs()[1];
        }
        // The SQL is bound here from the same parameter the executor received, so the logged text
        // and values match what this call runs.
        BoundSql boundSql = mappedStatement.getBoundSql(parameter);
        String sql = boundSql.getSql();
        // Turns line breaks into spaces and collapses runs of whitespace, so the SQL fits on one
        // log and alarm line.
        sql = sql.replaceAll("(\r\n|\r|\n|\n\r)"," ").replaceAll("\\s{1,}"," ");
        Object sqlParamObject = parseSqlParams(mappedStatement.getConfiguration(), boundSql);
        // When there are no parameters, the string is empty rather than "null".
        String sqlParam = (null == sqlParamObject ? "" : JSONStringUtil.toJSONString(sqlParamObject));
        Object result = null;

        boolean success = false;
        // Read once before the call and reused on both the failure path and the slow-SQL path.
        boolean sqlWarnEnabled = AppBootConstants.isSqlWarn();
        long costTime = 0l;
        long start = System.currentTimeMillis();
        // Entered once the SQL is bound and parsed, right before the try whose finally exits.
        Monitors.entry(key);
        try {

            result = invocation.proceed();
            success = true;
            // Measured only on success; the slow-SQL check below relies on it because failures
            // never get past the catch.
            costTime = System.currentTimeMillis() - start;

        } catch (Throwable e) {
            // The failure alarm needs an enabled monitor and SQL warnings switched on, but it does
            // not depend on the time threshold.
            AlarmMonitor am = (AlarmMonitor) BeanFactory.getInstance().getBean("internalAlarmMonitor");
            if (null != am && am.isEnabled() && sqlWarnEnabled) {
                // invocation.proceed() wraps the statement's error in an InvocationTargetException
                String errorMessage = ToolBox.Objects.getStackTrace(ExceptionUtil.unwrapThrowable(e));
                am.sendDingTalk("DB执行告警", new Date(),
                        ToolBox.Maps.createStringMap("SQL_ID", sqlId, "SQL语句", sql,
                                "SQL参数", sqlParam, "异常明细", Strings.lessText(errorMessage, 70)));
            }
            // 错误日志
            String msg = Strings.format("sqlMapperId={}, sql={}, parameter={}", sqlId, sql, sqlParam);
            // The stored exception is logged here, not the unwrapped one used for the alarm.
            log.error(msg, e);
            throw e; // 异常向上层抛出
        } finally {
            // Runs before the exception leaves the method, so the monitor entry is always closed
            // with success set to false.
            Monitors.exit(key, success);
        }

        long sqlWarnMills = sqlWarnMills();
        // A threshold of 0 or less turns this off. With the default 100, a query taking 150 ms is
        // treated as slow.
        if (sqlWarnMills > 0L && costTime > sqlWarnMills) {

            if (log.isWarnEnabled() && isTraceSqlLogger()) {
                log.warn("sqlId => {}", sqlId);
                log.warn("sql({}ms) : #*# {} #*#", costTime, sql);
                // Logs the raw parameter object through its toString rather than the JSON form,
                // followed by two line separators.
                log.warn("sqlParam => {}{}", parameter, Constants.LINE_SEPARATER + Constants.LINE_SEPARATER);
            }

            // The skip list suppresses only the DingTalk alarm; the warn log and the Redis record
            // still happen for skipped statements.
            boolean skipSqlWarn = AppBootConstants.isSkipWarnSqlmap(sqlId);
            AlarmMonitor am = (AlarmMonitor) BeanFactory.getInstance().getBean("internalAlarmMonitor");

            // The same map feeds both the alarm and the background Redis task.
            final Map<String, String> alarmMap = ToolBox.Maps.createStringMap(
                    "SQL_ID", sqlId,
                    "SQL语句", sql,
                    "SQL参数", sqlParam,
                    "执行耗时", costTime + " ms");

            if (null != am && am.isEnabled() && sqlWarnEnabled && !skipSqlWarn) {
                am.sendDingTalk("DB执行告警", new Date(), alarmMap);
            }

            // 慢SQL 持久化到 Redis
            final RedisStore store = RedisStore.defaultPublic();
            if (null != store) {
                // The Redis write runs on a shared executor, so it adds no time to the query. Any
                // error from it is swallowed inside the task.
                ExecutorServiceInstance.get().execute(() -> {
                    final String slowSqlKey = RedisKeys.custom("monitor").end("slow_sql").build();
                    final String slowSqlJson = JSONStringUtil.toJSONString(alarmMap);
                    try {
                        // The score comes from Numbers.scoreOfTimestampMs, so entries in the
                        // sorted set are ordered by that score.
                        store.zadd(slowSqlKey, Numbers.scoreOfTimestampMs(), slowSqlJson);
                    }
                    catch(Throwable e) {
                        // ignored
                    }
                });
            }
        }

        return result;
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    protected String buildMonitorKey(String sqlId) {
        // A statement id with fewer than two dot-separated parts, such as "selectAll", is returned
        // unchanged as the key.
        String[] arr = Strings.splitAndTrim(sqlId, ".");
        if (null != arr && 1 < arr.length) {
            int length = arr.length;
            String className = arr[length - 2];
            String method = arr[length - 1];
            return Strings.concat("database", "=>", className, "#", method);
        }
        return sqlId;
    }

    protected long sqlWarnMills() {
        // Looked up under two configuration keys. A missing or non-numeric value gives 100 ms
        // through Numbers.toLong.
        final String val = CompositeAppConfigProperties.getInstance().getValue("monitor.sql.warnMills", "mybatis.sql.warnMills");
        return Numbers.toLong(val, 100L);
    }

    protected boolean isTraceSqlLogger() {
        String key = "logger.switch.sqlLogger";
        return CompositeAppConfigProperties.getInstance().boolValue(key);
    }

    /**
     * 解析sql语句中占位符对应的参数值
     */
    protected Object parseSqlParams(Configuration configuration, BoundSql boundSql) {

        // SQL语句占位符参数
        Object parameterObject = boundSql.getParameterObject();
        // 获取类型处理器注册器，类型处理器的功能是进行java类型和数据库类型的转换
        // 如果根据parameterObject.getClass(）可以找到对应的类型，则表示parameterObject就是参数实例
        List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
        // With no placeholders or a null parameter object, the object itself is returned; a null
        // here ends up as an empty string in the logs.
        if (Collections.isNotEmpty(parameterMappings) && null != parameterObject) {
            TypeHandlerRegistry typeHandlerRegistry = configuration.getTypeHandlerRegistry();
            // A single simple argument that has its own type handler, such as a Long id of 5, is
            // returned as-is and shows as 5 in JSON.
            if (typeHandlerRegistry.hasTypeHandler(parameterObject.getClass())) {
                return parameterObject;
            }
            List<Object> paramsList = Lists.newArrayList();
            MetaObject metaObject = configuration.newMetaObject(parameterObject);
            // Values are collected in placeholder order. Each comes from a bean getter, or else
            // from boundSql's additional parameters, or else is "<unknown>", so list positions
            // always line up with the placeholders.
            for(ParameterMapping parameterMapping:parameterMappings){
                String propertyName = parameterMapping.getProperty();
                if(metaObject.hasGetter(propertyName)) {
                    paramsList.add(metaObject.getValue(propertyName));
                }else if(boundSql.hasAdditionalParameter(propertyName)){
                    paramsList.add(boundSql.getAdditionalParameter(propertyName));
                }else{
                    paramsList.add("<unknown>");
                }
            }
            return paramsList;
        } else {
            return parameterObject;
        }
    }

}
