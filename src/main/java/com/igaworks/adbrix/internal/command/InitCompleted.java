/*
 * Ends the init path without ad-ID collection. When the original completion is non-null, it sets
 * the controller's initCompleted before calling that completion, so queued commands can drain; a
 * null completion does nothing.
 */
package com.igaworks.adbrix.internal.command;

import com.igaworks.adbrix.internal.callback.Completion;
import com.igaworks.adbrix.internal.util.ObjectUtils;

class InitCompleted implements Completion {
    final InitCallback initCallback;

    InitCompleted(InitCallback initCallback) {
        this.initCallback = initCallback;
    }

    @Override
    public void onFinished() {
        if (ObjectUtils.isNotEmpty(initCallback.callback)) {
            final InitCallback initCallback = this.initCallback;
            initCallback.controller.initCompleted = true;
            initCallback.callback.onFinished();
        }
    }
}
