/*
 * Builds the shared root JSON object that subclasses fill, seeded with event and session order
 * numbers. The constructor reads both counters from Preference, adds one to each, commits them
 * back and copies them into root. Each new instance therefore takes the next number of both
 * sequences.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.json.PrefixedValueJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.support.logger.Logger;

import org.json.JSONException;

public abstract class BasePropertyProvider {
    private static final String TAG = "BaseEventParamProvider";
    PrefixedValueJsonObject root = new PrefixedValueJsonObject();
    final Preference preference;
    long sessionOrderNo;
    long eventOrderNo;
    Logger logger;

    public BasePropertyProvider(Preference preference) {
        this.preference = preference;
        logger = Adbrix.getInstance().getLogger();
        issueOrderNos();
    }

    // Increments the stored event and session order numbers and puts them into the root params.
    void issueOrderNos() {
        // Locking on the shared Preference stops the read, increment and commit of both counters
        // from interleaving with other code that locks the same object. A missing counter reads as
        // 0, so the first issued number is 1; a stored 41 becomes 42 in both Preference and root.
        synchronized (this.preference) {
            this.eventOrderNo = this.preference.getLong(PreferenceKey.LONG_EVENT_ORDER_NO.getKey(), 0L);
            this.sessionOrderNo = this.preference.getLong(PreferenceKey.LONG_SESSION_ORDER_NO.getKey(), 0L);

            this.eventOrderNo++;
            this.sessionOrderNo++;


            this.preference.putLong(PreferenceKey.LONG_EVENT_ORDER_NO.getKey(), this.eventOrderNo);
            this.preference.putLong(PreferenceKey.LONG_SESSION_ORDER_NO.getKey(), this.sessionOrderNo);

            this.preference.commit();

            try {
                this.root.put("abx:event_order_no", this.eventOrderNo);
                this.root.put("abx:session_order_no", this.sessionOrderNo);
            } catch (JSONException e) {
                logger.w(TAG, e);

            }
        }
    }
}
