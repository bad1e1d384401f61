/*
 * Lists the request verbs the SDK can name, with MOVE among the usual ones.
 */
package com.igaworks.adbrix.internal.method;

public enum HttpMethod {
    POST,
    GET,
    PATCH,
    PUT,
    DELETE, MOVE
}
