/*
 * Validates event names, property keys and values, normalises number types, and computes item ids
 * and sales totals for event payloads.
 */
package com.igaworks.adbrix.internal.util;

import com.igaworks.adbrix.internal.json.BaseJsonObject;

import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * The rules for event names and properties. A name or key is 2 to 32 characters of lowercase
 * letters (a-z), digits (0-9), underscore (_) and hyphen (-), after an optional "abx:" prefix.
 */
public final class EventUtils {

    /**
     * E.g. abx:purchase and level_2 match, while A1, x or a 33-character name fail.
     */
    private static final Pattern NAME = Pattern.compile("(abx:)?[a-z0-9_-]{2,32}");

    private EventUtils() {
    }

    public static boolean isAbxEvent(String eventName) {
        return eventName != null && eventName.startsWith("abx:");
    }

    public static boolean isValidEventName(String eventName) {
        // matches requires the whole name to fit the pattern, not just a part of it.
        return eventName != null && NAME.matcher(eventName).matches();
    }

    public static boolean isValidPropertyKey(String key) {
        // Keys follow exactly the event-name rule, including the optional abx: prefix.
        return isValidEventName(key);
    }

    /**
     * Strings, numbers and booleans are accepted; an array only under "abx:items".
     */
    public static boolean isValidPropertyValue(String key, Object value) {
        if (value instanceof JSONArray) {
            // An array under any other key is rejected, as are null and JSON objects.
            return "abx:items".equals(key);
        }
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }

    /**
     * Whole numbers become long and fractions double, the two number types that are sent.
     */
    public static Object convertPropertyValue(String key, Object value) {
        // E.g. Integer 5 becomes 5L and Float 1.5f becomes 1.5d, while Long, Double, String and
        // Boolean pass through unchanged.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }

    public static String createItemId() {
        // A random UUID, so each call returns a different id.
        return UUID.randomUUID().toString();
    }

    /**
     * price times quantity, less the discount; a missing value counts as 0, a missing quantity as 1.
     */
    public static double calculateSales(BaseJsonObject item) {
        // E.g. price 1000, quantity 3 and discount 500 give 2500.0.
        return item.optDouble("abx:price", 0) * item.optDouble("abx:quantity", 1) - item.optDouble("abx:discount", 0);
    }
}
