/*
 * Stores event properties as strings tagged with a type name, for example put("price", 3.5) stores
 * "double:3.5". The primitive overloads and the Object overload choose the tag: int and long share
 * long, float and double share double, and any other type falls back to string using its toString.
 * A null value, a JSONObject, or a JSONArray under any key other than abx:items is logged as a
 * warning and not stored. putPrefixed with bypass set skips the tagging.
 */
package com.igaworks.adbrix.internal.json;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.util.FormatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores values as "type:value" strings.
 */
public class PrefixedValueJsonObject extends BaseJsonObject {


    public PrefixedValueJsonObject() {
    }

    public PrefixedValueJsonObject(JSONObject json) throws JSONException {
        // Copies by parsing the source's text form, so the copy shares no objects with the source.
        super(json.toString());
    }

    public JSONObject putPrefixed(final String name, final Object value, boolean bypass) throws JSONException {

        if(bypass) {
            // Bypass stores the value untagged through BaseJsonObject.put, so a null value is kept
            // as JSON null instead of being rejected.
            super.put(name, value);
            return this;
        }
        // value is statically an Object, so even a boxed Integer reaches the Object overload and
        // its instanceof chain, not put(String, int).
        put(name, value);
        return this;
    }

    @Override
    public JSONObject put(String name, double value) throws JSONException {
        // The tagged String goes through BaseJsonObject.put(String, Object), so it is stored
        // without being tagged again; 3.0 becomes "double:3.0".
        return super.put(name, "double:" + value);
    }

    @Override
    public JSONObject put(String name, int value) throws JSONException {
        // int is tagged the same as long, so 7 is stored as "long:7".
        return super.put(name, "long:" + value);
    }

    @Override
    public JSONObject put(String name, long value) throws JSONException {
        return super.put(name, "long:" + value);
    }

    @Override
    public JSONObject put(String name, boolean value) throws JSONException {
        return super.put(name, "boolean:" + value);
    }
    
    @Override
    public JSONObject put(String name, Object value) throws JSONException {
    	if(value == null) {
        	// The null is only reported, and the object comes back unchanged.
        	Adbrix.getInstance().getLogger().w("PrefixedValueJSONObject", FormatUtils.format("logEvent - Wrong ABX Property Value : %s expected type=%s, input type=%s, input value=%s", new Object[]{name, "non null", "Null", "null"}));
    		
    		return this;
    	} else {
	    	StringBuilder prefix = new StringBuilder();
	    	
	    	if(value instanceof String) { prefix.append("string");
	    	} else if(value instanceof Boolean) { prefix.append("boolean");
	    	} else if(value instanceof Integer) { prefix.append("long");
	    	} else if(value instanceof Long) { prefix.append("long");
	    	} else if(value instanceof Double) { prefix.append("double");
	    	} else if(value instanceof Float) { prefix.append("double");
	    	} else if(value instanceof JSONArray) {
	    		// Only the abx:items array is stored, and it is stored untagged as a real array.
	    		if("abx:items".equals(name)) {
	    			return super.put(name, value);
	    		}
	    		
	    		Adbrix.getInstance().getLogger().w("PrefixedValueJSONObject", FormatUtils.format("logEvent - Wrong ABX Property Value : %s expected type=%s, input type=%s, input value=%s", new Object[]{name, "abx:items", value.getClass(), value}));
	    		return this;
	    	} else if(value instanceof JSONObject) {
	    		Adbrix.getInstance().getLogger().w("PrefixedValueJSONObject", FormatUtils.format("logEvent - Wrong ABX Property Value : %s expected type=%s, input type=%s, input value=%s", new Object[]{name, "non JSONObject", value.getClass(), value}));
    		
	    		return this;
	    	} else { prefix.append("string");
	    	}
	    	// A Float 1.5f becomes "double:1.5" and Boolean.TRUE becomes "boolean:true".
	    	return super.put(name, prefix.append(":").append(value).toString());
    	}
    }
   
}
