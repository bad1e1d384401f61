package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.internal.http2.RequestBody;
import com.igaworks.adbrix.internal.config.DefaultEvent;
import com.igaworks.adbrix.internal.device.DeviceInfo;
import com.igaworks.adbrix.internal.device.DeviceProvider;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.CommonPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.EventPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.SessionStartPropertyProvider;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.method.HttpMethod;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.util.DateFormatter;
import com.igaworks.adbrix.internal.util.ObjectUtils;
import com.igaworks.adbrix.internal.util.UrlProvider;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;

/**
 * Base for event POSTs. The body holds a "common" section and an "evts" section, and subclasses
 * swap the provider for "evts".
 */
public class EventRequest extends BaseRequest {

    final DefaultEvent event;
    final DeviceInfo deviceInfo;
    final UserPropertyProvider userPropertyProvider;
    final DeviceProvider deviceProvider;
    String logId;

    public EventRequest(String tag, DefaultEvent event, Preference storage, DeviceInfo deviceInfo, UserPropertyProvider userPropertyProvider, DeviceProvider deviceProvider) {
        super(tag, storage);
        this.event = event;
        // Assigns the same storage that super already stored.
        this.storage = storage;
        this.deviceInfo = deviceInfo;
        this.userPropertyProvider = userPropertyProvider;
        this.deviceProvider = deviceProvider;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getLogId() {
        return logId;
    }

    public String formatTimestamp(Date date) {
        return DateFormatter.format(date);
    }

    /**
     * Uses SessionStartPropertyProvider for "evts". logId is passed as is, possibly null, so
     * set it or call initLogId first. The body is not marked encrypted here.
     */
    public void buildEventPayload(Date sessionStartAt) {

        BaseJsonObject baseJson = new BaseJsonObject();

        CommonPropertyProvider commonProvider = new CommonPropertyProvider(sessionStartAt, storage, deviceInfo, deviceProvider);

        EventPropertyProvider eventProvider = new SessionStartPropertyProvider(sessionStartAt, logId, event, storage, userPropertyProvider);

        try {
            baseJson.put("common", commonProvider.provide());
            baseJson.put("evts", eventProvider.provide());
        } catch (JSONException e) {
            // On a failed put, the body keeps whatever was added before it.
            logger.w("SendSingleEventRequest", e);
        }
        body.setJson(baseJson);
    }

    /**
     * Only fills in a missing or empty id, so an id given through setLogId is kept. The
     * fallback is the formatted timestamp of the given date.
     */
    public void initLogId(Date sessionStartAt) {
        if (ObjectUtils.isEmpty(logId))
            logId = formatTimestamp(sessionStartAt);
    }

    /**
     * Builds the payload for the date, then the headers over it, so the request can go out on its
     * own rather than through EventHandler.
     */
    public void setRequestTime(Date requestDate) {
        buildEventPayload(requestDate);
        populateHeaders(requestDate);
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
        return UrlProvider.getEventsUrl();
    }

}
