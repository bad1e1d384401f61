/*
 * Parses the deferred deep link answer once, in the constructor, and exposes the link, its result
 * code and the name of that code.
 */
package com.igaworks.adbrix.internal.response;

import com.igaworks.adbrix.constants.ABDeepLinkResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the deferred deep link query: the link, or none, and its ABDeepLinkResult value.
 */
public class DeepLinkResponse extends HttpResult {

    private final JSONObject json;

    public DeepLinkResponse(int statusCode, String url, String body, String traceId) {
        super(statusCode, url, body, traceId);
        JSONObject parsed;
        try {
            // A body that isn't a JSON object becomes an empty object, so the getters fall back to
            // null and NO_CONVERSION instead of throwing.
            parsed = new JSONObject(body);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        json = parsed;
    }

    public String getDeepLink() {
        // isNull is true for both a JSON null and a missing key, so either gives null rather than
        // optString's empty fallback.
        return json.isNull("deeplink") ? null : json.optString("deeplink");
    }

    public int getDeepLinkResult() {
        return json.optInt("result", ABDeepLinkResult.NO_CONVERSION.getValue());
    }

    public String getDeepLinkResultText() {
        return ABDeepLinkResult.get(getDeepLinkResult()).name();
    }
}
