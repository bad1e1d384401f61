package com.igaworks.adbrix.internal.device;

import android.app.Activity;

import com.igaworks.adbrix.AdbrixProperties;
import com.igaworks.adbrix.internal.encryption.SecurityUtils;
import com.igaworks.adbrix.internal.util.DateFormatter;
import com.igaworks.adbrix.internal.util.FormatUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Builds an HMAC-SHA256 token. The HMAC key is the package name plus a minute-resolution local
 * timestamp hash. The data is the activity class name plus the application key.
 */
public class ActivityTokenProvider implements PropertyProvider {

    private final WeakReference activityRef;

    public ActivityTokenProvider(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public String provide() {
        if (ObjectUtils.isEmpty(activityRef.get())) {
            return null;
        }

        // package name
        String packageName = ((Activity) activityRef.get()).getApplicationContext().getPackageName();
        // activity name
        String activityName = ((Activity) activityRef.get()).getClass().getCanonicalName();

        // current timestamp
        DateFormat formatter = DateFormatter.createFormat("yyyyMMddHHmm");
        // With the default zone and yyyyMMddHHmm, the token changes every minute: 12:34 and 12:35
        // give different tokens.
        formatter.setTimeZone(TimeZone.getDefault());
        String dateString = formatter.format(new Date());

        // HMAC key
        String hmacKey = FormatUtils.concat(new Object[]{packageName, dateString.hashCode()});

        // HMAC data
        String hmacData = FormatUtils.concat(new Object[]{activityName, AdbrixProperties.getApplicationKey()});

        // generate
        String token = SecurityUtils.hmacSha256Base64(hmacKey, hmacData);

        // The reference is cleared after the first token, so later provide calls on this instance
        // return null.
        activityRef.clear();

        return token;
    }
}
