/*
 * Event request whose "evts" section comes from SessionEndPropertyProvider for the session end
 * time. The "common" section, headers, URL and the setRequestTime path are inherited from
 * EventRequest.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.internal.http2.RequestBody;
import com.igaworks.adbrix.internal.config.DefaultEvent;
import com.igaworks.adbrix.internal.device.DeviceInfo;
import com.igaworks.adbrix.internal.device.DeviceProvider;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.CommonPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.SessionEndPropertyProvider;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;

import java.util.Date;

import org.json.JSONException;

public class EndSessionEventRequest extends EventRequest {

	public EndSessionEventRequest(String tag, DefaultEvent event, Preference storage, DeviceInfo deviceInfo, UserPropertyProvider userPropertyProvider, DeviceProvider deviceProvider) {
		super(tag, event, storage, deviceInfo, userPropertyProvider, deviceProvider);
	}

	@Override
	public void buildEventPayload(Date sessionEndAt) {
		
		BaseJsonObject baseJson = new BaseJsonObject();
		
		CommonPropertyProvider commonProvider = new CommonPropertyProvider(sessionEndAt, storage, deviceInfo, deviceProvider);
		// logId is read as it stands at this call, so setLogId or initLogId has to run first for
		// an id to appear. The inherited setRequestTime reaches this override before
		// populateHeaders, so the checksum covers this payload.
		SessionEndPropertyProvider eventProvider = new SessionEndPropertyProvider(sessionEndAt, logId, event, storage , userPropertyProvider);

		try {
			baseJson.put("common", commonProvider.provide());
			baseJson.put("evts", eventProvider.provide());
		} catch (JSONException e) {
			logger.w("SendEndSessionEventRequest", e);
		}
		// The body is not flagged encrypted here. On a JSON error the partly filled object is
		// still set.
		body.setJson(baseJson);
	}

	@Override
	public RequestBody getBody() {
		return body;
	}
}
