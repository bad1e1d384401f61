/*
 * Holds the API version constant; the private constructor blocks instantiation.
 */
package com.igaworks.adbrix.internal.config;

public final class ApiConfig {

    /**
     * Version of the collection API that the request bodies follow.
     */
    public static final String API_VERSION = "v1";

    private ApiConfig() {
    }
}
