/*
 * Plain GET to UrlProvider.getConfigUrl(). The body stays the empty object created by BaseRequest,
 * and nothing in this class calls populateHeaders, so its header map starts empty.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.internal.http2.RequestBody;
import com.igaworks.adbrix.internal.method.HttpMethod;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.util.UrlProvider;

import java.util.Map;

public class GetRequest extends BaseRequest {

	public GetRequest(String tag, Preference storage) {
		super(tag, storage);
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
		return HttpMethod.GET;
	}

	@Override
	public String getUrl() {
		return UrlProvider.getConfigUrl();
	}
}
