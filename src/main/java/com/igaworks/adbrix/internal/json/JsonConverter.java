/*
 * Turns org.json objects into the SDK's BaseJsonObject and turns arrays into strings.
 */
package com.igaworks.adbrix.internal.json;

import com.igaworks.adbrix.Adbrix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonConverter {

    private JsonConverter() {
    }

    /**
     * A BaseJsonObject holding the same members, with their types kept. Null gives null.
     */
    public static BaseJsonObject convert(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Collects the key names first, because the BaseJsonObject constructor is given the source
        // together with the names to copy.
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            names.add(keys.next());
        }
        try {
            return new BaseJsonObject(json, names.toArray(new String[0]));
        } catch (JSONException e) {
            Adbrix.getInstance().getLogger().w("JsonConverter", e);
            return null;
        }
    }

    public static String toJsonString(JSONArray array) {
        // A null array throws NullPointerException here, unlike convert, which returns null.
        return array.toString();
    }
}
