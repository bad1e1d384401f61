/*
 * Persistent key-value contract. Each typed getter takes the fallback to return when the key is
 * absent, the putters cover primitives, strings and JSON, and commit and clear manage the stored
 * set.
 */
package com.igaworks.adbrix.internal.preference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's persistent key-value store.
 */
public interface Preference {
    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);

    JSONObject getJsonObject(String key, JSONObject defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putJsonArray(String key, JSONArray value);

    void putJsonObject(String key, JSONObject value);

    void commit();

    void clear();
}
