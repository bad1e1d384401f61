/*
 * Parses a remote config response body and copies the settings it recognises into Preference. This
 * save step is the only thing the class adds to HttpResult.
 */
package com.igaworks.adbrix.internal.remote;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.response.HttpResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the remote config request.
 */
public class RemoteConfigResult extends HttpResult {

    public RemoteConfigResult(int statusCode, String url, String body, String traceId) {
        super(statusCode, url, body, traceId);
    }

    /**
     * Stores the config's values. A key that the body lacks leaves its stored value alone.
     */
    public void save(Preference preference) {
        JSONObject config;
        // A body that is not a JSON object is logged and nothing is stored, so the previously
        // stored config remains.
        try {
            config = new JSONObject(getBody());
        } catch (JSONException e) {
            Adbrix.getInstance().getLogger().w("RemoteConfigResult", e);
            return;
        }
        // Checking has before each put keeps an absent key from overwriting a stored value with
        // optBoolean's false or optLong's 0.
        if (config.has("adbrix_all_stop")) {
            preference.putBoolean(PreferenceKey.BOOLEAN_CONFIG_ADBRIX_ALL_STOP.getKey(), config.optBoolean("adbrix_all_stop"));
        }
        if (config.has("adbrix_pause")) {
            preference.putBoolean(PreferenceKey.BOOLEAN_CONFIG_ADBRIX_PAUSE.getKey(), config.optBoolean("adbrix_pause"));
        }
        if (config.has("property_key_max")) {
            preference.putLong(PreferenceKey.LONG_CONFIG_PROPERTY_KEY_MAX.getKey(), config.optLong("property_key_max"));
        }
        // optJSONArray returns null for a missing key or a non-array value, and either case leaves
        // the stored blocked list as it was.
        JSONArray blockedEvents = config.optJSONArray("blocked_events");
        if (blockedEvents != null) {
            // The blocked events are stored as the array's JSON text through putString, not
            // through putJsonArray.
            preference.putString(PreferenceKey.JSON_ARRAY_CONFIG_BLOCKED_EVTLIST.getKey(), blockedEvents.toString());
        }
        JSONObject sampling = config.optJSONObject("event_sampling");
        // As with the blocked list, a missing or non-object event_sampling leaves the stored
        // sampling data untouched.
        if (sampling != null) {
            preference.putJsonObject(PreferenceKey.JSON_OBJECT_CONFIG_EVENT_SAMPLING_DATA.getKey(), sampling);
        }
    }
}
