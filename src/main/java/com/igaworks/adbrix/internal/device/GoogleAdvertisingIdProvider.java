/*
 * Fetches the advertising ID and reports it through an AdvertisingIdCallback.
 */
package com.igaworks.adbrix.internal.device;

import com.igaworks.adbrix.internal.callback.AdvertisingIdCallback;

public interface GoogleAdvertisingIdProvider {
    void fetch(AdvertisingIdCallback callback);
}
