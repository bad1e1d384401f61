/*
 * Supplies the end-session properties, which are only what BasePropertyProvider has placed in
 * root. Nothing is added here, and provide hands back that same root.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.internal.device.PropertyProvider;
import com.igaworks.adbrix.internal.json.PrefixedValueJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;

/**
 * Properties of end_session: the order numbers.
 */
public class EndSessionPropertyProvider extends BasePropertyProvider implements PropertyProvider {

    public EndSessionPropertyProvider(Preference preference) {
        super(preference);
    }

    @Override
    public PrefixedValueJsonObject provide() {
        return root;
    }
}
