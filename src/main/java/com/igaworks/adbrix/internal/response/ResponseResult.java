/*
 * Reads the DFN id from the response body each time it is asked, rather than at construction.
 */
package com.igaworks.adbrix.internal.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the DFN id request.
 */
public class ResponseResult extends HttpResult {

    public ResponseResult(int statusCode, String url, String body, String traceId) {
        super(statusCode, url, body, traceId);
    }

    /**
     * The body's "dfn_id", or null when the body holds none.
     */
    public String getDfnId() {
        try {
            // Parses the body again on every call; bad JSON is caught here and also gives null.
            return new JSONObject(getBody()).optString("dfn_id", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
