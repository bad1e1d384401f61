/*
 * Looks up the Google Play advertising ID and limit-ad-tracking flag through AdvertisingIdClient
 * and reports them to an AdvertisingIdCallback. fetch only posts a Job to jobExecutor. The lookup
 * and the callback both run inside that Job, so the callback fires on whatever thread the executor
 * uses.
 */
package com.igaworks.adbrix.internal.device;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.callback.AdvertisingIdCallback;
import com.igaworks.adbrix.internal.executor.Job;
import com.igaworks.adbrix.internal.executor.JobExecutor;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import java.io.IOException;

public class DefaultGoogleAdvertisingIdProvider implements GoogleAdvertisingIdProvider {

    private Context context;
    private JobExecutor jobExecutor;
    private Logger logger;

    public DefaultGoogleAdvertisingIdProvider(Context context, JobExecutor jobExecutor) {
        this.context = context;
        this.jobExecutor = jobExecutor;
        this.logger = Adbrix.getInstance().getLogger();
    }

    @Override
    public void fetch(final AdvertisingIdCallback callback) {
        // getAdvertisingIdInfo blocks, and Play services refuses it on the main thread, so
        // jobExecutor must run jobs off the main thread.
        jobExecutor.post(new Job(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info advertisingIdInfo = null;
                try {
                    advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (IOException e) {
                    logger.w("DefaultGoogleAdvertisingIdProvider", e);
                } catch (GooglePlayServicesNotAvailableException e) {
                    logger.w("DefaultGoogleAdvertisingIdProvider", e);
                } catch (GooglePlayServicesRepairableException e) {
                    logger.w("DefaultGoogleAdvertisingIdProvider", e);
                }

                // Each of the three caught failures leaves advertisingIdInfo null. The callback
                // then gets (null, false), the same as an absent ID with tracking not limited.
                if (ObjectUtils.isNotEmpty(advertisingIdInfo)) {
                    callback.onResult(advertisingIdInfo.getId(), advertisingIdInfo.isLimitAdTrackingEnabled());
                } else {
                    callback.onResult(null, false);
                }
            }
        }));
    }
}
