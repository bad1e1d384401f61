/*
 * Event request whose "evts" section comes from ResumeEventPropertyProvider rather than the
 * SessionStartPropertyProvider used by EventRequest. The "common" block, headers, URL and
 * setRequestTime path are inherited.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.internal.http2.RequestBody;
import com.igaworks.adbrix.internal.config.DefaultEvent;
import com.igaworks.adbrix.internal.device.DeviceInfo;
import com.igaworks.adbrix.internal.device.DeviceProvider;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.CommonPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.ResumeEventPropertyProvider;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;

import java.util.Date;

import org.json.JSONException;

public class StartSessionEventRequest extends EventRequest {

	public StartSessionEventRequest(String tag, DefaultEvent event, Preference storage, DeviceInfo deviceInfo, UserPropertyProvider userPropertyProvider, DeviceProvider deviceProvider) {
		super(tag, event, storage, deviceInfo, userPropertyProvider, deviceProvider);
	}

	@Override
	public void buildEventPayload(Date sessionResumeAt) {
		
		BaseJsonObject baseJson = new BaseJsonObject();
		
		CommonPropertyProvider commonProvider = new CommonPropertyProvider(sessionResumeAt, storage, deviceInfo, deviceProvider);
		// The given date serves as both the common block's time and the event time. logId is taken
		// as currently set, so initLogId or setLogId has to come first for it to be included.
		ResumeEventPropertyProvider eventProvider = new ResumeEventPropertyProvider(sessionResumeAt, logId, event, storage , userPropertyProvider);

		try {
			baseJson.put("common", commonProvider.provide());
			baseJson.put("evts", eventProvider.provide());
		} catch (JSONException e) {
			logger.w("SendStartSessionEventRequest", e);
		}
		// Encryption is not flagged here, the same as in the parent's payload build.
		body.setJson(baseJson);
	}

	@Override
	public RequestBody getBody() {
		return body;
	}
}
