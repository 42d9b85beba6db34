/*
 * Keeps a registry from field types to IDataTypeHandler objects that turn text into typed values,
 * filled once in the static block. setBeanField finds a field by name through ReflectionUtil,
 * picks the handler for the field's declared type and stores the converted value. The map is a
 * plain HashMap that is written only during class initialisation and only read afterwards.
 */
package com.github.welrarex.sword.util.javabean;

import com.github.welrarex.sword.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 字段类型 -> 文本转换处理器
 */
public class JavaTypeHandlers {

    public static final Random random = new Random();

    private static final Map<Class<?>, IDataTypeHandler> HANDLERS = new HashMap<>();

    static {
        // Boxed and primitive forms share one handler, so an int field and an Integer field
        // convert the same way.
        register(new ByteHandler(), Byte.class, byte.class);
        register(new ShortHandler(), Short.class, short.class);
        register(new IntegerHandler(), Integer.class, int.class);
        register(new LongHandler(), Long.class, long.class);
        register(new FloatHandler(), Float.class, float.class);
        register(new DoubleHandler(), Double.class, double.class);
        register(new BigDecimalHandler(), BigDecimal.class);
        register(new BigIntegerHandler(), BigInteger.class);
        register(new StringHandler(), String.class);
        register(new DateHandler(), Date.class);
        register(new SqlDateHandler(), java.sql.Date.class);
        register(new TimestampHandler(), Timestamp.class);
        register(new TimeHandler(), Time.class);
    }

    private static void register(IDataTypeHandler handler, Class<?>... types) {
        for (Class<?> type : types) {
            // A type registered twice keeps the last handler.
            HANDLERS.put(type, handler);
        }
    }

    /** null 类型得到恒为 null 的处理器，未登记的类型得到转换即报错的处理器 */
    public static IDataTypeHandler getHandler(Class<?> type) {
        if (null == type) {
            return new NullableDataHandler();
        }
        IDataTypeHandler handler = HANDLERS.get(type);
        // Lookup uses the exact class, not assignability; an unregistered type such as Character
        // gets a new UnsupportedDataHandler on each call.
        return null == handler ? new UnsupportedDataHandler(type) : handler;
    }

    /** 按字段类型转换文本后写入字段（含父类字段）；无此字段时忽略 */
    public static void setBeanField(Object bean, String fieldName, String fieldValue) {
        // bean must not be null, since getClass() would throw.
        Field field = ReflectionUtil.getField(bean.getClass(), fieldName);
        if (null == field) {
            return;
        }
        ReflectionUtil.setFieldValue(bean, field, getHandler(field.getType()).getValue(fieldValue));
    }

}
