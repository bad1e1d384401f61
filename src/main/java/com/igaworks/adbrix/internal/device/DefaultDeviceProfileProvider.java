/*
 * Supplies DeviceInfo values about the hardware, OS, locale, telephony, display, network and
 * battery. The constructor fills the final snapshot fields through BuildIdUtil, ContextUtils and
 * AppInfoUtils, plus two private helpers, detectCountry and extractLanguage. The logger field is
 * assigned by its initializer before the constructor body runs, so detectCountry can log failures
 * during construction. The call-time getters go to ConnectivityManager, BatteryManager,
 * PackageManager, the resources configuration and the default TimeZone.
 */
package com.igaworks.adbrix.internal.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.network.NetworkType;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.AppInfoUtils;
import com.igaworks.adbrix.internal.util.BuildIdUtil;
import com.igaworks.adbrix.internal.util.ContextUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the device profile once, when constructed. Every getter returns that snapshot, so later
 * changes to locale, SIM or screen are not seen. Model, manufacturer and build ID come from field
 * initializers, which run before the constructor body. The getters below the snapshot ones read
 * the kept context at call time.
 */
public class DefaultDeviceProfileProvider implements DeviceInfo {

    private final Logger logger = Adbrix.getInstance().getLogger();
    private final String deviceModel = BuildIdUtil.getModel();
    private final String manufacturer = BuildIdUtil.getManufacturer();
    private final String buildId = BuildIdUtil.getBuildId();
    private final int screenWidth;
    private final int screenHeight;
    private final int apiLevel;
    private final boolean rooted;
    private final boolean emulator;
    private final String countryCode;
    private final String osType;
    private final String networkOperator;
    private final boolean tablet;
    private final String packageName;
    private final String language;
    private final Context context;

    /**
     * All snapshot fields are final, so each must be set here exactly once; osType is the fixed
     * "and" for every instance.
     */
    public DefaultDeviceProfileProvider(Context context) {
        this.context = context;
        // emulator
        emulator = BuildIdUtil.isEmulator(context);
        // os type
        osType = "and";
        // network operator
        networkOperator = ContextUtils.getTelephonyManager(context).getNetworkOperatorName();
        // package name
        packageName = AppInfoUtils.getPackageName(context);
        // language
        language = extractLanguage(BuildIdUtil.getLocale(context));
        // country code
        countryCode = detectCountry(context);
        // api level
        apiLevel = BuildIdUtil.getApiLevel();
        // screen width
        screenWidth = BuildIdUtil.getScreenWidth(context);
        // rooted
        rooted = ContextUtils.isRooted(context);
        // screen height
        screenHeight = BuildIdUtil.getScreenHeight(context);
        // tablet
        tablet = BuildIdUtil.isTablet(context);
    }

    /**
     * Uses the network country only when the SIM is ready and the phone is not CDMA, upper-cased
     * with Locale.US, e.g. "kr" becomes "KR". An unready SIM, a CDMA phone, an empty ISO or any
     * exception (logged) falls back to the default locale's country, which can be an empty string.
     */
    private String detectCountry(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int simState = manager.getSimState();
            int phoneType = manager.getPhoneType();
            if (simState == TelephonyManager.SIM_STATE_READY && phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                String country = manager.getNetworkCountryIso();
                if (!ObjectUtils.isEmpty(country)) {
                    return country.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            logger.w("DefaultDeviceProfileProvider", e);
        }
        return Locale.getDefault().getCountry();
    }

    /**
     * Upper-cases the language code, e.g. "ko" becomes "KO"; an empty code yields null, so
     * getLanguage may return null. Locale.US keeps the result stable under locales such as
     * Turkish, where "i" would not upper-case to "I".
     */
    private String extractLanguage(Locale locale) {
        String languageCode = locale.getLanguage();
        return ObjectUtils.isEmpty(languageCode) ? null : languageCode.toUpperCase(Locale.US);
    }

    @Override
    public String getNetworkOperator() {
        return networkOperator;
    }

    @Override
    public String getBuildId() {
        return buildId;
    }

    @Override
    public boolean isTablet() {
        return tablet;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isRooted() {
        return rooted;
    }

    @Override
    public String getOsType() {
        return osType;
    }

    @Override
    public boolean isEmulator() {
        return emulator;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getDeviceModel() {
        return deviceModel;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public int getApiLevel() {
        return apiLevel;
    }

    @Override
    public String getManufacturer() {
        return manufacturer;
    }

    @Override
    public boolean isPortrait() {
        // Only ORIENTATION_PORTRAIT gives true; landscape and undefined orientation both give
        // false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * "tablet" or "phone".
     */
    @Override
    public String getPlatform() {
        // Recomputes BuildIdUtil.isTablet on each call instead of reading the tablet field set in
        // the constructor.
        return BuildIdUtil.isTablet(context) ? "tablet" : "phone";
    }

    /**
     * The NetworkType value of the active network; UNKNOWN when it can't be read.
     */
    @Override
    public String getNetwork() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports reports
            // "wifi". Null capabilities, as with no active network, or another transport such as
            // Ethernet falls through to "unknown".
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return NetworkType.WIFI.getValue();
            }
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return NetworkType.CELLULAR.getValue();
            }
        } catch (Exception e) {
            // Failures such as a missing network-state permission are logged and reported as
            // unknown instead of thrown.
            logger.w("DefaultDeviceProfileProvider", e);
        }
        return NetworkType.UNKNOWN.getValue();
    }

    /**
     * Minutes ahead of UTC, e.g. 540 in Seoul.
     */
    @Override
    public int getTimeZoneOffset() {
        // Takes the offset at the current instant, so daylight saving counts, and divides
        // milliseconds by 60,000. For example, UTC+5:45 is 20,700,000 ms, giving 345, and UTC-3:30
        // gives -210.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * "24" or "12", as the user set the clock.
     */
    @Override
    public String getDeviceTimeType() {
        return DateFormat.is24HourFormat(context) ? "24" : "12";
    }

    @Override
    public boolean isWifiOnly() {
        // True when PackageManager lacks the telephony feature, e.g. on a tablet with no cellular
        // radio.
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Percent of charge left.
     */
    @Override
    public int getBatteryLevel() {
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * "charging" or "discharging".
     */
    @Override
    public String getBatteryChargeStatus() {
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Any state where BatteryManager.isCharging is false reports "discharging".
        return manager.isCharging() ? "charging" : "discharging";
    }
}
