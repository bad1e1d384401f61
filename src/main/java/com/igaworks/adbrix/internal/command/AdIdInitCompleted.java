/*
 * Ends the ad-ID init path after the DFN id fetch. With a non-null original completion it sets the
 * controller's initCompleted and then calls that completion; with null, as from enableSdk, nothing
 * happens.
 */
package com.igaworks.adbrix.internal.command;

import com.igaworks.adbrix.internal.callback.Completion;
import com.igaworks.adbrix.internal.util.ObjectUtils;

class AdIdInitCompleted implements Completion {
    final AdIdCompleted adIdCompleted;

    AdIdInitCompleted(AdIdCompleted adIdCompleted) {
        this.adIdCompleted = adIdCompleted;
    }

    @Override
    public void onFinished() {
        if (ObjectUtils.isNotEmpty(adIdCompleted.adIdCallback.callback)) {
            final AdIdCallback adIdCallback = adIdCompleted.adIdCallback;
            adIdCallback.controller.initCompleted = true;
            adIdCallback.callback.onFinished();
        }
    }
}
