/*
 * Read-only contract for the device's identifiers, including advertising, push and SDK-assigned
 * ids, plus the flags for limited ad tracking, opt-out and push permission.
 */
package com.igaworks.adbrix.internal.device;

/**
 * The device's identifiers.
 */
public interface DeviceProvider {
    String getAndroidId();

    String getImei();

    String getGoogleAdvertisingId();

    String getUuid();

    boolean isLimitAdTracking();

    String getDfnId();

    String getIgawId();

    boolean isAdIdOptOut();

    boolean isSimulated();

    String getLegacyId();

    String getAdid();

    String getSecondaryId();

    String getIdfa();

    String getIdfv();

    String getRegistrationId();

    boolean isPushEnable();

    boolean isPushEnableOs();
}
