/*
 * Resolves one remote config key to an int once, in the constructor. The key's string in json is
 * MD5-hashed to lowercase hex, that hash is looked up in map, and the mapped Integer is kept.
 */
package com.igaworks.adbrix.internal.db;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.encryption.SecurityUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigValue {

    private String key;
    private Map map;
    private JSONObject json;
    private int value;

    public RemoteConfigValue(String key, Map map, JSONObject json) {
        this.key = key;
        this.map = map;
        this.json = json;
        value = resolve();
    }

    private int resolve() {
        // -1 marks no match, so hasValue is also false when map itself holds -1 for the hash.
        int value = -1;
        if (!ObjectUtils.isEmpty(json) && !ObjectUtils.isEmpty(json.has(key))) {
            try {
                String _value = json.getString(key);
                String hash = SecurityUtils.md5HexLowerCase(_value);
                if (map.containsKey(hash)) {
                    value = (Integer) map.get(hash);
                }
            } catch (JSONException e) {
                // A JSONException from getString is logged and the result stays -1.
                Adbrix.getInstance().getLogger().w("DecryptedRemoteConfig", e);
            }
        }

        return value;
    }

    public int getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != -1;
    }
}
