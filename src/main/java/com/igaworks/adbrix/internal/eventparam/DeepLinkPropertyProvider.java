/*
 * Builds the properties of a deep-link open. It adds three link fields, under
 * StartSessionPropertyProvider's keys, onto the root that BasePropertyProvider prepares, and
 * provide returns that same root.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.internal.device.PropertyProvider;
import com.igaworks.adbrix.internal.json.PrefixedValueJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;

import org.json.JSONException;

/**
 * Properties of deeplink_open: the order numbers, the opened link, its abx_tid and tracker id.
 */
public class DeepLinkPropertyProvider extends BasePropertyProvider implements PropertyProvider {

    public DeepLinkPropertyProvider(Preference preference, String clickUri, String abxTid, String trackerId) {
        super(preference);
        // A failed put is logged, and the object keeps whatever fields were already added, so a
        // JSONException never leaves the constructor.
        try {
            root.put(StartSessionPropertyProvider.KEY_REFERRER, clickUri);
            root.put(StartSessionPropertyProvider.KEY_DEEPLINK_ADKEY, abxTid);
            root.put(StartSessionPropertyProvider.KEY_ABX_TRACKER_ID, trackerId);
        } catch (JSONException e) {
            logger.w("DeepLinkPropertyProvider", e);
        }
    }

    @Override
    public PrefixedValueJsonObject provide() {
        return root;
    }
}
