/*
 * Stores SDK settings in one private SharedPreferences file, with typed getters and setters, and
 * saves JSON values as strings. The file handle is a static field shared by every instance and
 * filled lazily by the synchronized getPreferences. Writes take a static lock and use apply, so
 * they are queued for disk rather than written before return. Constructing an instance also builds
 * a KeyStoreLoader, which makes sure a keystore key exists. clear removes a fixed set of install
 * and identity keys and commits synchronously.
 */
package com.igaworks.adbrix.internal.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.encryption.KeyStoreLoader;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultPreference implements Preference {
    /**
     * Static, so every instance reads and writes the same file; the getters assume a constructor
     * or getPreferences has already set it.
     */
    private static SharedPreferences preferences;

    /**
     * Shared by all instances; it serialises the edit, put and apply steps of the put methods,
     * while reads take no lock.
     */
    private static final Object lock = new Object();
    private final KeyStoreLoader keyStoreLoader;
    private final Logger logger;

    public DefaultPreference(Context context) {
        // Built first, so keystore key creation happens during this constructor.
        keyStoreLoader = new KeyStoreLoader(context);
        logger = Adbrix.getInstance().getLogger();
        preferences = getPreferences(context);
    }

    /**
     * Opens the file once and returns the cached handle afterwards, even when a different Context
     * is passed.
     */
    public static synchronized SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("shared_prefs:com.igaworks.adbrix", Context.MODE_PRIVATE);
        }
        return preferences;
    }
    @Override
    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = preferences.getString(key, defaultValue);
        // A stored empty string counts as absent, so the default is returned for it too.
        if (ObjectUtils.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    @Override
    public JSONObject getJsonObject(String key, JSONObject defaultValue) {
        // Read with a null default, so absent and empty values both fall back before any parsing.
        String value = preferences.getString(key, null);
        JSONObject jsonObject = null;
        if (ObjectUtils.isEmpty(value)) {
            return defaultValue;
        }

        try {
            jsonObject = new BaseJsonObject(value);
        } catch (JSONException e) {
            // Text that isn't a valid JSON object is logged and replaced by the default instead of
            // throwing.
            logger.w("DefaultPreference", e);
            jsonObject = defaultValue;
        }
        return jsonObject;
    }


    @Override
    public void commit() {preferences.edit().commit(); }

    @Override
    public void putJsonArray(String key, JSONArray value) {
        // Values that ObjectUtils.isEmpty rejects are skipped, leaving any earlier value under the
        // key unchanged.
        if (ObjectUtils.isEmpty(value)) {
            return;
        }

        synchronized (lock) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(key, value.toString());
            edit.apply(); //commit은 boolean값을 리턴하고 즉시 변경한다. apply는 변경을 예약하는 것뿐이다.
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public void putInt(String key, int value) {
        synchronized (lock) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt(key, value);
            edit.apply();
        }
    }

    @Override
    public void putLong(String key, long value) {
        synchronized (lock) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putLong(key, value);
            edit.apply();
        }
    }

    @Override
    public void putString(String key, String value) {
        synchronized (lock) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(key, value);
            //commit은 bool값을 리턴하고 커밋을 즉시 변경하지만, apply의 경우 리턴하지 않고 예약만 함
            edit.apply();
        }
    }

    @Override
    public void putJsonObject(String key, JSONObject value) {
            // The same skip rule applies as for arrays, so an empty object never overwrites a
            // stored one.
            if (ObjectUtils.isEmpty(value)) {
                return;
            }

            synchronized (lock) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString(key, value.toString());
                edit.apply(); //commit은 boolean값을 리턴하고 즉시 변경한다. apply는 변경을 예약하는 것뿐이다.
            }
    }

    @Override
    public void putBoolean(String key, boolean value) {
        synchronized (lock) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean(key, value);
            edit.apply();
        }
    }

    /**
     * Removes only the 18 listed keys, so other stored values survive; commit writes
     * synchronously, so the removals are saved before the method returns.
     */
    @Override
    public void clear() {
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(PreferenceKey.STRING_ADID.getKey());
        edit.remove(PreferenceKey.STRING_GAID.getKey());
        edit.remove(PreferenceKey.STRING_UUID.getKey());
        edit.remove(PreferenceKey.BOOLEAN_ADID_OPT_OUT.getKey());
        edit.remove(PreferenceKey.STRING_PACKAGE_NAME.getKey());
        edit.remove(PreferenceKey.STRING_INSTALLER.getKey());
        edit.remove(PreferenceKey.STRING_APP_VERSION.getKey());
        edit.remove(PreferenceKey.STRING_DFN_ID.getKey());
        edit.remove(PreferenceKey.STRING_IGAW_ID.getKey());
        edit.remove(PreferenceKey.STRING_INSTALL_REFERRER.getKey());
        edit.remove(PreferenceKey.LONG_REFERRER_CLICK_TIMESTAMP_SECONDS.getKey());
        edit.remove(PreferenceKey.LONG_INSTALL_BEGIN_TIMESTAMP_SECONDS.getKey());
        edit.remove(PreferenceKey.BOOLEAN_GOOGLE_PLAY_INSTANT_PARAM.getKey());
        edit.remove(PreferenceKey.LONG_REFERRER_CLICK_TIMESTAMP_SERVER_SECONDS.getKey());
        edit.remove(PreferenceKey.LONG_INSTALL_BEGIN_TIMESTAMP_SERVER_SECONDS.getKey());
        edit.remove(PreferenceKey.INT_APP_INSTALL_COMPLETED.getKey());
        edit.remove(PreferenceKey.STRING_CLICK_ADKEY.getKey());
        edit.remove(PreferenceKey.INT_APP_FIRST_OPEN.getKey());
        edit.commit();
    }

}
