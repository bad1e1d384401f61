/*
 * Applies the outcome of a remote config fetch to the shared preference store. A successful result
 * writes itself into storage, and a failed one is only logged with its status code.
 */
package com.igaworks.adbrix.internal.device;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.remote.RemoteConfigResult;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.FormatUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;

public class RemoteConfigFetchHandler {

	private final Preference storage;
    private final Logger logger;

    public RemoteConfigFetchHandler(Preference storage) {
        this.storage = storage;
        this.logger = Adbrix.getInstance().getLogger();
    }

    public void applyFetchResult(RemoteConfigResult result) {
        // On failure, storage is left untouched, so whatever config was saved earlier stays in
        // effect.
        if (ObjectUtils.isFalse(result.isSuccess())) {
            logger.w("RemoteConfigsProvider", FormatUtils.format("init - Config Fetch Failed : %d (Using Cached Config)", new Object[]{result.getStatusCode()}));
        } else {
            result.save(storage);
        }
    }
	
}
