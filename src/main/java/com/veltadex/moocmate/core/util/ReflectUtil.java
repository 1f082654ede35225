/*
 * Reaches members by name through reflection. findField resolves fields for the getter and setter,
 * and getMethodFromObject resolves methods. Both walk from the start class up to Object and make
 * the first match accessible. Nothing is thrown to the caller; misses and failed accesses go to
 * GKLog.
 */
package com.veltadex.moocmate.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection on private fields and methods. A null class means the target's own class; the
 * search goes up through the superclasses. Failures are logged and give null (or no change).
 */
public class ReflectUtil {

    private static final String TAG = ReflectUtil.class.getSimpleName();

    /**
     * A primitive field takes the matching boxed value, and a wrong type is caught and logged. For
     * a static field with cls given, target may be null.
     */
    public static void setValueToField(Class<?> cls, Object target, String fieldName, Object value) {
        Field field = findField(cls, target, fieldName);
        if (field == null) {
            return;
        }
        try {
            field.set(target, value);
        } catch (Exception e) {
            GKLog.e(TAG, "set " + fieldName + " failed", e);
        }
    }

    public static Object getValueFromField(Class<?> cls, Object target, String fieldName) {
        Field field = findField(cls, target, fieldName);
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (Exception e) {
            GKLog.e(TAG, "get " + fieldName + " failed", e);
            return null;
        }
    }

    public static Method getMethodFromObject(Object target, String methodName, Class<?>... paramTypes) {
        if (target == null) {
            return null;
        }
        // getDeclaredMethod sees only what a class declares itself, hence the walk. A subclass's
        // declaration is found before one of the same signature in a superclass.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // paramTypes must match exactly, with no widening or boxing, so int.class and
                // Integer.class find different methods.
                Method method = c.getDeclaredMethod(methodName, paramTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        GKLog.e(TAG, "no method " + methodName + " in " + target.getClass().getName());
        return null;
    }

    private static Field findField(Class<?> cls, Object target, String fieldName) {
        if (cls == null) {
            // With both cls and target null, this returns null without logging.
            if (target == null) {
                return null;
            }
            cls = target.getClass();
        }
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // The log names the class the search started from, not the last one searched.
        GKLog.e(TAG, "no field " + fieldName + " in " + cls.getName());
        return null;
    }
}
