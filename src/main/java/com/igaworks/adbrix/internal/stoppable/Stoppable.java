/*
 * Base class whose checks read three SDK flags from Preference: disabled, paused and all-stop.
 * Each check treats an unset flag as false. When its flag is set, it logs the caller's message
 * plus the reason at info level and returns true. isStopped combines all three.
 */
package com.igaworks.adbrix.internal.stoppable;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.util.FormatUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;

public abstract class Stoppable {

    private static final String TAG = "AdbrixStoppable";
    private final Preference preference;
    private Logger logger;

    public Stoppable(Preference preference) {
        this.preference = preference;
        this.logger = Adbrix.getInstance().getLogger();
    }

    public boolean isAllStopped(String message) {
        if (preference.getBoolean(PreferenceKey.BOOLEAN_CONFIG_ADBRIX_ALL_STOP.getKey(), false)) {
            logger.i(TAG, FormatUtils.format("%s - SDK Stopped", new Object[]{message}));
            return true;
        }
        return false;
    }

    public boolean isSdkDisabled(String message) {
        if (preference.getBoolean(PreferenceKey.BOOLEAN_SDK_DISABLE.getKey(), false)) {
            logger.i(TAG, FormatUtils.format("%s - SDK Disabled", new Object[]{message}));
            return true;
        }
        return false;
    }

    public boolean isSdkPaused(String message) {
        if (preference.getBoolean(PreferenceKey.BOOLEAN_CONFIG_ADBRIX_PAUSE.getKey(), false)) {
            logger.i(TAG, FormatUtils.format("%s - SDK Paused", new Object[]{message}));
            return true;
        }
        return false;
    }

    /**
     * Checks disabled, then paused, then all-stop. The || short-circuits, so only the first set
     * flag is logged; with disabled and paused both set, only the disabled message appears.
     */
    public boolean isStopped(String message) {
        // When ObjectUtils reports the preference empty, nothing counts as stopped.
        if (ObjectUtils.isEmpty(preference)) {
            logger.d(TAG, "preference is null");
            return false;
        }

        boolean stopped = isSdkDisabled(message);

        stopped = stopped || isSdkPaused(message);

        stopped = stopped || isAllStopped(message);

        return stopped;
    }
}
