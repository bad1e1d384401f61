/*
 * Reuses the session-start payload but reports session_interval as the time since the last stored
 * pause.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.internal.config.DefaultEvent;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;

import java.util.Date;

import org.json.JSONArray;

public class ResumeEventPropertyProvider extends SessionStartPropertyProvider {
    public ResumeEventPropertyProvider(Date eventDate, String logId, DefaultEvent eventInfo, Preference preference, UserPropertyProvider userPropertyProvider) {
        super(eventDate, logId, eventInfo, preference, userPropertyProvider);
    }

    @Override
    long sessionInterval() {
        // The interval is measured against the wall clock when provide runs, not against the event
        // Date given to the constructor. A missing or zero pause time gives 0 instead of the whole
        // epoch count; for example, a pause stored at 1000 with the clock at 61000 gives 60000.
        long lastOnPauseTime = preference.getLong(PreferenceKey.LONG_LAST_ON_PAUSE_TIME.getKey(), 0L);
        if(lastOnPauseTime == 0){
            return 0L;
        }

        return System.currentTimeMillis() - lastOnPauseTime;
    }

    @Override
    public JSONArray provide() {
        return super.provide();
    }
}
