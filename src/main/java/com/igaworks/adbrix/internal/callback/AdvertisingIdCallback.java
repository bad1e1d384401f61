/*
 * Receives an advertising ID and its limit-ad-tracking flag.
 */
package com.igaworks.adbrix.internal.callback;

public interface AdvertisingIdCallback {
    void onResult(String adid, boolean limitAdTracking);
}
