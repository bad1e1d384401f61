package com.igaworks.adbrix.unity;

/**
 * A callback for receiving a json string response from {@link AdbrixUnityBridge#blockDeferredDeepLinkLaunch(AdbrixUnityCallback)}.
 */
public interface AdbrixUnityCallback {
    /**
     * A method to be implemented in a callback for receiving a json string response.
     * @param data A json string response.
     */
    void onCallback(String data);
}
