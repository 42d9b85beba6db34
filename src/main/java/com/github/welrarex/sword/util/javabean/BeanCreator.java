package com.github.welrarex.sword.util.javabean;

import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.util.DateUtil;
import com.github.welrarex.sword.util.ReflectionUtil;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BeanCreator {

    // default values used for primitive fields that have no entry in the source map
    private static final Map<Class, Object> primitiveDefaults = new HashMap<Class, Object>();

    static {
        primitiveDefaults.put(int.class, Integer.valueOf(0));
        primitiveDefaults.put(short.class, Short.valueOf((short) 0));
        primitiveDefaults.put(byte.class, Byte.valueOf((byte) 0));
        primitiveDefaults.put(float.class, Float.valueOf(0f));
        primitiveDefaults.put(double.class, Double.valueOf(0.0));
        primitiveDefaults.put(long.class, Long.valueOf(0L));
        primitiveDefaults.put(boolean.class, Boolean.FALSE);
        primitiveDefaults.put(char.class, new Character('\u0000'));
    }

    private static Logger logger = LoggerFactory.getLogger(BeanCreator.class);

    public static <T> T newBeanInstance(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Cann't init bean instance: " + clazz, e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cann't init bean instance: " + clazz, e);
        }
    }

    public static Object newBeanInstance(String className) {
        try {
            Class clazz = Class.forName(className);
            return clazz.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Cann't init bean instance: " + className, e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cann't init bean instance: " + className, e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Cann't init bean instance: " + className, e);
        }
    }

    public static <T> T newBeanInstance(Class<T> clazz, Class[] constructorParamTypes, Object[] constructorParamValues) {
        try {
            Constructor<T> constructor = clazz.getConstructor(constructorParamTypes);
            return constructor.newInstance(constructorParamValues);
        } catch (Exception e) {
            String msg = Strings.format("Cann't init bean instance: [{}], constructorParamTypes={}, constructorParamValues={}"
                    , clazz, BizObjects.toString(constructorParamTypes), BizObjects.toString(constructorParamValues));
            throw new RuntimeException(msg, e);
        }
    }

    public static Object newBeanInstance(String className, Class<?> constructorParamType, Object constructorParamValue) {
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor = clazz.getConstructor(constructorParamType);
            return constructor.newInstance(constructorParamValue);
        } catch (Exception e) {
            String msg = Strings.format("Cann't init bean instance: [{}], constructorParamType={}, constructorParamValue={}"
                    , className, constructorParamType, constructorParamValue);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Java Bean 转换为 Map
     */
    public static Map<String, Object> toMap(Object entity) {
        if (null == entity) {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(entity.getClass());
            PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
            for (PropertyDescriptor property : propertyDescriptors) {
                String key = property.getName();
                // 过滤class属性
                if (!key.equals("class")) {
                    // 得到property对应的getter方法
                    Method getter = property.getReadMethod();
                    Object value = getter.invoke(entity);
                    map.put(key, value);
                }
            }
            return map;
        } catch (Exception e) {
            throw new RuntimeException("Transfer Bean2Map Error", e);
        }
    }

    public static <T> T toEntity(Class<T> clazz, Map<String, Object> map) {
        T entity = newBeanInstance(clazz);
        Field[] fields = ReflectionUtil.getJavaTypeFields(clazz);

        if (null != fields && fields.length > 0) {
            for (Field field : fields) {
                Class fieldType = field.getType();
                Object value = map.get(field.getName());
                if (null != fieldType && null == value && fieldType.isPrimitive()) {
                    value = primitiveDefaults.get(fieldType);
                }
                ReflectionUtil.setFieldValue(entity, field, toFieldValue(field, value));
            }
        }
        return entity;
    }

    public static <T> T toEntityFromStringMap(Class<T> clazz, Map<String, String> map) {
        T entity = newBeanInstance(clazz);
        Field[] fields = ReflectionUtil.getJavaTypeFields(clazz);

        if (null != fields && fields.length > 0) {
            for (Field field : fields) {
                Class fieldType = field.getType();
                Object value = map.get(field.getName());
                if (null != fieldType && null == value && fieldType.isPrimitive()) {
                    value = primitiveDefaults.get(fieldType);
                }
                ReflectionUtil.setFieldValue(entity, field, toFieldValue(field, value));
            }
        }
        return entity;
    }

    public static Object toFieldValue(Field field, Object value) {
        Object result = null;
        if (null == value)  return result;
        String typeName = field.getType().getName();
        String stringVal = value.toString();
        try {
            if(typeName.equals("java.lang.Byte") || typeName.equals("byte")) {
                result = Byte.valueOf(stringVal);
            } else if(typeName.equals("java.lang.Short") || typeName.equals("short")){
                result = Short.valueOf(stringVal);
            } else if(typeName.equals("java.lang.Integer") || typeName.equals("int")){
                result = Integer.valueOf(stringVal);
            } else if(typeName.equals("java.lang.Boolean") || typeName.equals("boolean")){
                result = Boolean.valueOf(stringVal);
            } else if(typeName.equals("java.lang.Character") || typeName.equals("char")){
                result = new Character(stringVal.charAt(0));
            } else if(typeName.equals("java.lang.Double") || typeName.equals("double")){
                result = Double.valueOf(stringVal);
            } else if(typeName.equals("java.lang.Float") || typeName.equals("float")){
                result = Float.valueOf(stringVal);
            } else if(typeName.equals("java.lang.Long") || typeName.equals("long")){
                result = Long.valueOf(stringVal);
            } else if(typeName.equals( "java.lang.String")){
                result = stringVal;
            } else if(typeName.equals("java.util.Date")){
                result = DateUtil.toDate(value);
            } else if(typeName.equals("java.sql.Date")){
                result = DateUtil.toSqlDate(value);
            } else if(typeName.equals("java.sql.Timestamp")){
                result = DateUtil.toTimestamp(value);
            } else if(typeName.equals("java.sql.Time")){
                result = DateUtil.toTime(value);
            }
        } catch (Exception ex){
            String message = Strings.format("!!! toFieldValue ERROR !!! fieldName={}, fieldType={}, value={}"
                    , field.getName(), typeName, value);
            logger.warn(message);
        }
        return result;
    }

}
