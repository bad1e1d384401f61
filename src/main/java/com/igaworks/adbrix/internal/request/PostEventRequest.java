/*
 * Event request sent encrypted to UrlProvider.getPostEventUrl(), reusing the payload that
 * EventRequest builds.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.internal.http2.RequestBody;
import com.igaworks.adbrix.internal.config.DefaultEvent;
import com.igaworks.adbrix.internal.device.DeviceInfo;
import com.igaworks.adbrix.internal.device.DeviceProvider;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.method.HttpMethod;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.util.UrlProvider;

import java.util.Date;
import java.util.Map;

public class PostEventRequest extends EventRequest {

	public PostEventRequest(String tag, DefaultEvent event, Preference storage, DeviceInfo deviceInfo, UserPropertyProvider userPropertyProvider, DeviceProvider deviceProvider) {
		super(tag, event, storage, deviceInfo, userPropertyProvider, deviceProvider);
	}

	@Override
	public void initLogId(Date date) {
		// Fills logId and then computes headers over the body as it exists at this moment. A later
		// setRequestTime rebuilds the payload and the headers together.
		super.initLogId(date);
		populateHeaders(date);
	}
	
	@Override
	public RequestBody getBody() {
		// Flags encryption on every call, including the one made inside populateHeaders.
		body.setEncrypted(true);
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
		return UrlProvider.getPostEventUrl();
	}
	
	
}
