/*
 * Null and emptiness tests that stand in for inline checks, with every emptiness variant going
 * through isEmpty.
 */
package com.igaworks.adbrix.internal.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null and emptiness checks. Empty means null, or a String, collection, map, array, JSONObject or
 * JSONArray with nothing in it; any other object is never empty.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        // CharSequence covers String, StringBuilder and similar types, and whitespace-only text is
        // not empty.
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        if (object instanceof JSONObject) {
            return ((JSONObject) object).length() == 0;
        }
        if (object instanceof JSONArray) {
            return ((JSONArray) object).length() == 0;
        }
        // Reflection lets this handle primitive arrays too; e.g. new int[0] is empty.
        if (object.getClass().isArray()) {
            return Array.getLength(object) == 0;
        }
        // Numbers, booleans and other objects are never empty; e.g. 0 and false both count as
        // present.
        return false;
    }

    public static boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }

    public static boolean isNullOrEmpty(Object object) {
        // Same as isEmpty, since isEmpty already treats null as empty.
        return isEmpty(object);
    }

    public static boolean isNotNullOrEmpty(Object object) {
        return !isEmpty(object);
    }

    public static boolean isFalse(boolean value) {
        return !value;
    }
}
