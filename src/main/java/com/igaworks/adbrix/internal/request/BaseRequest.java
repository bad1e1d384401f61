/*
 * Shared base for the SDK's HTTP requests. It holds the tag, the preference store, a header map
 * and a JSON body, and stamps a trace id at construction. Subclasses fill the body and then call
 * populateHeaders. That adds fixed headers plus an auth time and a checksum computed over the
 * current body JSON. The checksum is an HMAC-SHA256 hex string over the MD5 of the encoded body,
 * keyed with the secret key rotated by an hour-dependent offset.
 */
package com.igaworks.adbrix.internal.request;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.AdbrixProperties;
import com.igaworks.adbrix.internal.http2.RequestBody;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.encryption.SecurityUtils;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.BuildIdUtil;
import com.igaworks.adbrix.internal.util.DateFormatter;
import com.igaworks.adbrix.internal.util.ObjectUtils;
import com.igaworks.adbrix.internal.util.StringCodec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseRequest implements Request {

	Preference storage;
	Map headers;
	RequestBody body;
	String tag;
	String traceId;
	Logger logger;


	public BaseRequest(String tag, Preference storage) {
		this.tag = tag;
		this.storage = storage;
		this.body = new RequestBody(new BaseJsonObject());
		this.headers = new HashMap();
		this.logger = Adbrix.getInstance().getLogger();
		initTraceId();
	}

	private String getSdkVersion() {
		return "3.0.10";
	}

	/**
	 * Returns the digest as uppercase hex, two digits per byte, which gives 32 characters for MD5.
	 * If MD5 is unavailable, the input itself is returned.
	 */
	private String md5Hex(String value) {

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(value.getBytes());

			byte[] digest = md.digest();

			StringBuffer stringBuffer = new StringBuffer();

			for (int i = 0; i < digest.length; i++)
				stringBuffer.append(String.format("%02X", digest[i] & 0xFF));

			return stringBuffer.toString();

		} catch (NoSuchAlgorithmException e) {
			logger.w("BaseRequest", e);
			return value;
		}
	}

	private String formatAuthTime(Date date) {
		DateFormat sdf = DateFormatter.createFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		return sdf.format(date);
	}


	private String createDynamicHashKey(Date date) {
		
		DateFormat df = DateFormatter.createFormat("HH");
		
		String secretKey = AdbrixProperties.getSecretKey();

		// the key is rotated by an offset derived from the current hour
		int hours = Integer.parseInt(df.format(date));
		// The offset always falls in 0..31. At hour 0 it is 41454 % 32 = 14, and at hour 1 it is
		// 41503 % 32 = 31.
		int offset = ((hours * 49) + 41454) % 32;

		String seed = null;
		String dynamicHashKey = "";

		char[] c = {'S', 'A', 'L', 'T', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '='};

		try {
			seed = String.valueOf(c);

			String dateHashKey = secretKey + seed;

			// Rotates the combined string left by offset, so "abcdef" with offset 2 becomes
			// "cdefab". If the offset exceeds the string's length, substring throws, the exception
			// is logged, and an empty key is returned.
			dynamicHashKey = dateHashKey.substring(offset);
			dynamicHashKey += dateHashKey.substring(0, offset);

		} catch (Exception e) {
			logger.e("BaseRequest", "Failed to create DynamicHashKey.", e);
		}

		return dynamicHashKey;
	}

	private void initTraceId() {
		// Resolution is one second, so requests created within the same second share a trace id.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		traceId = sdf.format(new Date());
	}

	public String createAuthCs(Date authDate, JSONObject requestPacket) {

		String dynamicKey = createDynamicHashKey(authDate);

		// An empty key gives an empty abx-auth-cs header value rather than failing the request.
		if (ObjectUtils.isEmpty(dynamicKey)) {
			this.logger.e("BaseRequest", "Failed to create AbxAuthCs.");
			return "";
		}

		String enc = StringCodec.encode(requestPacket.toString());
		String dataHash = md5Hex(enc);

		return SecurityUtils.hmacSha256Hex(dynamicKey, dataHash);
	}

	@Override
	public String getTag() {
		return tag;
	}

	@Override
	public String getTraceId() {
		return traceId;
	}

	void populateHeaders(Date requestDate) {

		String userAgent = String.format("IGAWorks/%s (Android %s; U; %s)", this.getSdkVersion(), BuildIdUtil.getOsVersion(), BuildIdUtil.getModel());

		headers.put("User-Agent", userAgent);
		headers.put("Accept-Charset", "UTF-8");

		headers.put("Content-Type", "application/octet-stream; charset=utf-8");

		headers.put("abx-auth-time", formatAuthTime(requestDate));
		
		// Reads the body JSON through getBody(), so the body has to be built before this runs.
		// Calling it again recomputes every header, because put replaces existing entries.
		headers.put("abx-auth-cs", createAuthCs(requestDate, getBody().getJson()));
	}

	@Override
	public abstract RequestBody getBody();

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(tag);
		sb.append(" - API Request : ");
		sb.append(getMethod());
		sb.append(" ");
		sb.append(getUrl());
		sb.append(" ID : ");
		sb.append(getTraceId());
		sb.append("\n");
		if (body.isValid()) {
			sb.append(body);
		}
		return sb.toString();
	}


}
