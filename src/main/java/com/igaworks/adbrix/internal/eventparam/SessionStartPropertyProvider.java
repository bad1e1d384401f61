/*
 * Describes a session start, with session interval and length both 0 and the stored start-session
 * id. The resume and end providers extend it and override individual pieces.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.internal.config.DefaultEvent;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;

import java.util.Date;

public class SessionStartPropertyProvider extends EventPropertyProvider {

    public SessionStartPropertyProvider(
            Date eventDate, String logId, DefaultEvent eventInfo,
            Preference preference, UserPropertyProvider userPropertyProvider) {
        super(eventDate, logId, eventInfo, preference, userPropertyProvider);
    }

    @Override
    long sessionInterval() {
        return 0L;
    }

    @Override
    long sessionLength() {
        return 0L;
    }

    @Override
    String lastSessionId() {
        // Null when STRING_LAST_START_SESSION_ID has never been stored.
        return preference.getString(PreferenceKey.STRING_LAST_START_SESSION_ID.getKey(), null);
    }
}
