package com.igaworks.adbrix.internal.command;

import com.igaworks.adbrix.internal.callback.AdvertisingIdCallback;
import com.igaworks.adbrix.internal.callback.Completion;

/**
 * Receives the advertising ID during init. It stores the ID, then fetches the install referrer,
 * after which init goes on to the DFN id fetch.
 */
class AdIdCallback implements AdvertisingIdCallback {
    final DefaultController controller;
    final Completion callback;

    AdIdCallback(DefaultController defaultController, Completion completion) {
        controller = defaultController;
        callback = completion;
    }

    @Override
    public void onResult(String adid, boolean optOut) {
        controller.updateAdvertisingId(adid, optOut);
        // Runs even when the ID was empty or not stored, so init always continues.
        controller.playInstallReferrerProvider.fetch(new AdIdCompleted(this));
    }
}
