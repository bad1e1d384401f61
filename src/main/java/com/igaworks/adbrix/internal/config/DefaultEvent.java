/*
 * Represents one analytics event as a group and a name, joined as "group:name" by getKey, with an
 * optional parameter object. The three-argument constructor sorts a name into the "abx" or
 * "custom" group and copies only valid properties, up to a configured count. The one-argument
 * constructor parses an existing key, and isBlocked uses it to compare this event against a stored
 * blocklist. isBlocked and isBlockedBySampling read their configuration from the Preference passed
 * in. Sampling compares a per-event percentage with a hash of the stored ad id.
 */
package com.igaworks.adbrix.internal.config;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.constants.ABEvent;
import com.igaworks.adbrix.internal.encryption.SecurityUtils;
import com.igaworks.adbrix.internal.json.BaseJsonArray;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.network.SamplingType;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.EventUtils;
import com.igaworks.adbrix.internal.util.FormatUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultEvent extends ABEvent {
	private final String group;
	private final String eventName;
	private BaseJsonObject parameters;
	private final Logger logger;

	/**
	 * Builds an event from a "group:eventName" key.
	 */
	public DefaultEvent(String key) {
		// The key must contain a colon, or indexing element 1 throws; "abx:login" gives group
		// "abx" and name "login", and any pieces after a second colon are dropped.
		String[] eventInfo = key.split(":");
		eventName = eventInfo[1];
		group = eventInfo[0];
		parameters = null;
		logger = Adbrix.getInstance().getLogger();
	}

	/**
	 * Names passing EventUtils.isAbxEvent go to the "abx" group with the prefix removed, and all others
	 * go to "custom". When params is null, parameters stays null.
	 */
	public DefaultEvent(String eventName, BaseJsonObject params, Preference preference) {
		this.logger = Adbrix.getInstance().getLogger();

		if (EventUtils.isAbxEvent(eventName)) {
			// replace removes every occurrence of "abx:", not only a leading one, so
			// "abx:purchase" becomes "purchase".
			this.eventName = eventName.replace("abx:", "");
			this.group = "abx";
		} else {
			this.eventName = eventName;
			this.group = "custom";
		}

		if(ObjectUtils.isNull(params)){
			return;
		}
		BaseJsonObject result = new BaseJsonObject();
		// The property limit comes from stored config and falls back to 100 when none is saved.
		long  limitSize  = preference.getLong(PreferenceKey.LONG_CONFIG_PROPERTY_KEY_MAX.getKey(), 100L);
		int counter = 0;

		try {
			Iterator<String> i = params.keys();

			while (i.hasNext()) {
				String key = i.next();
				// The counter rises before the limit check. With the default limit of 100 the first
				// 100 keys are examined, and null or invalid keys still use up the limit.
				counter++;
				if (counter <= limitSize) {
					if (ObjectUtils.isNull(key) || !EventUtils.isValidPropertyKey(key)) {
						continue;
					}
					// A value is kept only if it passes validation, and it is stored in its
					// converted form; a rejected value is dropped without a log.
					Object value = params.get(key);
					if (EventUtils.isValidPropertyValue(key, value)) {
						result.put(key, EventUtils.convertPropertyValue(key, value));
					}
				}else{
					logger.w("DefaultEvent", FormatUtils.format("logEvent - Property Truncated : Limit Exceeded %s", new Object[]{key}));
					break;
				}
			}
		} catch (Exception e) {
			// An exception ends the loop early, but the properties already copied into result are
			// still assigned below.
			Adbrix.getInstance().getLogger().w("DefaultEvent", e);
		}

		this.parameters = result;
	}

	public String getGroup() {
		return group;
	}

	public void setParameters(BaseJsonObject parameters) {
		this.parameters = parameters;
	}

	public boolean isBlockedBySampling(Preference preference) {
		// The login event is never sampled out, whatever the config says.
		if ("abx:login".equals(getKey())) {
			return false;
		}

		JSONObject samplingObj = preference.getJsonObject(PreferenceKey.JSON_OBJECT_CONFIG_EVENT_SAMPLING_DATA.getKey(), null);
		if (!ObjectUtils.isNull(samplingObj)) {
			SamplingType type = SamplingType.fromType(samplingObj.optInt("type", -1));
			JSONObject eventProbabilities = samplingObj.optJSONObject("eventProbabilities");
			if (ObjectUtils.isNull(eventProbabilities)) {
				return false;
			}

			String key = this.getKey();
			// An event missing from eventProbabilities gets -1, which means it is not sampled.
			int percent = eventProbabilities.optInt(key, -1);

			// Sampling only applies to events configured with an ad-id based sampling type
			if (percent == -1 || ObjectUtils.isFalse(type.equals(SamplingType.AD_ID))) {
				return false;
			}

			String adid = preference.getString(PreferenceKey.STRING_ADID.getKey(),null);
			if (ObjectUtils.isNull(adid)) {
				return false;
			}

			// The same ad id always gives the same remainder, so the decision holds for a device:
			// with percent 30, a remainder of 45 blocks the event (30 <= 45) and a remainder of 12
			// lets it through.
			int hashPercent = SecurityUtils.hashToDigits(adid, 7) % 100;
			if (percent <= hashPercent) {
				logger.d("DefaultEvent", FormatUtils.format("%s is blocked by sampling filter! (remainder = %d%%, probability = %d%%)", new Object[]{key, hashPercent, percent}));
				return true;
			}
		}
		return false;
	}


	public String getEventName() {
		return eventName;
	}

	public boolean isBlocked(Preference preference) {
		// The blocklist is stored as a JSON array string of "group:name" keys.
		String blockedEvtList = preference.getString(PreferenceKey.JSON_ARRAY_CONFIG_BLOCKED_EVTLIST.getKey(), null);

		if(!ObjectUtils.isNull(blockedEvtList)){
			try {
				BaseJsonArray blockedEvts = new BaseJsonArray(blockedEvtList);
				if (!ObjectUtils.isNull(blockedEvts)) {
					for (int i = 0; i < blockedEvts.length(); i++) {
						// Each entry is parsed like a key, so both the group and the name must
						// match for the event to count as blocked.
						DefaultEvent evt = new DefaultEvent(blockedEvts.getString(i));
						if (eventName.equals(evt.getEventName()) && group.equals(evt.getGroup())) {
							logger.d("DefaultEvent", evt.getKey() + " is blocked. ");
							return true;
						}
					}
				}
			} catch (JSONException e) {
				logger.w("DefaultEvent", e);
				// A list that fails to parse blocks nothing.
				return false;
			}
		}
		return false;
	}

	public BaseJsonObject getParameters() {
		return parameters;
	}

	public String getKey() {
		return group + ":" + eventName;
	}

	public boolean isAbxGroup() {
		if ("abx".equals(getGroup())) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("group", group);
			json.put("event_name", eventName);
			// When parameters is null, org.json's put removes the key, so "param" is left out of
			// the output.
			json.put("param", this.parameters);
		} catch (JSONException e) {
			logger.e("DefaultEvent", e);
		}
		return json.toString();
	}
}
