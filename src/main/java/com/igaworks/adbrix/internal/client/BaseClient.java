/*
 * Holds the settings and collaborators that HTTP clients share: the job executor, timeouts, retry
 * limit and delay, logger and an optional request listener. It also turns failures into HttpResult
 * objects whose body is a JSON object with "code" and "message". Subclasses read the timeouts each
 * time they open a connection and call the two builders from their error paths, so each failure
 * reaches the callback in the same shape as a server reply.
 */
package com.igaworks.adbrix.internal.client;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.errors.ThrowableFormatter;
import com.igaworks.adbrix.internal.executor.JobExecutor;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.response.HttpResult;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import org.json.JSONException;

public abstract class BaseClient implements ClientConfig {
    JobExecutor scheduler;

    /**
     * Set to 3 by the constructor; in HttpV1Client, a retry dispatch whose count has reached this
     * value ends with an error instead of another attempt.
     */
    int maxRetries;
    /**
     * Both timeouts start at DEFAULT_TIMEOUT and change through the setters below; a new value
     * applies to connections opened afterwards.
     */
    int connectTimeout;
    int readTimeout;
    long retryDelay;

    Logger logger;
    NetworkRequestListener listener;

    public BaseClient(JobExecutor scheduler, NetworkRequestListener requestListener) {
        // The Adbrix singleton must be available when a client is built, because the logger is
        // taken from it here.
        this.logger = Adbrix.getInstance().getLogger();
        this.scheduler = scheduler;
        this.maxRetries = 3;
        readTimeout = connectTimeout = DEFAULT_TIMEOUT;
        retryDelay = DEFAULT_RETRY_DELAY;
        this.listener = requestListener;
    }

    /**
     * The message is chosen this way: a non-empty message argument wins; otherwise debug mode uses
     * the stack trace text of e, or e.toString() if that text is empty, and non-debug mode uses
     * e.toString(). A null request is allowed and leaves url and traceId null, as when execute
     * reports a null request.
     */
    HttpResult buildErrorResponse(int statusCode, Exception e, String message, Request request) {

        String url = null;
        String traceId = null;
        if (ObjectUtils.isNotNull(request)) {
            url = request.getUrl();
            traceId = request.getTraceId();
        }

        BaseJsonObject json = new BaseJsonObject();
        try {
            json.put("code", statusCode);
            if (ObjectUtils.isNotEmpty(message)) {
                json.put("message", message);
            } else {
                if (logger.isDebugMode()) {
                    String stackTrace = ThrowableFormatter.stackTraceText(e);
                    if (ObjectUtils.isNotEmpty(stackTrace)) {
                        json.put("message", stackTrace);
                    } else {
                        json.put("message", e.toString());
                    }
                } else {
                    json.put("message", e.toString());
                }
            }
        } catch (JSONException je) {
            logger.w("BaseClient", je);
        }

        return new HttpResult(statusCode, url, json.toString(), traceId);
    }

    /**
     * Unlike buildErrorResponse, this method needs a non-null request. The message comes from the
     * innermost cause, so a timeout wrapped in other exceptions is still recognised.
     */
    HttpResult buildThrowableResponse(Throwable th, Request request) {

        String url = request.getUrl();
        String traceId = request.getTraceId();
        while (th.getCause() != null) {
            th = th.getCause();
        }
        String msg = th.getMessage();

        BaseJsonObject json = new BaseJsonObject();
        try {
            json.put("code", -1);
            if (ObjectUtils.isNotEmpty(msg)) {
                json.put("message", msg);
            } else {
                if (logger.isDebugMode()) {
                    String stackTrace = ThrowableFormatter.stackTraceText(th);
                    if (ObjectUtils.isNotEmpty(stackTrace))
                        json.put("message", stackTrace);
                    else
                        json.put("message", th.toString());
                } else {
                    json.put("message", th.toString());
                }
            }
        } catch (JSONException je) {
            logger.w("BaseClient", je);
        }

        HttpResult response;
        int code = -1;
        // A read timeout is reported with status 200.
        switch (String.valueOf(msg)) {
        case "Read timed out":
            code = 200;
            response = new HttpResult(code, url, json.toString(), traceId);
            break;
        default:
            response = new HttpResult(code, url, json.toString(), traceId);
            break;
        }
        return response;
    }

    @Override
    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    @Override
    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

}
