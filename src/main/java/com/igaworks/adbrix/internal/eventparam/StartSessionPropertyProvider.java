/*
 * Works out how the app was opened and records it in the root object inherited from
 * BasePropertyProvider. The constructor does all the work: after the base class issues order
 * numbers, it resets the session counter to 1. It then labels the open first_open when no
 * first-open id is stored, deeplink_open for a new deep link, and basic_open otherwise. provide
 * returns that same root object, and getOpenType gives the chosen label.
 */
package com.igaworks.adbrix.internal.eventparam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.igaworks.adbrix.internal.device.PropertyProvider;
import com.igaworks.adbrix.internal.json.PrefixedValueJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.util.DeeplinkUtil;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import org.json.JSONException;

public class StartSessionPropertyProvider extends BasePropertyProvider implements PropertyProvider{

    public static final String KEY_ABX_TRACKER_ID = "abx:abx_tracker_id";

    public static final String KEY_OPEN_TYPE = "abx:open_type";

    public static final String KEY_DEEPLINK_ADKEY = "abx:deeplink_adkey";

    public static final String KEY_CLICK_ADKEY = "abx:click_adkey";

    public static final String KEY_MARKET_INSTALL_BTN_CLICKED = "abx:market_install_btn_clicked";

    public static final String KEY_APP_INSTALL_START = "abx:app_install_start";

    public static final String KEY_APP_INSTALL_COMPLETED = "abx:app_install_completed";

    public static final String KEY_REFERRER = "abx:referrer";

    public static final String KEY_APP_FIRST_OPEN = "abx:app_first_open";

    private static final String TAG = "StartSessionParamProvider";

    /**
     * Starts as basic_open and changes only on paths that also write the matching abx:open_type,
     * so the early returns keep basic_open.
     */
    private String openType;

    @Override
    public PrefixedValueJsonObject provide() {
        return root;
    }

    public StartSessionPropertyProvider(Preference preference, Activity activity, Intent intent) {
        super(preference);
        // Must run after super, so the reset replaces the session number just incremented; the
        // event counter keeps its increment.
        this.resetSessionOrder();
        openType = "basic_open";

        try {
            // First open wins over any deep link: install data is added, and no intent is
            // inspected.
            if (isFirstOpen()) {
                openType = "first_open";
                this.root.put(KEY_OPEN_TYPE, "first_open");
                putInstallParams();
            } else {
                // The activity's own intent takes precedence; the intent argument is used only
                // when the activity, or its intent, is missing or carries no deep link.
                boolean isDeepLink = false;
                // Determine which api to used by checking presence of activity's intent.
                if (ObjectUtils.isNotEmpty(activity)
                        && ObjectUtils.isNotEmpty(activity.getIntent())
                        && DeeplinkUtil.hasDeeplink(activity.getIntent())) {
                    intent = activity.getIntent();
                    isDeepLink = true;
                } else if (ObjectUtils.isNotEmpty(intent) && DeeplinkUtil.hasDeeplink(intent)) {
                    isDeepLink = true;
                }

                if (isDeepLink) {
                    Uri uri = DeeplinkUtil.getDeeplinkUri(intent, true);
                    // A detected deep link whose URI cannot be extracted falls back to basic_open
                    // and returns early.
                    if(uri == null) {
                        logger.d(TAG, "deep link uri is null");
                        this.root.put(KEY_OPEN_TYPE, "basic_open");
                        return;
                    }
                    logger.i(TAG, "deep link: " + uri);

                    // Each # becomes %23 before reparsing, so text after it stays in the query;
                    // for example, ?a=1#x&abx_tid=t becomes ?a=1%23x&abx_tid=t, and abx_tid is
                    // still t.
                    if (uri.toString().contains("#"))
                        uri = Uri.parse(uri.toString().replaceAll("\\#", "%23"));

                    String intentUri = uri.toString();
                    String abxTid = uri.getQueryParameter("abx_tid");
                    String trackerId = uri.getQueryParameter("abx_tracker_id");
                    Boolean isUsedAbxApplink = false;
                    String usedAbxApplinkParam = uri.getQueryParameter("is_used_abx_applink");
                    // Per Boolean.parseBoolean, only the text true, in any case, gives true; an
                    // absent value stays false.
                    if(ObjectUtils.isNotEmpty(usedAbxApplinkParam)){
                        isUsedAbxApplink = Boolean.parseBoolean(usedAbxApplinkParam);
                    }
                    String lastAbxTid = this.preference.getString(PreferenceKey.STRING_LAST_ABX_TID.getKey(), null);
                    // A link judged a repeat of the last accepted abx_tid counts as basic_open and
                    // leaves the stored abx_tid unchanged.
                    if(DeeplinkUtil.isDuplicateDeeplink(intentUri, abxTid, isUsedAbxApplink, lastAbxTid)) {
                        this.root.put(KEY_OPEN_TYPE, "basic_open");
                        return;
                    }
                    openType = "deeplink_open";
                    this.root.put(KEY_OPEN_TYPE, "deeplink_open");
                    this.root.put(KEY_DEEPLINK_ADKEY, abxTid);
                    this.root.put(KEY_ABX_TRACKER_ID, trackerId);
                    this.preference.putString(PreferenceKey.STRING_LAST_ABX_TID.getKey(), abxTid);
                } else {
                    this.root.put(KEY_OPEN_TYPE, "basic_open");
                }
            }
        } catch (JSONException e) {
            logger.w(TAG, e);
        }
    }

