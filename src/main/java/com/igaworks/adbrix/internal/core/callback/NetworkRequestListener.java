/*
 * Observer hook that receives every finished request together with its HttpResult, ahead of the
 * request's own callback.
 */
package com.igaworks.adbrix.internal.core.callback;

import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.response.HttpResult;

/**
 * Told of each finished request, before its own callback.
 */
public interface NetworkRequestListener {
    void onRequestFinished(Request request, HttpResult result);
}
