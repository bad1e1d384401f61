/*
 * Fetches the Google Play install referrer and stores its details in Preference. fetch returns at
 * once when a non-empty referrer is already stored; otherwise it builds an InstallReferrerClient
 * and connects inside a Job on jobExecutor. On an OK setup, handleReferrerDetails writes the
 * referrer, its timestamps, the abx_tid click key, and the install and first-open times, then
 * commits. Each listener path ends with Completion.onFinished.
 */
package com.igaworks.adbrix.internal.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.callback.Completion;
import com.igaworks.adbrix.internal.executor.Job;
import com.igaworks.adbrix.internal.executor.JobExecutor;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DefaultPlayInstallReferrerProvider implements PlayInstallReferrerProvider {

    private final Context context;
    private final Preference preference;
    private final JobExecutor jobExecutor;
    private final Logger logger;

    public DefaultPlayInstallReferrerProvider(Context context, Preference preference, JobExecutor jobExecutor) {
        this.context = context;
        this.preference = preference;
        this.jobExecutor = jobExecutor;
        this.logger = Adbrix.getInstance().getLogger();
    }

    /**
     * Runs in the listener after an OK setup; every Preference write here happens before the
     * single commit at the end.
     */
    private void handleReferrerDetails(ReferrerDetails responseData) {

        String referrerUrl = responseData.getInstallReferrer();
        logger.v("DefaultPlayInstallReferrerProvider", "referrerUrl: " + referrerUrl);
        preference.putString(PreferenceKey.STRING_INSTALL_REFERRER.getKey(), referrerUrl);
        preference.putLong(PreferenceKey.LONG_REFERRER_CLICK_TIMESTAMP_SECONDS.getKey(), responseData.getReferrerClickTimestampSeconds());
        preference.putLong(PreferenceKey.LONG_INSTALL_BEGIN_TIMESTAMP_SECONDS.getKey(), responseData.getInstallBeginTimestampSeconds());
        preference.putBoolean(PreferenceKey.BOOLEAN_GOOGLE_PLAY_INSTANT_PARAM.getKey(), responseData.getGooglePlayInstantParam());
        preference.putLong(PreferenceKey.LONG_REFERRER_CLICK_TIMESTAMP_SERVER_SECONDS.getKey(), responseData.getReferrerClickTimestampServerSeconds());
        preference.putLong(PreferenceKey.LONG_INSTALL_BEGIN_TIMESTAMP_SERVER_SECONDS.getKey(), responseData.getInstallBeginTimestampServerSeconds());

        String clickAdKey = null;

        // STRING_CLICK_ADKEY is written only when a referrer exists, so an empty referrer leaves
        // any earlier value in place.
        if (ObjectUtils.isNotEmpty(referrerUrl)) {

            // The referrer is appended to a fixed http base after "?" so that Uri.parse reads it
            // as a query string and getQueryParameter can pick out abx_tid.
            clickAdKey = Uri.parse("http://referrer.example?" + referrerUrl).getQueryParameter("abx_tid");

            if (!ObjectUtils.isNotEmpty(clickAdKey)) {
                // A fully encoded referrer hides the key, so the string is decoded once and parsed
                // again. For example, "utm_source%3Dx%26abx_tid%3Dt1" decodes to
                // "utm_source=x&abx_tid=t1", giving "t1".
                try {
                    referrerUrl = URLDecoder.decode(referrerUrl, "UTF-8");

                    clickAdKey = Uri.parse("http://referrer.example?" + referrerUrl).getQueryParameter("abx_tid");

                    if (!ObjectUtils.isNotEmpty(clickAdKey)) {
                        // An empty abx_tid value, as in "abx_tid=", is stored as null.
                        clickAdKey = null;
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // Bad percent escapes make URLDecoder throw IllegalArgumentException; the key
                    // is then stored as null.
                    logger.w("DefaultPlayInstallReferrerProvider", e);
                    clickAdKey = null;
                }
            }
            preference.putString(PreferenceKey.STRING_CLICK_ADKEY.getKey(), clickAdKey);
        }


        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // firstInstallTime is in milliseconds; dividing by 1000 keeps whole seconds, e.g.
            // 1,234,567 ms becomes 1234.
            int installTime = (int) (pi.firstInstallTime / 1000);

            preference.putInt(PreferenceKey.INT_APP_INSTALL_COMPLETED.getKey(), installTime);
        } catch (PackageManager.NameNotFoundException e) {
            logger.w("DefaultPlayInstallReferrerProvider", e);
        }

        // First open is recorded as the time this handler runs. Because fetch skips only when a
        // non-empty referrer is stored, an empty referrer lets a later fetch overwrite it.
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        preference.putInt(PreferenceKey.INT_APP_FIRST_OPEN.getKey(), currentTime);

        preference.commit();
    }

    @Override
    public void fetch(Completion callback) {
        // Only a non-empty stored referrer counts as done; null or empty means the client connects
        // again.
        if (ObjectUtils.isNotEmpty(preference.getString(PreferenceKey.STRING_INSTALL_REFERRER.getKey(), null))) {
            callback.onFinished();
            return;
        }

        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();

        logger.i("DefaultPlayInstallReferrerProvider", "Refresh play install referrer information.");
        jobExecutor.post(new Job(new Runnable() {
            @Override
            public void run() {
                client.startConnection(new InstallReferrerStateListener() {

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        logger.i("DefaultPlayInstallReferrerProvider", "play install referrer service disconnect.");
                        callback.onFinished();
                    }

                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        logger.d("DefaultPlayInstallReferrerProvider", "onInstallReferrerSetupFinished. responseCode: " + responseCode);

                        // Any response other than OK, such as FEATURE_NOT_SUPPORTED or
                        // SERVICE_UNAVAILABLE, closes the connection and finishes without writing
                        // anything.
                        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                            logger.i("DefaultPlayInstallReferrerProvider", "play install referrer information update failed.");
                            client.endConnection();
                            callback.onFinished();
                            return;
                        }

                        logger.i("DefaultPlayInstallReferrerProvider", "play install referrer information updated successfully.");

                        try {
                            handleReferrerDetails(client.getInstallReferrer());
                        } catch (RemoteException e) {
                            // A RemoteException is logged and nothing is stored; the flow still
                            // closes the connection and finishes.
                            logger.w("DefaultPlayInstallReferrerProvider", e);
                        }
                        client.endConnection();
                        callback.onFinished();
                    }
                });
            }
        }));
    }
}
