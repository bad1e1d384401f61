package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.Adbrix;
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
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.DateFormatter;
import com.igaworks.adbrix.internal.util.ObjectUtils;
import com.igaworks.adbrix.internal.util.UrlProvider;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;

/**
 * Base for event POSTs. The body holds a "common" section and an "evts" section, and subclasses
 * swap the provider for "evts". The constructor parameter names do not match their types:
 * deviceProvider is a UserPropertyProvider and configProvider a DeviceProvider.
 */
public class EventRequest extends BaseRequest {

    final DefaultEvent eventProvider;
    final Logger logger2;
    final DeviceInfo identityProvider;
    final UserPropertyProvider deviceProvider;
    final DeviceProvider configProvider;
    String eventName;

    public EventRequest(String tag, DefaultEvent eventProvider, Preference storage, DeviceInfo identityProvider, UserPropertyProvider deviceProvider, DeviceProvider configProvider) {
        super(tag, storage);
        this.eventProvider = eventProvider;
        // Assigns the same storage that super already stored.
        this.storage = storage;
        this.identityProvider = identityProvider;
        this.deviceProvider = deviceProvider;
        this.configProvider = configProvider;
        logger2 = Adbrix.getInstance().getLogger();
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    public String formatTimestamp(Date date) {
        return DateFormatter.format(date);
    }

    /**
     * Uses SessionStartPropertyProvider for "evts". eventName is passed as is, possibly null, so
     * set it or call initEventName first. The body is not marked encrypted here.
     */
    public void buildEventPayload(Date sessionStartAt) {

        BaseJsonObject baseJson = new BaseJsonObject();

        CommonPropertyProvider commonProvider = new CommonPropertyProvider(sessionStartAt, storage, identityProvider, configProvider);

        EventPropertyProvider eventProvider = new SessionStartPropertyProvider(sessionStartAt, eventName, this.eventProvider, storage, deviceProvider);

        try {
            baseJson.put("common", commonProvider.provide());
            baseJson.put("evts", eventProvider.provide());
        } catch (JSONException e) {
            // On a failed put, the body keeps whatever was added before it.
            logger2.w("SendSingleEventRequest", e);
        }
        body.setJson(baseJson);
    }

    /**
     * Only fills in a missing or empty name, so a name given through setEventName is kept. The
     * fallback is the formatted timestamp of the given date.
     */
    public void initEventName(Date sessionStartAt) {
        if (ObjectUtils.isEmpty(eventName))
            eventName = formatTimestamp(sessionStartAt);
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
