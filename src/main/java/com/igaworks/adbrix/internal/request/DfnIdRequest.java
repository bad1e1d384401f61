/*
 * Builds an encrypted POST to UrlProvider.getDfnIdUrl(). Its body carries the identity and device
 * sections from CommonPropertyProvider plus the request time. prepare fills the body first and
 * then the headers, both for one date.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.internal.http2.RequestBody;
import com.igaworks.adbrix.internal.device.DeviceInfo;
import com.igaworks.adbrix.internal.device.DeviceProvider;
import com.igaworks.adbrix.internal.eventparam.CommonPropertyProvider;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.method.HttpMethod;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.util.DateFormatter;
import com.igaworks.adbrix.internal.util.UrlProvider;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;

public class DfnIdRequest extends BaseRequest {

    private final DeviceProvider deviceProvider;
    private final DeviceInfo deviceInfo;

    public DfnIdRequest(String tag, Preference storage, DeviceProvider deviceProvider, DeviceInfo deviceInfo) {
        super(tag, storage);
        this.deviceProvider = deviceProvider;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Only the identityInfo and deviceInfo parts are taken, not the full common block that event
     * requests use, and there is no "evts" section.
     */
    private void buildDfnIdBody(Date requestDate) {
        BaseJsonObject base = new BaseJsonObject();
        CommonPropertyProvider commonProvider = new CommonPropertyProvider(requestDate, storage, deviceInfo, deviceProvider);
        String requestDateTime = DateFormatter.createFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(requestDate);
        try {
            base.put("identity", commonProvider.identityInfo());
            base.put("device_info", commonProvider.deviceInfo());
            base.put("request_datetime", requestDateTime);
        } catch (JSONException e) {
            logger.w("GetDfnIdRequest", e);
        }
        // If a put fails, the exception is logged and the partly filled object still becomes the
        // body.
        body.setJson(base);
        body.setEncrypted(true);
    }

    public void prepare(Date requestDate) {
        // The body comes before the headers because populateHeaders signs getBody().getJson(). In
        // the other order the checksum would cover the empty initial body.
        buildDfnIdBody(requestDate);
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
        return UrlProvider.getDfnIdUrl();
    }
}
