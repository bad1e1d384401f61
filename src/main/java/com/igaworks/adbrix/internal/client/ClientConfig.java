/*
 * Shared client contract: timeout and retry-delay constants, converted with
 * TimeFormat.secondsToMillis and narrowed to int, plus the timeout setters and the two dispatch
 * entry points that HttpV1Client implements.
 */
package com.igaworks.adbrix.internal.client;

import com.igaworks.adbrix.internal.request.BaseRequest;
import com.igaworks.adbrix.internal.util.TimeFormat;

public interface ClientConfig {
    int DEFAULT_TIMEOUT = (int)TimeFormat.secondsToMillis(5);
    int EVENT_BATCH_TIMEOUT = (int)TimeFormat.secondsToMillis(3);
    int DEFAULT_RETRY_DELAY = (int)TimeFormat.secondsToMillis(3);
    void setConnectTimeout(int millis);
    void setReadTimeout(int millis);
    void execute(BaseRequest request, ResponseCallback callback);
    void executeWithRetry(BaseRequest request, ResponseCallback callback);
}
