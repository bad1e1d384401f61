/*
 * Builds each server endpoint from a base address, a fixed path and the current application key.
 * The base is read from a system property on every call, so changing the property redirects later
 * requests at once.
 */
package com.igaworks.adbrix.internal.util;

import com.igaworks.adbrix.AdbrixProperties;

/**
 * The server's addresses, under the base address that the system property adbrix.server.url
 * sets. Each ends with the app key, so the server knows which secret to use.
 */
public final class UrlProvider {

    private UrlProvider() {
    }

    private static String url(String path) {
        // Falls back to a local default when the property is unset, and appends the path and key
        // by plain concatenation, with no escaping.
        return System.getProperty("adbrix.server.url", "http://localhost:8480") + path + AdbrixProperties.getApplicationKey();
    }

    public static String getConfigUrl() {
        return url("/config/");
    }

    public static String getDfnIdUrl() {
        return url("/dfnid/");
    }

    public static String getEventsUrl() {
        return url("/events/");
    }

    public static String getPostEventUrl() {
        return url("/deeplink/");
    }
}
