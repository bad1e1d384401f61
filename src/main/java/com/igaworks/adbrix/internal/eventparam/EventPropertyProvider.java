/*
 * Builds the payload for one event and wraps it in a one-element array. provide calls buildParams,
 * which combines ids stored in Preference, the event's group, name and parameters, and the
 * constructor's date and log id. It also adds three session values supplied by each subclass
 * through lastSessionId, sessionInterval and sessionLength. A subclass only decides which stored
 * session id to report and how the interval and length are computed.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.config.DefaultEvent;
import com.igaworks.adbrix.internal.device.PropertyProvider;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.json.BaseJsonArray;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.DateFormatter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventPropertyProvider implements PropertyProvider{

    private final Date date;
    private final String logId;
    final DefaultEvent eventInfo;
    final Preference preference;
    private final UserPropertyProvider userPropertyProvider;
    private final Logger logger;

    public EventPropertyProvider(Date date, String logId, DefaultEvent eventInfo, Preference preference, UserPropertyProvider userPropertyProvider){

        this.date = date;
        this.logId = logId;
        this.eventInfo = eventInfo;
        this.preference = preference;
        this.userPropertyProvider = userPropertyProvider;
        this.logger = Adbrix.getInstance().getLogger();
    }

    JSONObject buildParams() {
        BaseJsonObject params = new BaseJsonObject();
        // Formatted once, before the try block, from the Date passed at construction, so
        // event_datetime is the event's time, not the time provide runs.
        String eventDatetime = DateFormatter.createFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(this.date);

        try {
            params.put("last_firstopen_id", this.preference.getString(PreferenceKey.STRING_LAST_FIRST_OPEN_ID.getKey(), null));
            params.put("last_deeplink_id", this.preference.getString(PreferenceKey.STRING_LAST_DEEPLINK_ID.getKey(), null));
            params.put("last_open_id", this.preference.getString(PreferenceKey.STRING_LAST_OPEN_ID.getKey(), null));
            params.put("prev_id", this.preference.getString(PreferenceKey.STRING_PREV_ID.getKey(), null));
            params.put("event_datetime", eventDatetime);
            params.put("group", this.eventInfo.getGroup());
            params.put("event_name", this.eventInfo.getEventName());
            params.put("param", this.eventInfo.getParameters());

            // session info
            params.put("session_interval", sessionInterval());
            params.put("session_length", sessionLength());

            params.put("log_id", this.logId);
            params.put("session_id", lastSessionId());
            params.put("location", null);
            params.put("user_snapshot_id", null);


            // user_properties and ci are empty objects on every call.
            params.put("user_properties", new JSONObject());
            params.put("ci", new JSONObject());
        } catch (JSONException e) {
            logger.w("EvtsPropertyProvider", e);
        }

        return params;
    }

    /**
     * Picks which stored session id is reported as session_id; the subclasses read different
     * Preference keys.
     */
    abstract String lastSessionId();

    abstract long sessionInterval();

    abstract long sessionLength();

    /**
     * Each call builds a new array holding a fresh buildParams result, so repeated calls read
     * Preference again and can differ.
     */
    @Override
    public JSONArray provide() {
        JSONArray events = new BaseJsonArray();
        events.put(this.buildParams());
        return events;
    }
}
