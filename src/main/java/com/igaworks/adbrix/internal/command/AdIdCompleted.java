/*
 * Carries the ad-ID init path on from the install referrer fetch to the DFN id fetch, handing it
 * an AdIdInitCompleted.
 */
package com.igaworks.adbrix.internal.command;

import com.igaworks.adbrix.internal.callback.Completion;

class AdIdCompleted implements Completion {
    final AdIdCallback adIdCallback;

    AdIdCompleted(AdIdCallback adIdCallback) {
        this.adIdCallback = adIdCallback;
    }

    @Override
    public void onFinished() {
        adIdCallback.controller.fetchDfnId(new AdIdInitCompleted(this));
    }
}
