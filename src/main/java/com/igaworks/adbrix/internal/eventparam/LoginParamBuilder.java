/*
 * Login event properties, built exactly like any event's by EventParamBuilder, with no extra
 * fields added here.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;

/**
 * Properties of abx:login.
 */
public class LoginParamBuilder extends EventParamBuilder {

    public LoginParamBuilder(Preference preference, BaseJsonObject params) {
        super(preference, params);
    }
}
