/*
 * Maps each intent extra the SDK reads to its full, package-qualified name, exposed through
 * getKey.
 */
package com.igaworks.adbrix.internal.db;

/**
 * Names of the intent extras that the SDK reads.
 */
public enum ExtraKey {
    DEBUG_MODE_AUTHORIZATION("com.igaworks.adbrix.extra.DEBUG_MODE_AUTHORIZATION");

    private final String key;

    ExtraKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
