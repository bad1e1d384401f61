/*
 * Assembles the common request envelope: a formatted request time, nested identity and device_info
 * objects, and app and SDK descriptors. provide is the entry point; it calls identityInfo and
 * deviceInfo, and each builds a fresh BaseJsonObject from the DeviceProvider or DeviceInfo given
 * at construction. Several values come from stored Preference strings rather than live queries,
 * and they are passed as null when their key was never stored. Every call builds new objects, so
 * no JSON is shared between calls or callers.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.AdbrixProperties;
import com.igaworks.adbrix.internal.config.ApiConfig;
import com.igaworks.adbrix.internal.device.DeviceInfo;
import com.igaworks.adbrix.internal.device.DeviceProvider;
import com.igaworks.adbrix.internal.device.PropertyProvider;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.BuildIdUtil;
import com.igaworks.adbrix.internal.util.DateFormatter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonPropertyProvider implements PropertyProvider {
    private final Preference preference;
    private final DeviceInfo deviceInfo;
    private final DeviceProvider identityInfo;
    private final Date requestDate;
    private final Logger logger;

    public CommonPropertyProvider(Date requestDateTime, Preference preference, DeviceInfo deviceInfo, DeviceProvider identityInfo){
        this.requestDate = requestDateTime;
        this.preference = preference;
        this.deviceInfo = deviceInfo;
        this.identityInfo = identityInfo;
        this.logger = Adbrix.getInstance().getLogger();
    }

    /**
     * Hard-coded, so the reported sdk_version changes only when this literal is edited.
     */
    private String sdkVersion() {
        return "3.0.10";
    }

    /**
     * Builds a new object on each call from DeviceInfo getters, except resolution, which is read
     * from Preference. If a put throws JSONException, the keys already added stay, the remaining
     * ones are skipped, and the partly filled object is still returned after a warning is logged.
     */
    public JSONObject deviceInfo() {
        BaseJsonObject params = new BaseJsonObject();
        try {
            params.put("os", deviceInfo.getOsType());
            params.put("model", this.deviceInfo.getDeviceModel());
            params.put("vendor", this.deviceInfo.getManufacturer());
            // Resolution is not asked of DeviceInfo; without a stored STRING_DEVICE_RESOLUTION
            // entry the value given here is null.
            params.put("resolution", this.preference.getString(PreferenceKey.STRING_DEVICE_RESOLUTION.getKey(), null));
            params.put("is_portrait", this.deviceInfo.isPortrait());
            params.put("platform", this.deviceInfo.getPlatform());
            params.put("network", this.deviceInfo.getNetwork());
            params.put("carrier", this.deviceInfo.getNetworkOperator());
            params.put("language", this.deviceInfo.getLanguage());
            params.put("country", this.deviceInfo.getCountryCode());
            params.put("time_zone_offset", this.deviceInfo.getTimeZoneOffset());
            params.put("device_time_type", this.deviceInfo.getDeviceTimeType());
            params.put("is_wifi_only", this.deviceInfo.isWifiOnly());
            params.put("batt_l", this.deviceInfo.getBatteryLevel());
            params.put("batt_c", this.deviceInfo.getBatteryChargeStatus());
        } catch (JSONException e) {
            logger.w("CommonPropertyProvider", e);
        }
        return params;
    }

    /**
     * Collects every identifier and push flag from the DeviceProvider into a fresh object; as in
     * deviceInfo, a JSONException stops at the failing key and returns what was added before it.
     */
    public JSONObject identityInfo() {
        BaseJsonObject params = new BaseJsonObject();

        try {
            params.put("adid", this.identityInfo.getAdid());
            params.put("gaid", this.identityInfo.getGoogleAdvertisingId());
            params.put("uuid", this.identityInfo.getUuid());
            params.put("idfa", this.identityInfo.getIdfa());
            params.put("idfv", this.identityInfo.getIdfv());
            params.put("igaw_id", this.identityInfo.getIgawId());
            params.put("dfn_id", this.identityInfo.getDfnId());
            params.put("ad_id_opt_out", this.identityInfo.isAdIdOptOut());
            params.put("device_id", this.identityInfo.getAndroidId());
            params.put("registration_id", this.identityInfo.getRegistrationId());
            params.put("is_push_enable", this.identityInfo.isPushEnable());
            params.put("is_push_enable_os", this.identityInfo.isPushEnableOs());
        } catch (JSONException e) {
            logger.w("CommonPropertyProvider", e);
        }
        return params;
    }

    @Override
    public JSONObject provide() {
        BaseJsonObject params = new BaseJsonObject();
        try {

            // A new formatter is made per call; the pattern gives three millisecond digits, and
            // the trailing Z is a quoted literal rather than being derived from a time zone.
            params.put("request_datetime", DateFormatter.createFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(this.requestDate));
            params.put("identity", this.identityInfo());
            params.put("device_info", this.deviceInfo());
            params.put("package_name", this.preference.getString(PreferenceKey.STRING_PACKAGE_NAME.getKey(), null));
            params.put("appkey", AdbrixProperties.getApplicationKey());
            params.put("api_version", ApiConfig.API_VERSION);
            params.put("sdk_version", sdkVersion());
            params.put("installer", this.preference.getString(PreferenceKey.STRING_INSTALLER.getKey(), null));
            params.put("app_version", this.preference.getString(PreferenceKey.STRING_APP_VERSION.getKey(), null));
            params.put("build_id", BuildIdUtil.getBuildId());
        } catch (JSONException e) {
            logger.w("CommonPropertyProvider", e);
        }

        return params;
    }

}
