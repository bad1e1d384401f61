/*
 * Logout event properties. The constructor passes preference and params up to EventParamBuilder,
 * which does all of the building.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;

/**
 * Properties of abx:logout, built once the user properties are cleared.
 */
public class LogoutParamBuilder extends EventParamBuilder {

    public LogoutParamBuilder(Preference preference, BaseJsonObject params, UserPropertyProvider userPropertyProvider) {
        super(preference, params);
    }
}
