/*
 * prepare runs three steps in order for one date. It records the formatted event time, then builds
 * a body from the common block plus whatever QueuedEventPropertyProvider produces from
 * eventHandler and storage, then computes headers over that body. The body is flagged encrypted as
 * it is built.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.internal.http2.RequestBody;
import com.igaworks.adbrix.internal.config.EventHandler;
import com.igaworks.adbrix.internal.device.DeviceInfo;
import com.igaworks.adbrix.internal.device.DeviceProvider;
import com.igaworks.adbrix.internal.eventparam.CommonPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.QueuedEventPropertyProvider;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.method.HttpMethod;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.util.DateFormatter;
import com.igaworks.adbrix.internal.util.UrlProvider;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;

/**
 * Sends the queued events from eventHandler in one encrypted POST to the events URL.
 */
public class PostponedEventRequest extends BaseRequest {

    private final DeviceInfo deviceInfo;
    private final EventHandler eventHandler;
    private final DeviceProvider deviceProvider;
    /**
     * Set only by prepare, so it is null until prepare runs.
     */
    private String eventDateTime;

    public PostponedEventRequest(String tag, EventHandler eventHandler, Preference storage, DeviceInfo deviceInfo, DeviceProvider deviceProvider) {
        super(tag, storage);
        this.deviceInfo = deviceInfo;
        this.eventHandler = eventHandler;
        this.deviceProvider = deviceProvider;
    }

    private String formatTimestamp(Date date) {
        return DateFormatter.format(date);
    }

    private void buildEventPayload(Date eventDate) {
        BaseJsonObject base = new BaseJsonObject();
        CommonPropertyProvider commonProvider = new CommonPropertyProvider(eventDate, storage, deviceInfo, deviceProvider);
        QueuedEventPropertyProvider eventProvider = new QueuedEventPropertyProvider(this.eventHandler, storage);
        try {
            base.put("common", commonProvider.provide());
            // On a JSON error the exception is logged and the body keeps whatever sections were
            // already put.
            base.put("evts", eventProvider.provide());
        } catch (JSONException e) {
            logger.w("SendPostponedEventRequest", e);
        }
        body.setJson(base);
        body.setEncrypted(true);
    }

    public void prepare(Date eventDate) {
        this.eventDateTime = formatTimestamp(eventDate);
        buildEventPayload(eventDate);
        // Headers come last because abx-auth-cs is computed from the finished body JSON. Each
        // prepare call rebuilds both.
        populateHeaders(eventDate);
    }

    @Override
    public RequestBody getBody() {
        return body;
    }

    @Override
    public Map getHeaders() {
        return headers;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getUrl() {
        // Uses the same events URL as EventRequest, while PostEventRequest uses its own URL.
        return UrlProvider.getEventsUrl();
    }
}
