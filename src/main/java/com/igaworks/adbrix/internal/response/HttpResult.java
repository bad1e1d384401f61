/*
 * Immutable record of one HTTP exchange. Subclasses extend it to parse their own bodies, and
 * helper methods format it for logs.
 */
package com.igaworks.adbrix.internal.response;

import com.igaworks.adbrix.internal.core.request.Request;

/**
 * The outcome of one request: the HTTP status (-1 when none was read), the request's URL, the
 * response body and the request's trace id.
 */
public class HttpResult {

    private final int statusCode;
    private final String url;
    private final String body;
    private final String traceId;

    public HttpResult(int statusCode, String url, String body, String traceId) {
        this.statusCode = statusCode;
        this.url = url;
        this.body = body;
        this.traceId = traceId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public String getTraceId() {
        return traceId;
    }

    /**
     * Only 2xx counts as success, so -1, redirects and errors all fail.
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    public String toLogString(Request request) {
        return request.getTag() + " - API Response : " + this;
    }

    public String toRetryLogString(Request request, int retryCount) {
        // Logs retryCount plus one; e.g. a retryCount of 0 is logged as attempt 1.
        return request.getTag() + " - API Response (attempt " + (retryCount + 1) + ", retrying) : " + this;
    }

    @Override
    public String toString() {
        // Status, URL and trace id go on one line and the body on the next; a null body prints as
        // null.
        return statusCode + " " + url + " ID : " + traceId + "\n" + body;
    }
}
