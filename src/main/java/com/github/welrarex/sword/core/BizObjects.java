/*
 * Static helpers for null-aware array search, reflective field dumps, sizes, emptiness, printing
 * and argument checks. isEmpty, isNotEmpty and requireNotEmpty all rest on length. The require
 * methods throw BizException when a check fails and otherwise return the argument, so they can
 * wrap an expression inline.
 */
package com.github.welrarex.sword.core;

import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.domain.MessageCode;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * 对象工具：判空、长度、断言（断言失败抛出 BizException）
 */
public class BizObjects {

    protected BizObjects() {
    }

    public static boolean contains(Object[] array, Object element) {
        if (null == array) {
            return false;
        }
        for (Object o : array) {
            // A null slot matches only a null element, so contains(new Object[]{null}, null) is
            // true.
            if (null == o ? null == element : o.equals(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 对象（含父类）全部非静态字段的 名称 => 值，按字段名排序
     */
    public static Map<String, Object> getSortedFields(Object obj) {
        Map<String, Object> map = new TreeMap<String, Object>();
        // Climbs from the runtime class through its superclasses and stops before Object; a null
        // obj gives an empty map.
        for (Class<?> c = null == obj ? null : obj.getClass(); null != c && Object.class != c; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Subclass fields are seen first, so a superclass field with the same name is
                // skipped and the subclass value is kept.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || map.containsKey(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    map.put(field.getName(), field.get(obj));
                } catch (Exception e) {
                    // An unreadable field stays in the map with a null value instead of aborting
                    // the whole dump.
                    map.put(field.getName(), null);
                }
            }
        }
        return map;
    }

    public static boolean isEmpty(Object obj) {
        // Whitespace counts here: " " has length 1, so it is not empty.
        return 0 == length(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 字符串、集合、Map、数组的长度；null 为 0，其他对象为 1
     */
    public static int length(Object obj) {
        if (null == obj) {
            return 0;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).size();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).size();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj);
        }
        // Any other object, such as a Number or Boolean, counts as one, so isEmpty(0) is false.
        return 1;
    }

    public static <T> T requireNotEmpty(T obj, String message) {
        if (isEmpty(obj)) {
            throw new BizException(message);
        }
        return obj;
    }

    public static <T> T requireNotNull(T obj, String message) {
        if (null == obj) {
            throw new BizException(message);
        }
        return obj;
    }

    public static <T> T requireNotNull(T obj, MessageCode messageCode) {
        if (null == obj) {
            throw new BizException(messageCode);
        }
        return obj;
    }

    public static <T extends Number> T requireNotNullGtZero(T number, String message) {
        // Checked through doubleValue, so 0.5 passes while 0 and -3 throw.
        if (null == number || number.doubleValue() <= 0) {
            throw new BizException(message);
        }
        return number;
    }

    public static void requireTrue(boolean expression, String message) {
        if (!expression) {
            throw new BizException(message);
        }
    }

    /** 数组按元素输出，其他对象同 String.valueOf */
    public static String toString(Object obj) {
        // Object arrays, nested ones included, use deepToString; primitive arrays are not Object[]
        // and fall through to the next branch.
        if (obj instanceof Object[]) {
            return Arrays.deepToString((Object[]) obj);
        }
        if (null != obj && obj.getClass().isArray()) {
            StringBuilder sbf = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(obj); i++) {
                // Array.get boxes each element, so new int[]{1, 2} prints as "[1, 2]".
                sbf.append(i > 0 ? ", " : "").append(Array.get(obj, i));
            }
            return sbf.append("]").toString();
        }
        return String.valueOf(obj);
    }

}
