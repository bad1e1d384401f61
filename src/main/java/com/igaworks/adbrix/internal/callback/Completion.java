/*
 * Completion hook with no result, so callers learn only that a step ended.
 */
package com.igaworks.adbrix.internal.callback;

/**
 * Told when a step, such as init or one of its fetches, has finished, whatever its outcome.
 */
public interface Completion {
    void onFinished();
}
