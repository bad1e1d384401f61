/*
 * Holds three initialisation options as ints, built through Builder. Builder fields start at
 * IntBooleanConverter.UNSET, so only options set explicitly replace the defaults. toString writes
 * the options that isSet accepts back out as JSON, under the same keys AdbrixBridge.init reads.
 */
package com.igaworks.adbrix;

import android.util.Log;

import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.json.IntBooleanConverter;

import org.json.JSONException;

public class AdbrixConfig {

    // Values are in IntBooleanConverter's int encoding.
    protected int logEnable = IntBooleanConverter.FALSE;
    /**
     * Holds an android.util.Log priority rather than a converted boolean. It still passes through
     * IntBooleanConverter.isSet like the other fields.
     */
    protected int logLevel = Log.DEBUG;
    protected int collectGoogleAdvertisingId = IntBooleanConverter.TRUE;

    protected AdbrixConfig() {
        // an empty constructor
    }

    /**
     * A Builder field is copied only when IntBooleanConverter.isSet accepts it. Untouched Builder
     * fields start at IntBooleanConverter.UNSET, and for those the defaults above stay.
     */
    private AdbrixConfig(Builder builder) {
        if (IntBooleanConverter.isSet(builder.logEnable)) {
            logEnable = builder.logEnable;
        }

        if (IntBooleanConverter.isSet(builder.logLevel)) {
            logLevel = builder.logLevel;
        }

        if (IntBooleanConverter.isSet(builder.collectGoogleAdvertisingId)) {
            collectGoogleAdvertisingId = builder.collectGoogleAdvertisingId;
        }
    }

    /**
     * Writes only fields that isSet accepts, turning booleans back with toBoolean. A JSONException
     * is logged, and whatever was already put is returned.
     */
    @Override
    public String toString() {
        BaseJsonObject baseJsonObject = new BaseJsonObject();
        try {
            if (IntBooleanConverter.isSet(logEnable)) {
                baseJsonObject.put(AdbrixBridge.KEY_INIT_CONFIG_LOG_ENABLE, IntBooleanConverter.toBoolean(logEnable));
            }

            if (IntBooleanConverter.isSet(logLevel)) {
                baseJsonObject.put(AdbrixBridge.KEY_INIT_CONFIG_LOG_LEVEL, logLevel);
            }

            if (IntBooleanConverter.isSet(collectGoogleAdvertisingId)) {
                baseJsonObject.put(AdbrixBridge.KEY_INIT_CONFIG_COLLECT_GOOGLE_ADVERTISING_ID, IntBooleanConverter.toBoolean(collectGoogleAdvertisingId));
            }

        } catch (JSONException e) {
            Adbrix.getInstance().getLogger().w("AdbrixConfig", e);
        }
        return baseJsonObject.toString();
    }

    public static class Builder {

        protected int logEnable = IntBooleanConverter.UNSET;
        protected int logLevel = IntBooleanConverter.UNSET;
        protected int collectGoogleAdvertisingId = IntBooleanConverter.UNSET;

        public AdbrixConfig build() {
            return new AdbrixConfig(this);
        }

        // android_log_enable
        public Builder setLogEnable(boolean logEnable) {
            // Stored in the converter's int form, so the constructor can tell an explicit false
            // from a value never set.
            this.logEnable = IntBooleanConverter.fromBoolean(logEnable);
            return this;
        }

        // android_log_level
        public Builder setLogLevel(int logLevel) {
            // The level is stored as given, without conversion.
            this.logLevel = logLevel;
            return this;
        }

        // android_collect_google_advertising_id
        public Builder setCollectGoogleAdvertisingId(boolean collectGoogleAdvertisingId) {
            this.collectGoogleAdvertisingId = IntBooleanConverter.fromBoolean(collectGoogleAdvertisingId);
            return this;
        }
    }
}
