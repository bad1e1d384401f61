/*
 * Merges a caller's event params into the root that BasePropertyProvider prepares, so each event
 * carries the base fields plus its own.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.json.PrefixedValueJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;

import java.util.Iterator;

import org.json.JSONException;

/**
 * An event's properties: the order numbers that the base class stamps, then the event's params,
 * typed by PrefixedValueJsonObject. params may be null.
 */
public class EventParamBuilder extends BasePropertyProvider {

    private final BaseJsonObject params;

    public EventParamBuilder(Preference preference, BaseJsonObject params) {
        super(preference);
        this.params = params;
    }

    /**
     * Returns the same root object on every call, and each call copies params into it again.
     */
    public PrefixedValueJsonObject build() {
        if (params == null) {
            return root;
        }
        try {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                root.put(key, params.get(key));
            }
        } catch (JSONException e) {
            logger.w("EventParamBuilder", e);
        }
        return root;
    }
}
