/*
 * Sends requests over HttpURLConnection on a JobExecutor and reports each outcome to a
 * ResponseCallback, and also to the listener when one is set. execute validates the request and
 * posts a RequestTask that makes one attempt. executeWithRetry goes through dispatchWithRetry,
 * which posts a RetryTask; that task calls dispatchWithRetry again with a higher count whenever
 * the server answers without success. Both tasks take the same path: openConnection, applyHeaders,
 * writeBody, readResponse, then notification, with disconnect in finally. Exceptions become
 * HttpResults through the BaseClient builders instead of reaching the executor.
 */
package com.igaworks.adbrix.internal.client;

import android.net.TrafficStats;

import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.executor.JobExecutor;
import com.igaworks.adbrix.internal.executor.Job;
import com.igaworks.adbrix.internal.http.HttpConnectionProvider;
import com.igaworks.adbrix.internal.http2.RequestBody;
import com.igaworks.adbrix.internal.request.BaseRequest;
import com.igaworks.adbrix.internal.response.HttpResult;
import com.igaworks.adbrix.internal.util.CursorUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;
import com.igaworks.adbrix.throwables.InvalidParameterException;
import com.igaworks.adbrix.throwables.NetworkErrorException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpV1Client extends BaseClient {

    public HttpV1Client(JobExecutor scheduler, NetworkRequestListener requestListener) {
        super(scheduler, requestListener);
    }

    @Override
    public void execute(BaseRequest request, ResponseCallback callback) {
        // Without a callback there is nowhere to report, so the call is only logged; the request
        // checks come after this one so that their errors can be delivered.
        if (ObjectUtils.isNull(callback)) {
            logger.e("HttpV1Client", "callback is null");
            return;
        }

        if (ObjectUtils.isNull(request)) {
            // The request is null here, so the error result carries no url or trace id.
            callback.onResponse(request, buildErrorResponse(-1, new NullPointerException(), "request is null", request));
            return;
        }

        if (ObjectUtils.isEmpty(request.getUrl())) {
            callback.onResponse(request, buildErrorResponse(-1, new InvalidParameterException(), "url is null or empty", request));
            return;
        }

        scheduler.post(new Job(new RequestTask(request, callback)));
    }

    @Override
    public void executeWithRetry(BaseRequest request, ResponseCallback callback) {
        dispatchWithRetry(request, callback, 0);
    }

    /**
     * With maxRetries 3, count 0 runs at once, counts 1 and 2 each wait retryDelay, and count 3
     * reaches the limit and reports an error, so at most three attempts are made.
     */
    private void dispatchWithRetry(BaseRequest request, ResponseCallback callback, int retryCount) {

        if (ObjectUtils.isNull(callback)) {
            logger.e("HttpV1Client", "callback is null");
            return;
        }

        if (ObjectUtils.isNull(request)) {
            callback.onResponse(request, buildErrorResponse(-1, new NullPointerException(), "request is null", request));
            return;
        }

        if (ObjectUtils.isEmpty(request.getUrl())) {
            callback.onResponse(request, buildErrorResponse(-1, new InvalidParameterException(), "url is null or empty", request));
            return;
        }

        long delay;
        if (retryCount == 0) {
            delay = 0;
        } else {
            delay = retryDelay;
        }

        //최대 재접속 횟수 초과 시, 에러 반환
        if(retryCount >= this.maxRetries){
            // This final error goes to the callback only; the listener is not notified, and the
            // last server response is not passed along.
            String message = "The request was retried but was not successful.";
            callback.onResponse(request, buildErrorResponse(-1, new NetworkErrorException(), message, request));
            return;
        }

        scheduler.postDelayed(new Job(new RetryTask(request, callback, retryCount)), delay);
    }

    /**
     * HttpURLConnection can throw from getInputStream for error statuses, so the error stream is
     * tried next to still capture the server's body. Lines are joined without separators, and the
     * status code is read afterwards; it stays -1 if that read fails.
     */
    private HttpResult readResponse(BaseRequest request, HttpURLConnection conn) throws IOException {
        InputStream is = null;
        try {
            is = conn.getInputStream();
        } catch (IOException ie) {
            logger.d("HttpV1Client", "Failed to get the inputStream for the connection, so use an ErrorStream.");
        }

        if (ObjectUtils.isNull(is)) {
            try {
                is = conn.getErrorStream();
            } catch (Exception e) {
                logger.d("HttpV1Client", "Failed to get the errorStream for the connection");
            }
        }

        StringBuilder sb = new StringBuilder();
        if (ObjectUtils.isNotNull(is)) {
            InputStreamReader isr = null;
            BufferedReader br = null;

            try {
                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);

                String temp;
                while ((temp = br.readLine()) != null) {
                    sb.append(temp);
                }
            } catch (IOException e) {
                // The exception is rethrown so the task's catch blocks turn a broken read into an
                // error result, while finally still closes the readers and the stream.
                throw e;
            } finally {
                CursorUtils.closeQuietly(br);
                CursorUtils.closeQuietly(isr);
                CursorUtils.closeQuietly(is);
            }
        }

        int statusCode = -1;
        try {
            statusCode = conn.getResponseCode();
        } catch (Exception e) {
            logger.w("HttpV1Client", e);
        }

        return new HttpResult(
                statusCode,
                request.getUrl(),
                sb.toString(),
                request.getTraceId()
        );
    }

    private HttpURLConnection openConnection(BaseRequest request) throws IOException {
        HttpConnectionProvider connectionProvider = new HttpConnectionProvider(request.getUrl());
        HttpURLConnection conn = connectionProvider.openConnection();

        // A chunk length of 0 makes HttpURLConnection use its default chunk size, so the body is
        // streamed without a Content-Length header.
        conn.setChunkedStreamingMode(0);

        conn.setReadTimeout(readTimeout);
        conn.setConnectTimeout(connectTimeout);
        conn.setRequestMethod(request.getMethod().name());

        // Tags socket traffic from the executor thread with its id, truncated to int, so that
        // TrafficStats can attribute the traffic to that thread.
        TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
        return conn;
    }

    private void applyHeaders(HttpURLConnection conn, BaseRequest request) {
        // A request without headers is allowed, and each entry overwrites any earlier value set
        // for the same key.
        if (ObjectUtils.isNotNull(request.getHeaders())) {
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    private void writeBody(HttpURLConnection conn, RequestBody body) throws IOException {
        // A request without a body or JSON sends nothing. setDoOutput must come before
        // getOutputStream, or the connection refuses to give an output stream.
        if (ObjectUtils.isNull(body) || ObjectUtils.isNull(body.getJson())) {
            return;
        }

        conn.setDoInput(true);
        conn.setDoOutput(true);

        OutputStream out = conn.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        BufferedWriter bw = new BufferedWriter(writer);

        // serialize may encrypt the JSON, so the bytes sent depend on the body's encrypted flag.
        bw.write(body.serialize());
        bw.flush();

        CursorUtils.closeQuietly(bw);
        CursorUtils.closeQuietly(writer);
        CursorUtils.closeQuietly(out);
    }

    /**
     * Makes one attempt with no retry, and passes on whatever result is read, whether it is a
     * success or not.
     */
    class RequestTask implements Runnable {
        private final BaseRequest request;
        private final RequestBody body;
        private final ResponseCallback callback;

        public RequestTask(BaseRequest request, ResponseCallback callback) {
            this.request = request;
            // The body reference is taken when the task is built, before the task is posted to the
            // executor.
            this.body = request.getBody();
            this.callback = callback;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            // Stays -1 unless readResponse returned; buildErrorResponse reports this value as the
            // code.
            int statusCode = -1;

            try {
                conn = openConnection(request);
                applyHeaders(conn, request);
                writeBody(conn, body);
                logger.d("HttpV1Client", request.toString());

                HttpResult response = readResponse(request, conn);
                statusCode = response.getStatusCode();
                logger.d("HttpV1Client", response.toLogString(request));
                if(ObjectUtils.isNotNull(listener)) {
                    listener.onRequestFinished(request, response);
                }
                callback.onResponse(request, response);
            } catch (SocketTimeoutException timeoutException) {
                HttpResult response = buildThrowableResponse(timeoutException, request);
                logger.w("HttpV1Client", response.toString());
                if(ObjectUtils.isNotNull(listener)) {
                    listener.onRequestFinished(request, response);
                }
                callback.onResponse(request, response);
            } catch (Exception e) {
                HttpResult response = buildErrorResponse(statusCode, e, null, request);
                logger.w("HttpV1Client", response.toString());
                if(ObjectUtils.isNotNull(listener)) {
                    listener.onRequestFinished(request, response);
                }
                callback.onResponse(request, response);
            } finally {
                if (ObjectUtils.isNotNull(conn)) {
                    // Disconnect runs on every path, including when openConnection succeeded but a
                    // later step threw.
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Carries its attempt number so that a failed reply can be dispatched again with the next
     * count.
     */
    class RetryTask implements Runnable {
        private final BaseRequest request;
        private final RequestBody body;
        private final ResponseCallback callback;
        private int retryCount;

        public RetryTask(BaseRequest request, ResponseCallback callback, int retryCount) {
            this.request = request;
            this.body = request.getBody();
            this.callback = callback;
            this.retryCount = retryCount;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            int statusCode = -1;

            try {
                conn = openConnection(request);
                applyHeaders(conn, request);
                writeBody(conn, body);
                logger.d("HttpV1Client", request.toString());

                HttpResult response = readResponse(request, conn);
                statusCode = response.getStatusCode();
                // Only a non-success response is retried; exceptions, including timeouts, are
                // reported at once and end the retry chain.
                if (response.isSuccess()) {
                    logger.d("HttpV1Client", response.toLogString(request));
                    if(ObjectUtils.isNotNull(listener)) {
                        listener.onRequestFinished(request, response);
                    }
                    callback.onResponse(request, response);
                } else {
                    int count = retryCount;
                    logger.d("HttpV1Client", response.toRetryLogString(request, count));
                    // Schedules the next attempt on the executor instead of looping here, so this
                    // task returns and the connection is closed in finally while the next attempt
                    // waits.
                    dispatchWithRetry(request, callback, count + 1);
                }
            } catch (SocketTimeoutException timeoutException) {
                // A timeout ends the chain here even if attempts remain.
                HttpResult response = buildThrowableResponse(timeoutException, request);
                logger.w("HttpV1Client", response.toString());
                if(ObjectUtils.isNotNull(listener)) {
                    listener.onRequestFinished(request, response);
                }
                callback.onResponse(request, response);
            } catch (Exception e) {
                HttpResult response = buildErrorResponse(statusCode, e, null, request);
                logger.w("HttpV1Client", response.toString());
                if(ObjectUtils.isNotNull(listener)) {
                    listener.onRequestFinished(request, response);
                }
                callback.onResponse(request, response);
            } finally {
                if (ObjectUtils.isNotNull(conn)) {
                    conn.disconnect();
                }
            }
        }
    }

}
