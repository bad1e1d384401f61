/*
 * Receives each finished request with its result, whether read from the server or built locally
 * for an error.
 */
package com.igaworks.adbrix.internal.client;

import com.igaworks.adbrix.internal.request.BaseRequest;
import com.igaworks.adbrix.internal.response.HttpResult;

public interface ResponseCallback {

    void onResponse(BaseRequest request, HttpResult response);

}
