/*
 * Describes one outgoing HTTP request through read-only getters: trace ID, tag, URL, method,
 * headers and body.
 */
package com.igaworks.adbrix.internal.core.request;

import com.igaworks.adbrix.internal.http2.RequestBody;
import com.igaworks.adbrix.internal.method.HttpMethod;

import java.util.Map;

public interface Request {

    String getTraceId();

    String getTag();

    String getUrl();

    HttpMethod getMethod();

    Map<String, String> getHeaders();

    RequestBody getBody();
}
