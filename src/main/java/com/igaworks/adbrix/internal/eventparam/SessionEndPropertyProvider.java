/*
 * Reports a session end with the stored end-session id and a session length from stored
 * timestamps, keeping the zero interval inherited from the session-start provider.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.internal.config.DefaultEvent;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;

import java.util.Date;

import org.json.JSONArray;

public class SessionEndPropertyProvider extends SessionStartPropertyProvider{
    public SessionEndPropertyProvider(Date eventDate, String logId, DefaultEvent eventInfo, Preference preference, UserPropertyProvider userPropertyProvider) {
        super(eventDate, logId, eventInfo, preference, userPropertyProvider);
    }

    @Override
    long sessionLength() {
        // The length is the last pause time minus the last session start time, and each defaults
        // to 0 when absent. A start of 5000 and a pause of 65000 give 60000, while a missing start
        // yields the raw pause time.
        long lastSessionStartTime = preference.getLong(PreferenceKey.LONG_LAST_SESSION_START_TIME.getKey(), 0L);
        long lastOnPauseTime = preference.getLong(PreferenceKey.LONG_LAST_ON_PAUSE_TIME.getKey(), 0L);
        return lastOnPauseTime - lastSessionStartTime;
    }

    @Override
    String lastSessionId() {
        return preference.getString(PreferenceKey.STRING_LAST_END_SESSION_ID.getKey(), null);
    }

    @Override
    public JSONArray provide() {
        return super.provide();
    }
}
