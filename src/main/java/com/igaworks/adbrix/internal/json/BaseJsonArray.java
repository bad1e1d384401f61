/*
 * A plain JSONArray subclass offering only the empty and string-parsing constructors.
 */
package com.igaworks.adbrix.internal.json;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseJsonArray extends JSONArray {

	public BaseJsonArray() {
		super();
	}

	public BaseJsonArray(String json) throws JSONException {
		super(json);
	}

}
