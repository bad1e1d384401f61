/*
 * A JSONObject where a key holding JSON null reads back as Java null, and where putting null
 * stores JSONObject.NULL so the key stays present. toString writes indented text: appendObject,
 * appendArray and appendValue call one another recursively, and each nesting level adds
 * indentFactor spaces. toString() uses a factor of zero, so nested values go on separate lines but
 * are not indented.
 */
package com.igaworks.adbrix.internal.json;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject that treats JSON null as Java null and prints itself with indentation.
 */
public class BaseJsonObject extends JSONObject {

	public BaseJsonObject() {
		super();
	}

	public BaseJsonObject(final String json) throws JSONException {
		super(json);
	}

	public BaseJsonObject(final JSONObject from, final String[] keyToInclude) throws JSONException {
		super(from, keyToInclude);
	}

	private void appendIndent(final StringBuilder s, final int indent) {
		for (int i = 0; i < indent; i++) {
			s.append(" ");
		}
	}

	private void appendValue(final StringBuilder s, final Object value, final int indentFactor, final int indent) throws JSONException {
		if (value == null || value.equals(JSONObject.NULL)) {
			s.append("null");
		} else if (value instanceof Double || value instanceof Float) {
			final Number n = (Number) value;
			// JSON has no literal for NaN or infinity, so those values are written as null.
			if (Double.isInfinite(n.doubleValue()) || Double.isNaN(n.doubleValue())) {
				s.append("null");
			} else {
				s.append(n);
			}
		} else if (value instanceof Number || value instanceof Boolean) {
			s.append(value);
		} else if (value instanceof JSONObject) {
			appendObject(s, (JSONObject) value, indentFactor, indent);
		} else if (value instanceof JSONArray) {
			appendArray(s, (JSONArray) value, indentFactor, indent);
		} else {
			// Any other type is written as its quoted toString; a Character a becomes "a".
			s.append(JSONObject.quote(value.toString()));
		}
	}

	private void appendArray(final StringBuilder s, final JSONArray json, final int indentFactor, final int indent) throws JSONException {
		if (json == null) {
			s.append("null");
		} else if (json.length() == 0) {
			s.append("[]");
		} else {
			s.append("[\n");
			// With indentFactor 2 and indent 0, the array [1,2] is written as "[\n  1,\n  2\n]",
			// with elements at 2 spaces and the closing bracket at 0.
			final int childIndent = indent + indentFactor;
			for (int i = 0; i < json.length(); i++) {
				if (i > 0) {
					s.append(",\n");
				}
				appendIndent(s, childIndent);
				appendValue(s, json.get(i), indentFactor, childIndent);
			}
			s.append("\n");
			appendIndent(s, indent);
			s.append("]");
		}
	}

	private void appendObject(final StringBuilder s, final JSONObject json, final int indentFactor, final int indent) throws JSONException {
		if (json == null) {
			s.append("null");
		} else if (json.length() == 0) {
			s.append("{}");
		} else {
			s.append("{\n");
			Iterator<String> iter = json.keys();
			final int childIndent = indent + indentFactor;
			boolean first = true;
			while (iter.hasNext()) {
				String key = iter.next();
				if (first == false) {
					s.append(",\n");
				}
				appendIndent(s, childIndent);
				s.append(JSONObject.quote(key));
				s.append(": ");
				// When json is a BaseJsonObject, this get returns Java null for a JSON null, which
				// appendValue also writes as null.
				appendValue(s, json.get(key), indentFactor, childIndent);
				first = false;
			}
			s.append("\n");
			appendIndent(s, indent);
			s.append("}");
		}
	}

	/**
	 * 현재 객체의 property를 모두 지운다.
	 */
	public void clear() {

		// A fresh iterator is taken on every pass, so no iterator is advanced after the map under
		// it has changed.
		while (keys().hasNext()) {
			remove(keys().next());
		}
	}

	@Override
	public Object get(final String key) throws JSONException {
		// JSONObject.isNull is also true for a missing key, so get returns null instead of
		// throwing for both absent and null entries.
		if (isNull(key)) {
			return null;
		}
		return super.get(key);
	}

	@Override
	public String getString(final String key) throws JSONException {
		// An absent key gives null here where JSONObject.getString would throw.
		if (!super.has(key)) {
			return null;
		}

		if (isNull(key)) {
			return null;
		}

		return super.getString(key);
	}

	@Override
	public String optString(final String key) {
		if (!super.has(key)) {
			return null;
		}

		if (isNull(key)) {
			return null;
		}

		return super.optString(key);
	}

	@Override
	public String optString(final String key, final String defaultValue) {
		// The default is used only when the key is missing or holds JSON null.
		if (!super.has(key) || isNull(key)) {
			return defaultValue;
		}

		return super.optString(key, defaultValue);
	}

	@Override
	public JSONObject put(final String name, final Object value) throws JSONException {
		if (value == null) {
			// JSONObject.put removes the key when the value is null; storing NULL instead keeps
			// the key present, and get then reports it as null.
			return super.put(name, JSONObject.NULL);
		}
		return super.put(name, value);
	}

	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder();
		try {
			// A factor of zero puts nested members on separate lines without indentation.
			appendObject(s, this, 0, 0);
			return s.toString();
		} catch (JSONException e) {
			Log.e("BaseJSONObject", "processing error.", e);
			// If formatting fails, falls back to the compact text of the base class.
			return super.toString();
		}
	}

	@Override
	public String toString(final int indentFactor) throws JSONException {
		final StringBuilder s = new StringBuilder();
		appendObject(s, this, indentFactor, 0);
		return s.toString();
	}

}
