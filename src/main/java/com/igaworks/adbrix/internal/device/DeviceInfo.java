/*
 * Read-only contract for the device's hardware, system, locale, screen, network and battery state,
 * each exposed as a plain getter.
 */
package com.igaworks.adbrix.internal.device;

/**
 * The device's profile.
 */
public interface DeviceInfo {
    String getNetworkOperator();

    String getBuildId();

    boolean isTablet();

    String getPackageName();

    boolean isRooted();

    String getOsType();

    boolean isEmulator();

    String getCountryCode();

    String getDeviceModel();

    int getScreenWidth();

    int getScreenHeight();

    String getLanguage();

    int getApiLevel();

    String getManufacturer();

    boolean isPortrait();

    String getPlatform();

    String getNetwork();

    int getTimeZoneOffset();

    String getDeviceTimeType();

    boolean isWifiOnly();

    /**
     * Battery level comes as an int, while the charge status is given separately as a string by
     * getBatteryChargeStatus.
     */
    int getBatteryLevel();

    String getBatteryChargeStatus();
}
