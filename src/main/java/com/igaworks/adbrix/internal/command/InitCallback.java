/*
 * Used when advertising ID collection is off: once the install referrer fetch finishes, it starts
 * the DFN id fetch with an InitCompleted as the next step.
 */
package com.igaworks.adbrix.internal.command;

import com.igaworks.adbrix.internal.callback.Completion;

class InitCallback implements Completion {
    final DefaultController controller;
    final Completion callback;

    InitCallback(DefaultController defaultController, Completion completion) {
        controller = defaultController;
        callback = completion;
    }

    @Override
    public void onFinished() {
        controller.fetchDfnId(new InitCompleted(this));
    }
}
