/*
 * Puts the prevGaid string given at construction under abx:prev_gaid in a PrefixedValueJsonObject
 * and returns that object from provide.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.device.PropertyProvider;
import com.igaworks.adbrix.internal.json.PrefixedValueJsonObject;

import org.json.JSONException;

public class AdidChangedPropertyProvider implements PropertyProvider {

    /**
     * There is one object per instance, so every provide call returns the same reference with the
     * key put again, not a new object.
     */
    private PrefixedValueJsonObject params;
    private String prevGaid;

    public AdidChangedPropertyProvider(String prevGaid) {
        this.params = new PrefixedValueJsonObject();
        this.prevGaid = prevGaid;
    }
    @Override
    public PrefixedValueJsonObject provide() {
        try {
            params.put("abx:prev_gaid", prevGaid);
        } catch (JSONException e) {
            Adbrix.getInstance().getLogger().w("AdidChangedEventParamProvider", e);
        }
        return params;
    }
}
