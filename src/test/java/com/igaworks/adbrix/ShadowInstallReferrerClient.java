/*
 * Robolectric shadow of the install referrer client's implementation class: startConnection
 * reports OK at once, and getInstallReferrer builds ReferrerDetails from the static referrer
 * field. Tests set that field before init to choose the referrer the SDK reads.
 */
package com.igaworks.adbrix;

import android.os.Bundle;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part of the install referrer: the Play Store answers at once with the referrer of
 * the click that led to the install.
 */
@Implements(className = "com.android.installreferrer.api.InstallReferrerClientImpl")
public class ShadowInstallReferrerClient {

    /**
     * Static, so a value set by one test stays until another test changes it; SessionsTest sets it
     * in setUp.
     */
    public static String referrer = "utm_source=example&abx_tid=marmot_tid_001";

    @Implementation
    protected void startConnection(InstallReferrerStateListener listener) {
        // Answers at once, in the same call, so the SDK can ask for the referrer immediately.
        listener.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);
    }

    @Implementation
    protected ReferrerDetails getInstallReferrer() {
        long now = System.currentTimeMillis() / 1000;
        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", referrer);
        // The click is 120 s and the install begin 60 s before now, in seconds: with now at 86400,
        // these are 86280 and 86340.
        bundle.putLong("referrer_click_timestamp_seconds", now - 120);
        bundle.putLong("install_begin_timestamp_seconds", now - 60);
        return new ReferrerDetails(bundle);
    }
}