    private boolean isFirstOpen(){
        return ObjectUtils.isEmpty(this.preference.getString(PreferenceKey.STRING_LAST_FIRST_OPEN_ID.getKey(), null));
    }

    /**
     * Copies stored install data into root. Timestamps default to -1, and a stored 0 is also sent
     * as -1, so a click time of 0 becomes -1 while 1700 stays 1700. Integer flags default to 0 and
     * strings to null.
     */
    private void putInstallParams() {
        String referrer = this.preference.getString(PreferenceKey.STRING_INSTALL_REFERRER.getKey(), null);
        long referrerClickTimestamp = this.preference.getLong(PreferenceKey.LONG_REFERRER_CLICK_TIMESTAMP_SECONDS.getKey(), -1L);
        long installBeginTimestamp = this.preference.getLong(PreferenceKey.LONG_INSTALL_BEGIN_TIMESTAMP_SECONDS.getKey(), -1L);
        long installBeginTimestampAgain = this.preference.getLong(PreferenceKey.LONG_INSTALL_BEGIN_TIMESTAMP_SECONDS.getKey(), -1L);
        int appInstallCompleted = this.preference.getInt(PreferenceKey.INT_APP_INSTALL_COMPLETED.getKey(), 0);
        int appFirstOpen = this.preference.getInt(PreferenceKey.INT_APP_FIRST_OPEN.getKey(), 0);
        String clickAdKey = this.preference.getString(PreferenceKey.STRING_CLICK_ADKEY.getKey(), null);
        referrerClickTimestamp = referrerClickTimestamp == 0 ? -1L : referrerClickTimestamp;
        long installBegin;

        if (installBeginTimestamp != 0) {
            installBegin = installBeginTimestampAgain;
        } else {
            installBegin = -1L;
        }

        try {
            this.root.put(KEY_MARKET_INSTALL_BTN_CLICKED, referrerClickTimestamp);
            this.root.put(KEY_APP_INSTALL_START, installBegin);
            this.root.put(KEY_APP_INSTALL_COMPLETED, appInstallCompleted);
            this.root.put(KEY_REFERRER, referrer);
            this.root.put(KEY_APP_FIRST_OPEN, appFirstOpen);
            this.root.put(KEY_CLICK_ADKEY, clickAdKey);
        } catch (Exception e) {
            logger.w(TAG, e);
        }

    }

    /**
     * Writes and commits 1 under the same Preference lock the base class uses, then overwrites
     * abx:session_order_no in root.
     */
    private void resetSessionOrder(){
        synchronized (preference) {
            this.sessionOrderNo = 1L;
            this.preference.putLong(PreferenceKey.LONG_SESSION_ORDER_NO.getKey(), this.sessionOrderNo);
            this.preference.commit();
            try {
                this.root.put("abx:session_order_no", this.sessionOrderNo);
            } catch (JSONException e) {
                logger.w(TAG, e);
            }
        }
    }

    /**
     * Set by the constructor to first_open, deeplink_open or basic_open.
     */
    public String getOpenType(){
        return openType;
    }
}
