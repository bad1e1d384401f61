/*
 * Buffers event batches and sends them to the server in bulk. logEvent builds a request payload,
 * extracts its "evts" array and hands it to saveEvents, which writes to the database, or to the
 * in-memory postponedEvents queue while a send is running. shouldSend then decides from the stored
 * count and foreground state whether to send now. sendPostponedEvents is also reached through
 * flushEvents and the repeating timer from startSendingTask, and the shared sendingInProgress flag
 * keeps one batch request in flight at a time. A failed send puts the batch and any queued arrays
 * back into the database. stopSendingTask cancels the timer.
 */
package com.igaworks.adbrix.internal.config;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.http2.RequestBody;
import com.igaworks.adbrix.internal.client.ClientConfig;
import com.igaworks.adbrix.internal.client.ResponseCallback;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.device.DeviceInfo;
import com.igaworks.adbrix.internal.device.DeviceProvider;
import com.igaworks.adbrix.internal.events.EventsDao;
import com.igaworks.adbrix.internal.executor.JobExecutor;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.network2.NetworkRequestProvider;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.request.BaseRequest;
import com.igaworks.adbrix.internal.request.EventRequest;
import com.igaworks.adbrix.internal.request.PostponedEventRequest;
import com.igaworks.adbrix.internal.response.HttpResult;
import com.igaworks.adbrix.internal.stoppable.Stoppable;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.FormatUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;
import com.igaworks.adbrix.internal.util.TimeFormat;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class EventHandler extends Stoppable {
	/**
	 * Thirty seconds expressed in milliseconds, which is 30000.
	 */
	public static final int flushInterval = (int) TimeFormat.secondsToMillis(30);

	private final AtomicBoolean sendingInProgress = new AtomicBoolean(false);
	// Event batches that arrive while a send is in progress
	private final ConcurrentLinkedQueue postponedEvents = new ConcurrentLinkedQueue();
	private final Preference preference;
	private final EventsDao database;
	private final JobExecutor requestSender;
	private final NetworkRequestProvider senderFactory;
	private final DeviceInfo deviceInfo;
	private final DeviceProvider deviceProvider;
	private final Logger logger;
	private Timer timer;
	private boolean sendingEnabled;
	private TimerTask timerTask;

	public EventHandler(Preference preference, EventsDao database, JobExecutor requestSender, NetworkRequestProvider senderFactory, DeviceInfo deviceInfo, DeviceProvider deviceProvider) {
		super(preference);
		this.preference = preference;
		this.database = database;
		this.requestSender = requestSender;
		this.senderFactory = senderFactory;
		this.deviceInfo = deviceInfo;
		this.deviceProvider = deviceProvider;
		this.logger = Adbrix.getInstance().getLogger();
	}

	private void sendPostponedEvents(final String tag, Date date, final int count) {
		// With no stored events and an empty queue there is nothing to send; a count of 0 with
		// queued arrays still goes ahead.
		if (count == 0 && postponedEvents.isEmpty()) {
			logger.v("EventHandler", "postponedEvents is empty");
			return;
		}

		// The flag is set here in one step and cleared only in the response callback, so no other
		// send starts until that callback runs.
		if (ObjectUtils.isFalse(sendingInProgress.compareAndSet(false, true))) {
			logger.v("EventHandler", "sending postponedEvents...");
			return;
		}

		ClientConfig client = this.senderFactory.createClient(this.requestSender);
		// The batch timeout is used for both connecting and reading.
		int timeout = ClientConfig.EVENT_BATCH_TIMEOUT;
		client.setReadTimeout(timeout);
		client.setConnectTimeout(timeout);

		PostponedEventRequest req = new PostponedEventRequest(tag, this, this.preference, this.deviceInfo, this.deviceProvider);
		req.prepare(date);
		// Stored events are deleted once the request is prepared, before any response arrives; on
		// failure the callback restores them from the request body through saveFailedEvents.
		clearSavedEvents();
		logger.v("EventHandler", "postponed events are clear");

		client.executeWithRetry(req,new ResponseCallback() {
			@Override
			public void onResponse(BaseRequest request, HttpResult response) {
				// count is the database count taken when the send began, not the size of the
				// response.
				logger.i("EventHandler", FormatUtils.format("%s - Send Event Batch : %d events", new Object[]{tag, count}));
				if (ObjectUtils.isFalse(response.isSuccess())) {
					// Put the failed batch and the queued batches back into the database
					saveFailedEvents(request);
					JSONArray queuedEvents;
					// Arrays queued during the send are moved into the database only when the send
					// fails.
					while ((queuedEvents = (JSONArray)postponedEvents.poll()) != null) {
						database.insertEvents(queuedEvents);
					}
				}
				sendingInProgress.set(false);
			}
		});
	}

	private void saveEvents(JSONArray events, String prevId, boolean isEventCountIncluded) {
		// The byte length is computed only for the log line at the end.
		int byteLength = FormatUtils.byteLength(events.toString());
		int length = events.length();

		if (sendingInProgress.get()) {
			postponedEvents.add(events);
			logger.d("EventHandler", "events are saved in queue");
		} else {
			this.database.insertEvents(events);
			logger.d("EventHandler", "events are saved in database");
		}

		// The previous id is saved only when it is present and the caller counts this event.
		if (ObjectUtils.isNotNull(prevId) && isEventCountIncluded) {
			preference.putString(PreferenceKey.STRING_PREV_ID.getKey(), prevId);
			preference.commit();
		}

		logger.v("EventHandler", FormatUtils.concat(new Object[]{"events are saved. size: ", FormatUtils.formatBytes(byteLength), " lengths: ", length}));
	}

	private boolean shouldSend(int count, boolean sendImmediately) {
		// In the background only an event to send at once, such as end_session, triggers a send.
		if (ObjectUtils.isFalse(Adbrix.getInstance().isInForeground())) {
			return sendImmediately;
		} else {
			// In the foreground, 31 stored events start a send, while 30 wait for the timer unless
			// the event is marked to send now.
			if (count > 30) {
				logger.v("EventHandler", FormatUtils.concat(new Object[]{"Sending because the number of events exceeded a certain amount. length: ", count}));
				return true;
			} else {
				if (sendImmediately) {
					logger.v("EventHandler", "Sending this event immediately.");
					return true;
				}
				return false;
			}
		}
	}

	public void clearSavedEvents() {
		this.database.deleteAllEvents();
	}

	public void saveFailedEvents(Request request) {

		if(ObjectUtils.isNull(request)){
			logger.w("EventHandler", "request is null");
			return;
		}

		final RequestBody body = request.getBody();
		if (ObjectUtils.isNull(body)) {
			logger.w("EventHandler", "request body is null");
			return;
		}

		// The events to restore come from the "evts" array of the request body; if it is missing,
		// the log shows size 0 and nothing is inserted.
		JSONArray events = body.getJson().optJSONArray("evts");
		logger.w("EventHandler", "saving failed events. size: " + (events == null ? 0 : events.length()));
		if(ObjectUtils.isNotNull(events)){
			database.insertEvents(events);
		}
	}

	public void logEvent(EventRequest request, String prevId, Date date, boolean isSendImmediately) {
		// Counts the event by default, so its prevId is stored.
		logEvent(request, prevId, date, isSendImmediately, true);
	}

	/**
	 * synchronized makes logEvent calls on this handler run one at a time; the timer thread and
	 * the response callback do not take this lock and rely on sendingInProgress instead.
	 */
	public synchronized void logEvent(EventRequest request, String prevId, Date date, boolean isSendImmediately, boolean isEventCountIncluded) {
			if(isStopped("logEvent")){
				return;
			}
		if(ObjectUtils.isNull(request)){
			logger.w("EventHandler", "request is null");
			return;
		}

		final RequestBody body = request.getBody();
		if (ObjectUtils.isNull(body)) {
			logger.w("EventHandler", "request body is null");
			return;
		}

		// The payload is built for the given date before serializing, so the serialized body
		// carries the events.
		request.buildEventPayload(date);
		String serialized = body.serialize();

		try {
			// The serialized body is parsed again to get the events array; a parse failure is
			// caught below and the event is not stored.
			final BaseJsonObject json =	new BaseJsonObject(serialized);
			final JSONArray events = json.optJSONArray("evts");

			if (ObjectUtils.isNull(events)) {
				logger.e("EventHandler", "events is null or empty");
				return;
			} else {
				saveEvents(events, prevId, isEventCountIncluded);
				// The count is read after saving, so it includes this batch when it went to the
				// database but not when it was queued.
				int count = database.getEventCount();

				if (shouldSend(count, isSendImmediately)) {
					sendPostponedEvents(request.getTag(), date, count);
				}
			}
		} catch (JSONException e) {
			logger.w("EventHandler", e);
		}
	}

	public void setSendingEnabled(boolean sendingEnabled) {
		this.sendingEnabled = sendingEnabled;
		// This flag is read only by the timer task; the send path in logEvent does not check it.
		if (sendingEnabled) {
			logger.d("EventHandler", "sendingEventTask is started");
		} else {
			logger.d("EventHandler", "sendingEventTask is stopped");
		}
	}

	public ConcurrentLinkedQueue getPostponedEvents() {
		return this.postponedEvents;
	}

	public JSONArray getSavedEvents() {
		return this.database.loadEvents();
	}

	public void clearEvents() {
		// Same effect as clearSavedEvents.
		this.database.deleteAllEvents();
	}

	public void startSendingTask() {
		this.setSendingEnabled(true);
		this.timer = new Timer();
		this.timerTask = new TimerTask() {
			@Override
			public void run() {
				if (sendingEnabled) {
					logger.v("EventHandler", "checking postponed events...");
					flushEvents("flushEvent");
				}
			}
		};

		// The first flush runs 30000 ms after start and then every 30000 ms.
		timer.schedule(timerTask, flushInterval, flushInterval);
	}

	public void flushEvents(final String source) {
		int count = database.getEventCount();
		// A timer flush uses the current time as the batch date.
		sendPostponedEvents(source, new Date(System.currentTimeMillis()), count);
	}

	public void stopSendingTask() {
		this.setSendingEnabled(false);
		if (ObjectUtils.isNotNull(timerTask)) {
			timerTask.cancel();
			timerTask = null;
		}
		if (ObjectUtils.isNotNull(this.timer)) {
			synchronized (this.timer) {
				// The null check is repeated inside the lock so that only one caller cancels and
				// clears the timer.
				if (ObjectUtils.isNotNull(timer)) {
					timer.cancel();
					// purge drops cancelled tasks from the timer's queue.
					timer.purge();
					timer = null;
				}
			}
		}
	}
}
