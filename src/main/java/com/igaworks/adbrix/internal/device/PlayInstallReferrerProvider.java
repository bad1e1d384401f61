/*
 * Asynchronous contract: fetch runs the referrer lookup and signals the Completion once it is
 * done.
 */
package com.igaworks.adbrix.internal.device;

import com.igaworks.adbrix.internal.callback.Completion;

/**
 * Fetches and stores the install referrer, then tells the completion.
 */
public interface PlayInstallReferrerProvider {
    void fetch(Completion completion);
}
