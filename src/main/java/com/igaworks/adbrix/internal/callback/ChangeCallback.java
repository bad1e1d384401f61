/*
 * Callback reporting whether a store write actually altered the saved value.
 */
package com.igaworks.adbrix.internal.callback;

/**
 * Told whether a store call really changed the stored value.
 */
public interface ChangeCallback {
    void onResult(boolean changed);
}
