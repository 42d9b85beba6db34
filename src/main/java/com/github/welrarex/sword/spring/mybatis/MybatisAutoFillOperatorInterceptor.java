/*
 * Hooks MyBatis Executor.update, which carries inserts, updates and deletes. It first rejects
 * every write when the MDC value "readonlyFlag" equals "true", ignoring case. When the call has a
 * parameter object and the MDC holds a non-blank "currentOperator", it writes that operator into
 * the creator and modifier fields on INSERT, and into the modifier field only on UPDATE, before
 * the statement runs. Field names are read from configuration on each call, with "creator" and
 * "modifier" as defaults. Both MDC values are read from the calling thread, so they must be set
 * there before the mapper call.
 */
package com.github.welrarex.sword.spring.mybatis;

import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.domain.enumtype.BasicMessage;
import com.github.welrarex.sword.util.ReflectionUtil;
import com.github.welrarex.sword.util.javabean.JavaTypeHandlers;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

import java.lang.reflect.Field;
import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/*
Mybatis Interceptor
1.自动设置创建人和修改人 2.阻止用户对数据库执行写操作
 */
@Intercepts({@Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class})})
public class MybatisAutoFillOperatorInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger("sqlLogger");

    // 默认的实体字段名称
    private static String CREATOR = "creator";
    private static String MODIFIER = "modifier";

    // Strings.noneBlank chooses between the configured "mybatis.entity.field.creator" value and
    // the "creator" default; configuration is read on every intercepted write.
    String getCreatorFieldName() {
        String creatorFieldName = CompositeAppConfigProperties.getInstance().getValue("mybatis.entity.field.creator");
        return Strings.noneBlank(creatorFieldName, CREATOR);
    }

    String getModifierFieldName() {
        String modifierFieldName = CompositeAppConfigProperties.getInstance().getValue("mybatis.entity.field.modifier");
        return Strings.noneBlank(modifierFieldName, MODIFIER);
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {

        // 初始化变量
        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        // Checked before anything else, so in read-only mode deletes are refused too, as are
        // writes with no parameter or no operator.
        String readonlyFlag = MDC.get("readonlyFlag");
        if (Strings.equalsIgnoreCase("true", readonlyFlag)) {
            throw new BizException(BasicMessage.READ_ONLY_ROLE, "当前演示模式仅限只读操作哦！");
        }

        // sql参数
        Object parameter = null;
        if (invocation.getArgs().length > 1) {
            parameter = invocation.getArgs()[1];
        }
        // With no parameter object, as in a statement that takes no arguments, there is nothing to
        // fill, so the statement runs unchanged.
        if (null == parameter) {
            return invocation.proceed();
        }
        String operator = MDC.get("currentOperator");
        // Without an operator in the MDC, the existing field values are left as they are.
        if (Strings.isBlank(operator)) {
            return invocation.proceed();
        }

        String creatorFieldName = getCreatorFieldName();
        String modifierFieldName = getModifierFieldName();

        // 获取当前数据库操作
        SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
        if (SqlCommandType.INSERT == sqlCommandType) {
            // Fields are matched by exact name. A bean that has both a creator and a modifier
            // field gets both set to the same operator on insert.
            Field[] fields = ReflectionUtil.getFields(parameter.getClass());
            for (Field field : fields) {
                if (Strings.equals(creatorFieldName, field.getName())) {
                    JavaTypeHandlers.setBeanField(parameter, creatorFieldName, operator);
                }
                if (Strings.equals(modifierFieldName, field.getName())) {
                    JavaTypeHandlers.setBeanField(parameter, modifierFieldName, operator);
                }
            }
        } else if (SqlCommandType.UPDATE == sqlCommandType) {
            Field[] fields = ReflectionUtil.getFields(parameter.getClass());
            for (Field field : fields) {
                if (Strings.equals(modifierFieldName, field.getName())) {
                    JavaTypeHandlers.setBeanField(parameter, modifierFieldName, operator);
                }
            }
        }

        // DELETE and any other command type reach this point with the parameter untouched.
        return invocation.proceed();
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    // This interceptor takes no plugin properties.
    @Override
    public void setProperties(Properties properties) {

    }

}
