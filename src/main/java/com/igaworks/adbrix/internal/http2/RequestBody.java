/*
 * Holds the JSON payload of a request and produces the string written to the connection, encrypted
 * when the flag is set; isValid only checks that a JSON object is present.
 */
package com.igaworks.adbrix.internal.http2;

import com.igaworks.adbrix.internal.util.CipherUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import org.json.JSONObject;

public class RequestBody {

    private JSONObject json;
    private boolean encrypted;

    public RequestBody(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * When encrypted is set, the JSON text goes through CipherUtils.encrypt; otherwise the plain
     * JSON text is returned.
     */
    public String serialize() {
        if (encrypted)
            return CipherUtils.encrypt(json.toString());
        else
            return json.toString();
    }

    public boolean isValid() {
        return ObjectUtils.isNotNull(json);
    }

    @Override
    public String toString() {
        return json.toString();
    }

}
