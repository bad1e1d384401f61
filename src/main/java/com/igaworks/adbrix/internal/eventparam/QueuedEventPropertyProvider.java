/*
 * Gathers stored events into one JSON array for sending. provide creates the array, and
 * appendEvents fills it first with the EventHandler's saved events, converted one by one. It then
 * adds every batch polled from the postponed queue until the queue is empty. Polling takes batches
 * out of that queue, so a later call does not see them again, while the saved events are fetched
 * through getSavedEvents on every call.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.config.EventHandler;
import com.igaworks.adbrix.internal.device.PropertyProvider;
import com.igaworks.adbrix.internal.json.BaseJsonArray;
import com.igaworks.adbrix.internal.json.JsonConverter;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueuedEventPropertyProvider implements PropertyProvider {
    private final EventHandler eventHandler;
    private final Logger logger;

    public QueuedEventPropertyProvider(EventHandler eventHandler, Preference preference){

        this.eventHandler = eventHandler;
        this.logger = Adbrix.getInstance().getLogger();
    }

    private void appendEvents(JSONArray eventParams) {
        JSONArray savedEvents = this.eventHandler.getSavedEvents();
        // The saved-event step is skipped when getSavedEvents gives nothing; otherwise the entries
        // keep their array order.
        if (ObjectUtils.isNotEmpty(savedEvents)) {
            for (int i = 0; i < savedEvents.length(); i++) {
                JSONObject event = savedEvents.optJSONObject(i);
                eventParams.put(JsonConverter.convert(event));
            }
        }

        // Runs until poll returns null, meaning the queue is empty. Each polled element is cast to
        // JSONArray, so any other type in the queue throws ClassCastException.
        while(true) {
            JSONArray queuedEvents = (JSONArray) this.eventHandler.getPostponedEvents().poll();
            if (queuedEvents == null)
                break;

            for (int i = 0; i < queuedEvents.length(); i++) {
                JSONObject event = queuedEvents.optJSONObject(i);
                eventParams.put(JsonConverter.convert(event));
            }
        }

    }

    @Override
    public JSONArray provide() {
        // Build event param from event queue.
        JSONArray events = new BaseJsonArray();
        this.appendEvents(events);
        return events;
    }
}
