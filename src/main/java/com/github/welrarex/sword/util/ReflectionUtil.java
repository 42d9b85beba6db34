/*
 * Reflection helpers for instance fields. getFields walks the class hierarchy and underlies
 * getJavaTypeFields, getField and getFieldValue. setFieldValue and getFieldValue make the field
 * accessible before use and wrap IllegalAccessException in IllegalStateException.
 */
package com.github.welrarex.sword.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 反射工具
 */
public class ReflectionUtil {

	/** 类及其父类（Object 除外）声明的全部实例字段，子类字段在前 */
	public static Field[] getFields(Class<?> clazz) {
		List<Field> list = new ArrayList<>();
		// Stops at Object or a null superclass; for B extends A, B's fields come first, then A's.
		for (Class<?> c = clazz; null != c && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Synthetic fields such as the outer-instance reference of inner classes are left
				// out.
				if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
					list.add(field);
				}
			}
		}
		return list.toArray(new Field[0]);
	}

	/** 可写的 Java 基本值类型字段：原始类型、java.lang 类型、数字和日期（集合等复杂类型除外） */
	public static Field[] getJavaTypeFields(Class<?> clazz) {
		List<Field> list = new ArrayList<>();
		for (Field field : getFields(clazz)) {
			Class<?> type = field.getType();
			// Final fields are skipped because they can't be set normally.
			if (Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			// The java.lang. prefix admits String and the wrappers; Number and Date admit
			// subclasses such as BigDecimal and Timestamp.
			if (type.isPrimitive() || type.getName().startsWith("java.lang.")
					|| Number.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)) {
				list.add(field);
			}
		}
		return list.toArray(new Field[0]);
	}

	/** 设置字段值；原始类型字段遇到 null 时保持原值 */
	public static void setFieldValue(Object target, Field field, Object value) {
		// Field.set would throw IllegalArgumentException for null into a primitive, so such a call
		// is skipped.
		if (null == value && field.getType().isPrimitive()) {
			return;
		}
		try {
			field.setAccessible(true);
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot set field " + field.getName() + " of " + target.getClass(), e);
		}
	}

	public static Field getField(Class<?> clazz, String fieldName) {
		// Subclass fields come first, so a field that shadows a superclass field of the same name
		// is the one returned.
		for (Field field : getFields(clazz)) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	/** 读取字段值（含父类字段）；对象为 null 或无此字段时返回 null */
	public static Object getFieldValue(Object target, String fieldName) {
		if (null == target) {
			return null;
		}
		// Looks the field up on the runtime class, so fields declared only in a subclass of the
		// static type are found too.
		Field field = getField(target.getClass(), fieldName);
		if (null == field) {
			return null;
		}
		try {
			field.setAccessible(true);
			return field.get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot read field " + fieldName + " of " + target.getClass(), e);
		}
	}

	private ReflectionUtil() {
	}

}
