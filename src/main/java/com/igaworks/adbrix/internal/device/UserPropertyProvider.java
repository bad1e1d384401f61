/*
 * Keeps the user's property map in memory and mirrors it to preferences as a JSON string plus a
 * snapshot id, both loaded by the constructor. Each setter writes into the live object, then
 * compares the hash of its serialized text with the last known hash to decide whether anything
 * changed. Only a change produces a new random snapshot id, persists the id and the map, and
 * reports true to the callback. Otherwise the callback gets false and storage is not written.
 * provide() hands the map to request payloads under "user_properties".
 */
package com.igaworks.adbrix.internal.device;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.callback.ChangeCallback;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.json.PrefixedValueJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPropertyProvider implements PropertyProvider {
	
	private final Preference storage;
    private final Logger logger;
    private PrefixedValueJsonObject userProperties;
    /**
     * Stays null after loading if no id was ever stored. It is replaced by a new UUID on every
     * detected change and on every clear.
     */
    private String snapshotId;
    /**
     * Hash of userProperties.toString() as last loaded or saved; both setters compare against it
     * to detect a change.
     */
    private int propertiesHash;

    public UserPropertyProvider(Preference storage) {
        this.storage = storage;
        this.logger = Adbrix.getInstance().getLogger();
        loadUserProperties();
    }

    private String generateSnapshotId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Only these three exact, case-sensitive keys skip the "c:" prefix, so "ABX:AGE" would be
     * stored as "c:ABX:AGE".
     */
    private boolean isPredefinedKey(String key) {
        if ("abx:user_id".equals(key)) return true;
        if ("abx:age".equals(key)) return true;
        if ("abx:gender".equals(key)) return true;
        return false;
    }

    private void loadUserProperties() {
        snapshotId = storage.getString(PreferenceKey.STRING_USER_PROPERTY_SNAPSHOT_ID.getKey(), null);
        JSONObject storedJson = storage.getJsonObject(PreferenceKey.JSON_OBJECT_USER_PROPERTY.getKey(), null);
        if (ObjectUtils.isNotNull(storedJson)) {
            try {
                userProperties = new PrefixedValueJsonObject(storedJson);
                propertiesHash = userProperties.toString().hashCode();
            } catch (JSONException e) {
                logger.w("UserPropertyProvider", e);
            }
        } else {
            // With nothing stored, starts from an empty object and records its hash, so the first
            // setter call that adds a value counts as a change.
            userProperties = new PrefixedValueJsonObject();
            propertiesHash = userProperties.toString().hashCode();
        }
    }

    private void saveUserProperties() {
        if (ObjectUtils.isNotNull(userProperties)) {
            storage.putString(PreferenceKey.JSON_OBJECT_USER_PROPERTY.getKey(), userProperties.toString());
        }
    }

    /**
     * Looks the key up exactly as given, with no prefixing. After setProperty("level", 3) the
     * value sits under "c:level", so getProperty("level") does not find it. A JSONException is
     * logged and yields null.
     */
    public Object getProperty(String key) {
        try {
            return userProperties.get(key);
        } catch (JSONException e) {
            logger.w("UserPropertyProvider", e);
        }
        return null;
    }

    public void setProperty(String key, Object value, ChangeCallback callback) {
        // custom keys get the "c:" prefix, predefined abx keys are stored as they are
        String processedKey = ObjectUtils.isFalse(isPredefinedKey(key)) ? "c:" + key : key;
        try {
            userProperties.put(processedKey, value);
        } catch (JSONException e) {
            logger.w("UserPropertyProvider", e);
        }

        // Writing the same value again leaves the serialized text, and so its hash, unchanged. The
        // callback then gets false and nothing is persisted.
        int currentPropertiesHash = userProperties.toString().hashCode();
        if (currentPropertiesHash == propertiesHash) {
            if (ObjectUtils.isNotNull(callback)) callback.onResult(false);
        } else {
            propertiesHash = currentPropertiesHash;
            snapshotId = generateSnapshotId();
            storage.putString(PreferenceKey.STRING_USER_PROPERTY_SNAPSHOT_ID.getKey(), snapshotId);
            saveUserProperties();
            logger.i("UserPropertyProvider", "userProperty is changed. snapShotId: " + snapshotId);
            if (ObjectUtils.isNotNull(callback)) callback.onResult(true);
        }
    }

    public void setProperties(Map<String, Object> properties, ChangeCallback callback) {
        for (String key : properties.keySet()) {
            // Null keys are skipped and every other entry is written. The hash is compared once
            // after the loop, so a whole batch yields at most one new snapshot id and one
            // callback.
            if (ObjectUtils.isNull(key)) continue;
            Object value = properties.get(key);
            String processedKey = ObjectUtils.isFalse(isPredefinedKey(key)) ? "c:" + key : key;
            try {
                userProperties.put(processedKey, value);
            } catch (JSONException e) {
                logger.w("UserPropertyProvider", e);
            }
        }

        int currentPropertiesHash = userProperties.toString().hashCode();
        if (currentPropertiesHash == propertiesHash) {
            if (ObjectUtils.isNotNull(callback)) callback.onResult(false);
        } else {
            propertiesHash = currentPropertiesHash;
            snapshotId = generateSnapshotId();
            storage.putString(PreferenceKey.STRING_USER_PROPERTY_SNAPSHOT_ID.getKey(), snapshotId);
            saveUserProperties();
            logger.i("UserPropertyProvider", "userProperty is changed. snapShotId: " + snapshotId);
            if (ObjectUtils.isNotNull(callback)) callback.onResult(true);
        }
    }

    /**
     * Unlike the setters, this always issues a new snapshot id and saves, even when the map was
     * already empty, and it reports to no callback.
     */
    public void clearProperties() {
        userProperties.clear();
        propertiesHash = userProperties.toString().hashCode();
        snapshotId = generateSnapshotId();
        storage.putString(PreferenceKey.STRING_USER_PROPERTY_SNAPSHOT_ID.getKey(), snapshotId);
        saveUserProperties();
    }

    public boolean hasProperty(String key) {
        return userProperties.has(key);
    }

    @Override
    public JSONObject provide() {
        BaseJsonObject result = new BaseJsonObject();
        try {
            // Keys go out as stored, so custom ones keep their "c:" prefix.
            result.put("user_properties", userProperties);
            result.put("ci", null);
        } catch (JSONException e) {
            logger.w("UserPropertyProvider", e);
        }
        return result;
    }
	
}
