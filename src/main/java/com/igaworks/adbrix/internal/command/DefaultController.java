/*
 * Runs the SDK's commands. submit decides whether a Command runs now or waits: most wait in
 * pendingJobs, and a START_SESSION that arrives before init ends waits in pendingStartSession.
 * handleJob dispatches by type and then drains the queue for most types. Init fetches remote
 * config with retry and applies it in handleInitResponse. Unless the SDK is stopped, init then
 * goes through the install referrer fetch, preceded by the advertising ID fetch when that is
 * enabled, and then the DFN id fetch; the callback at the end of that chain sets initCompleted and
 * calls the caller's completion. Queued commands run only once initCompleted is true, and events
 * are checked against remote-config blocking and sampling before being handed to eventSender.
 */
package com.igaworks.adbrix.internal.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.AdbrixProperties;
import com.igaworks.adbrix.internal.callback.Completion;
import com.igaworks.adbrix.internal.callback.ChangeCallback;
import com.igaworks.adbrix.internal.client.ClientConfig;
import com.igaworks.adbrix.internal.client.ResponseCallback;
import com.igaworks.adbrix.internal.config.DefaultEvent;
import com.igaworks.adbrix.internal.config.EventHandler;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.device.DeviceInfo;
import com.igaworks.adbrix.internal.device.DeviceProvider;
import com.igaworks.adbrix.internal.device.GoogleAdvertisingIdProvider;
import com.igaworks.adbrix.internal.device.PlayInstallReferrerProvider;
import com.igaworks.adbrix.internal.device.RemoteConfigFetchHandler;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.AdidChangedPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.EventParamBuilder;
import com.igaworks.adbrix.internal.eventparam.LoginParamBuilder;
import com.igaworks.adbrix.internal.eventparam.LogoutParamBuilder;
import com.igaworks.adbrix.internal.executor.Job;
import com.igaworks.adbrix.internal.executor.JobExecutor;
import com.igaworks.adbrix.internal.json.BaseJsonArray;
import com.igaworks.adbrix.internal.json.BaseJsonObject;
import com.igaworks.adbrix.internal.json.JsonConverter;
import com.igaworks.adbrix.internal.json.PrefixedValueJsonObject;
import com.igaworks.adbrix.internal.network2.NetworkRequestProvider;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.request.BaseRequest;
import com.igaworks.adbrix.internal.request.DfnIdRequest;
import com.igaworks.adbrix.internal.request.EventRequest;
import com.igaworks.adbrix.internal.request.GetRequest;
import com.igaworks.adbrix.internal.remote.RemoteConfigResult;
import com.igaworks.adbrix.internal.response.HttpResult;
import com.igaworks.adbrix.internal.response.ResponseResult;
import com.igaworks.adbrix.internal.session.SessionManager;
import com.igaworks.adbrix.internal.stoppable.Stoppable;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.AppInfoUtils;
import com.igaworks.adbrix.internal.util.DateFormatter;
import com.igaworks.adbrix.internal.util.EventUtils;
import com.igaworks.adbrix.internal.util.FormatUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultController extends Stoppable implements Controller {
    private final Context context;
    private final DeviceInfo deviceInfo;
    private final DeviceProvider deviceProvider;
    private final GoogleAdvertisingIdProvider googleAdvertisingIdProvider;
    /**
     * Commands held until they can run in order. submit appends to the tail, and flushJobQueue
     * appends a passed list and puts a START_SESSION at the head. The queue is emptied only while
     * initCompleted is true.
     */
    private final LinkedList pendingJobs;
    /**
     * The START_SESSION that arrived before init finished; a later one replaces it. submit runs it
     * and clears it when the next command of another type, other than INIT or FLUSH_JOB_QUEUE,
     * arrives after init has completed.
     */
    private Command pendingStartSession;
    private final EventHandler eventSender;
    private final JobExecutor taskRunner;
    private final Logger logger;
    private final NetworkRequestProvider networkFactory;
    private final SessionManager sessionManager;
    private final Preference preferences;
    private final UserPropertyProvider userProfileManager;
    private final RemoteConfigFetchHandler remoteConfigFetchHandler;
    final PlayInstallReferrerProvider playInstallReferrerProvider;
    /**
     * Package-private so that AdIdInitCompleted and InitCompleted can set it; this class only ever
     * sets it to true. It gates START_SESSION handling in submit and the draining in
     * flushJobQueue.
     */
    boolean initCompleted;

    public DefaultController(Context context, JobExecutor jobExecutor, Preference preference, NetworkRequestProvider networkRequestProvider, DeviceInfo deviceInfo, UserPropertyProvider userPropertyProvider, DeviceProvider deviceProvider, PlayInstallReferrerProvider playInstallReferrerProvider, GoogleAdvertisingIdProvider googleAdvertisingIdProvider, SessionManager sessionManager, EventHandler eventHandler, RemoteConfigFetchHandler remoteConfigFetchHandler) {
        super(preference);
        this.context = context;
        this.logger = Adbrix.getInstance().getLogger();
        this.taskRunner = jobExecutor;
        this.preferences = preference;
        this.networkFactory = networkRequestProvider;
        this.deviceInfo = deviceInfo;
        this.userProfileManager = userPropertyProvider;
        this.deviceProvider = deviceProvider;
        this.playInstallReferrerProvider = playInstallReferrerProvider;
        this.googleAdvertisingIdProvider = googleAdvertisingIdProvider;
        this.sessionManager = sessionManager;
        this.eventSender = eventHandler;
        this.remoteConfigFetchHandler = remoteConfigFetchHandler;
        this.pendingJobs = new LinkedList();
    }

    /**
     * Writes the persistent disable flag before stopping the sending task and wiping stored data;
     * enableSdk is the method here that writes it back to false.
     */
    private void disableSdk() {
        this.logger.i("DefaultController", "disableSDK - SDK Disabled");
        this.preferences.putBoolean(PreferenceKey.BOOLEAN_SDK_DISABLE.getKey(), true);
        this.eventSender.stopSendingTask();
        this.wipeData();
    }

    /**
     * Fetches the DFN id once. If one is already stored, the callback runs at once on the calling
     * thread. Otherwise a single request without retry is sent and the callback runs in the
     * response handler. A null callback is allowed in both cases.
     */
    void fetchDfnId(final Completion callback) {
        if (ObjectUtils.isNotEmpty(this.preferences.getString(PreferenceKey.STRING_DFN_ID.getKey(), null))) {
            if (ObjectUtils.isNotEmpty(callback)) {
                callback.onFinished();
            }
        } else {
            Date now = new Date(System.currentTimeMillis());
            DfnIdRequest request = new DfnIdRequest("init", this.preferences, this.deviceProvider, this.deviceInfo);
            request.prepare(now);
            this.networkFactory.createClient(this.taskRunner).execute(request, new ResponseCallback() {
                @Override
                public void onResponse(BaseRequest sentRequest, HttpResult response) {
                    DefaultController.this.logger.i("DefaultController", "send get dfn id");
                    ResponseResult result = new ResponseResult(response.getStatusCode(), sentRequest.getUrl(), response.getBody(), sentRequest.getTraceId());
                    // Only a successful response stores the id. On failure nothing is stored, init
                    // still goes on, and the next call sends the request again.
                    if (result.isSuccess()) {
                        DefaultController.this.preferences.putString(PreferenceKey.STRING_DFN_ID.getKey(), result.getDfnId());
                    }

                    if (ObjectUtils.isNotEmpty(callback)) {
                        callback.onFinished();
                    }

                }
            });
        }
    }

    /**
     * Applies a fetched remote config and then either finishes or resumes init. completion is null
     * when enableSdk calls this, so on that path initCompleted is never set and no callback runs.
     */
    private void handleInitResponse(Request request, HttpResult response, Completion completion) {
        this.preferences.putInt(PreferenceKey.INT_PREFERENCE_VERSION.getKey(), 1);
        RemoteConfigResult record = new RemoteConfigResult(response.getStatusCode(), response.getUrl(), response.getBody(), request.getTraceId());
        // The config is applied before the disabled and stopped checks below, so those checks run
        // after the fetch result has been applied.
        this.remoteConfigFetchHandler.applyFetchResult(record);
        // This check only logs; whether init stops or goes on is decided by isStopped below.
        if (this.isSdkDisabled("init")) {
            this.logger.i("DefaultController", "init - Ignored : SDK is disabled (call enableSDK() to resume)");
        }

        if (this.isStopped("init")) {
            this.eventSender.flushEvents("init");
            // stopSendingTask is posted to taskRunner rather than called here, so it runs as a
            // later job after the flush has been requested.
            this.taskRunner.post(new Job(new Runnable() {
                @Override
                public void run() {
                    DefaultController.this.eventSender.stopSendingTask();
                }
            }));
            if (ObjectUtils.isNotEmpty(completion)) {
                this.initCompleted = true;
                completion.onFinished();
            }

        } else {
            // When not stopped, this records the package details, starts sending, and then starts
            // one of two callback chains. Both chains end in fetchDfnId, after which the chain
            // sets initCompleted and calls completion when it is non-null.
            this.storePackageInfo();
            this.eventSender.startSendingTask();
            // With advertising ID collection on, the ID is fetched first and AdIdCallback then
            // fetches the install referrer; otherwise the referrer is fetched straight away.
            if (AdbrixProperties.isCollectGoogleAdvertisingId()) {
                this.googleAdvertisingIdProvider.fetch(new AdIdCallback(this, completion));
            } else {
                this.playInstallReferrerProvider.fetch(new InitCallback(this, completion));
            }

        }
    }

    /**
     * Builds and sends one event. args[0] is the event name and args[1] an optional JSONObject of
     * properties. It returns without sending when the SDK is stopped, the name is invalid, or the
     * event is blocked by remote config or sampling.
     */
    private void logEvent(Object[] args, boolean abxEvent) {
        if (this.isStopped("logEvent")) {
            return;
        }
        String eventName = (String)args[0];
        if (ObjectUtils.isFalse(EventUtils.isValidEventName(eventName))) {
            return;
        }

        JSONObject properties = null;
        if (ObjectUtils.isNotEmpty(args[1])) {
            properties = (JSONObject)args[1];
        }

        BaseJsonObject converted = JsonConverter.convert(properties);
        DefaultEvent event = new DefaultEvent(eventName, converted, this.preferences);
        this.logger.d("DefaultController", FormatUtils.format("logEvent - Event Info\n%s", new Object[]{event}));
        BaseJsonObject parameters = event.getParameters();
        if (event.isBlocked(this.preferences)) {
            this.logger.d("DefaultController", "this event is blocked by remote config. event: " + event.getKey());
            return;
        }
        if (event.isBlockedBySampling(this.preferences)) {
            this.logger.d("DefaultController", "this event is blocked by sampling filter. event: " + event.getKey());
            return;
        }
        // When abx:items does not yield a non-empty array, the event skips paging and goes through
        // the plain path below with abx:items still in its parameters.
        if (parameters != null && parameters.has("abx:items")) {
            JSONArray items = parameters.optJSONArray("abx:items");
            if (ObjectUtils.isNotEmpty(items)) {
                JSONArray validItems = new JSONArray();
                for(int i = 0; i < items.length(); ++i) {
                    JSONObject item = items.optJSONObject(i);
                    // Empty items are dropped. Each kept item is rebuilt from only the keys that
                    // pass isValidPropertyKey and whose values pass isValidPropertyValue, with
                    // values converted by convertPropertyValue.
                    if (!ObjectUtils.isEmpty(item)) {
                        BaseJsonObject itemObject = JsonConverter.convert(item);
                        BaseJsonObject filteredItem = new BaseJsonObject();
                        // The key limit comes from the remote-config preferences, defaults to 100,
                        // and is read again for each item.
                        long maxKeys = this.preferences.getLong(PreferenceKey.LONG_CONFIG_PROPERTY_KEY_MAX.getKey(), 100L);

                        // An exception while copying drops that whole item, because validItems.put
                        // is then skipped; the remaining items are still processed.
                        try {
                            int keyCount = 0;
                            Iterator keys = itemObject.keys();

                            while(keys.hasNext()) {
                                // The count rises before each key is read. With the default 100,
                                // keys 1 to 100 are copied and the loop stops at the 101st.
                                ++keyCount;
                                if ((long)keyCount > maxKeys) {
                                    this.logger.d("DefaultController", "Reached maximum MAX_PROPERTY_KEYS: " + maxKeys);
                                    break;
                                }

                                String key = (String)keys.next();
                                if (!ObjectUtils.isEmpty(key) && EventUtils.isValidPropertyKey(key)) {
                                    Object value = itemObject.get(key);
                                    if (EventUtils.isValidPropertyValue(key, value)) {
                                        filteredItem.put(key, EventUtils.convertPropertyValue(key, value));
                                    }
                                }
                            }

                            validItems.put(filteredItem);
                        } catch (Exception e) {
                            Adbrix.getInstance().getLogger().w("DefaultController", e);
                        }
                    }
                }

                // The paged path never uses the login or logout builders below, even when the
                // event name is one of them.
                this.sendPagedEvents(event, parameters, validItems, abxEvent);
                return;
            }
        }

        EventParamBuilder paramBuilder;
        // Login and logout events get their own parameter builders. For logout, the builder is
        // created with userProfileManager before the stored user properties are cleared.
        if ("abx:login".equals(eventName)) {
            paramBuilder = new LoginParamBuilder(this.preferences, parameters);
        } else if ("abx:logout".equals(eventName)) {
            paramBuilder = new LogoutParamBuilder(this.preferences, parameters, this.userProfileManager);
            this.userProfileManager.clearProperties();
        } else {
            paramBuilder = new EventParamBuilder(this.preferences, parameters);
        }

        this.logger.i("DefaultController", FormatUtils.format("logEvent - logEvent() Called : %s", new Object[]{eventName}));
        event.setParameters(paramBuilder.build());
        Date now = new Date(System.currentTimeMillis());
        EventRequest request = new EventRequest("logEvent", event, this.preferences, this.deviceInfo, this.userProfileManager, this.deviceProvider);
        request.initLogId(now);
        this.eventSender.logEvent(request, request.getLogId(), now, abxEvent);
    }

    /**
     * Stores a new advertising ID and opt-out flag unless the SDK is stopped. An empty ID or the
     * all-zero ID is logged and nothing is stored. Callers here pass a primitive boolean, so
     * optOut is never null when unboxed.
     */
    void updateAdvertisingId(String adid, Boolean optOut) {
        if (!this.isStopped("adid")) {
            if (ObjectUtils.isEmpty(adid)) {
                this.logger.i("DefaultController", "Google Advertising ID is null or empty");
            } else if ("00000000-0000-0000-0000-000000000000".equals(adid)) {
                this.logger.i("DefaultController", "Invalid Google Advertising ID.");
            } else {
                String storedAdid = this.preferences.getString(PreferenceKey.STRING_ADID.getKey(), null);
                // adid_changed is sent only when an ID was stored before, differs from the new
                // one, and did not start with uuid:. Example: with nothing stored, or with a uuid:
                // value stored, the new ID is saved and no event is sent.
                if (ObjectUtils.isNotEmpty(storedAdid) && FormatUtils.isNotEqual(adid, storedAdid) && ObjectUtils.isFalse(storedAdid.startsWith("uuid:"))) {
                    this.logger.i("DefaultController", "adid - Changed");
                    AdidChangedPropertyProvider propertyProvider = new AdidChangedPropertyProvider(storedAdid);
                    DefaultEvent event = new DefaultEvent("adid_changed", propertyProvider.provide(), this.preferences);
                    event.setParameters(propertyProvider.provide());
                    // A blocked event still lets the new ID and opt-out flag be stored below.
                    if (event.isBlocked(this.preferences)) {
                        this.logger.d("DefaultController", "this event is blocked by remote config. event: " + event.getKey());
                    } else if (event.isBlockedBySampling(this.preferences)) {
                        this.logger.d("DefaultController", "this event is blocked by sampling filter. event: " + event.getKey());
                    } else {
                        Date now = new Date();
                        EventRequest request = new EventRequest("adid", event, this.preferences, this.deviceInfo, this.userProfileManager, this.deviceProvider);
                        request.initLogId(now);
                        this.eventSender.logEvent(request, null, now, event.isAbxGroup());
                    }
                }

                this.logger.d("DefaultController", "Google Advertising ID is saved. ID: " + adid);
                // The same ID is written under both the ADID and GAID keys, replacing any stored
                // uuid: value.
                this.preferences.putString(PreferenceKey.STRING_ADID.getKey(), adid);
                this.preferences.putString(PreferenceKey.STRING_GAID.getKey(), adid);
                this.preferences.putBoolean(PreferenceKey.BOOLEAN_ADID_OPT_OUT.getKey(), optOut.booleanValue());
            }
        }
    }

    /**
     * END_SESSION handler: args[0] is the Activity passed to the session manager's pause, after
     * which stored events are flushed.
     */
    private void flushEvent(Object[] args) {
        Activity activity = (Activity)args[0];
        this.sessionManager.onPause(activity);
        this.eventSender.flushEvents("flushEvent");
    }

    // Sends the items in pages of 100, each page carrying the shared event parameters
    private void sendPagedEvents(DefaultEvent event, BaseJsonObject parameters, JSONArray items, boolean abxEvent) {
        this.logger.i("DefaultController", FormatUtils.format("logEvent - logEvent() Called : %s", new Object[]{event.getEventName()}));
        // abx:items is taken out before the base properties are built, so each page carries only
        // its own slice of items next to the shared properties.
        parameters.remove("abx:items");
        EventParamBuilder paramBuilder = new EventParamBuilder(this.preferences, parameters);
        PrefixedValueJsonObject baseProperties = paramBuilder.build();
        Date now = new Date(System.currentTimeMillis());
        // All pages share one formatted time as their log id and one timestamp.
        String eventDateTime = DateFormatter.format(now);
        JSONArray page = new JSONArray();
        long pageNumber = 0L;
        int pageSize = 0;
        int index = 0;
        while(true) {
            if (index < items.length()) {
                // pageSize counts slots, so an empty item is skipped but still counts toward the
                // 100 of its page.
                ++pageSize;
                JSONObject item = items.optJSONObject(index);
                if (ObjectUtils.isEmpty(item)) {
                    ++index;
                    continue;
                }

                BaseJsonObject itemObject = JsonConverter.convert(item);
                PrefixedValueJsonObject pageItem = new PrefixedValueJsonObject();

                try {
                    Iterator itemKeys = itemObject.keys();

                    while(itemKeys.hasNext()) {
                        String key = (String)itemKeys.next();
                        pageItem.put(key, itemObject.get(key));
                    }

                    // Each copied item gets a fresh abx:item_id and an abx:sales value computed
                    // from its own fields.
                    pageItem.put("abx:item_id", EventUtils.createItemId());
                    pageItem.put("abx:sales", EventUtils.calculateSales(itemObject));
                } catch (JSONException e) {
                    this.logger.w("DefaultController", e);
                }

                page.put(pageItem);
                if (pageSize != 100) {
                    ++index;
                    continue;
                }

                // lastPage becomes true once pageNumber times 100 reaches the item count. Example
                // with 250 items: page 1 leaves 150 and page 2 leaves 50, so both are false, and
                // the 50 left over go out below as page 3.
                boolean lastPage = (long)items.length() - ++pageNumber * 100L <= 0L;
                PrefixedValueJsonObject pageProperties = new PrefixedValueJsonObject();

                try {
                    Iterator baseKeys = baseProperties.keys();

                    while(baseKeys.hasNext()) {
                        String key = (String)baseKeys.next();
                        // The shared properties are copied onto the page with putPrefixed, and
                        // then abx:page and abx:items are added.
                        pageProperties.putPrefixed(key, baseProperties.get(key), true);
                    }

                    pageProperties.put("abx:page", pageNumber);
                    pageProperties.put("abx:items", page);
                } catch (JSONException e) {
                    this.logger.w("DefaultController", e);
                }

                event.setParameters(pageProperties);
                EventRequest pageRequest = new EventRequest("logEvent", event, this.preferences, this.deviceInfo, this.userProfileManager, this.deviceProvider);
                pageRequest.setLogId(eventDateTime);
                pageRequest.initLogId(now);
                // Full pages always pass false for abxEvent; only the final send below carries the
                // caller's flag.
                this.eventSender.logEvent(pageRequest, eventDateTime, now, false, lastPage);
                // A new array starts the next page, so the page just sent is not added to again.
                page = new BaseJsonArray();
                pageSize = 0;
                ++index;
                continue;
            }

            // Reached once every item has been seen. The remaining items, possibly none, go out as
            // the last page, numbered one past the last full page and marked final. With an empty
            // items array this sends page 1 with no items.
            ++pageNumber;
            PrefixedValueJsonObject lastPageProperties = new PrefixedValueJsonObject();

            try {
                Iterator baseKeys = baseProperties.keys();

                while(baseKeys.hasNext()) {
                    String key = (String)baseKeys.next();
                    lastPageProperties.putPrefixed(key, baseProperties.get(key), true);
                }

                lastPageProperties.put("abx:page", pageNumber);
                lastPageProperties.put("abx:items", page);
            } catch (JSONException e) {
                this.logger.w("DefaultController", e);
            }

            event.setParameters(lastPageProperties);
            EventRequest lastRequest = new EventRequest("logEvent", event, this.preferences, this.deviceInfo, this.userProfileManager, this.deviceProvider);
            lastRequest.setLogId(eventDateTime);
            lastRequest.initLogId(now);
            this.eventSender.logEvent(lastRequest, eventDateTime, now, abxEvent, true);
            return;
        }
    }

    /**
     * Does nothing unless the SDK is disabled. Otherwise it clears the flag and refetches remote
     * config with retry, passing the response to handleInitResponse with no completion, so the
     * post-init steps run again without touching initCompleted.
     */
    private void enableSdk() {
        if (ObjectUtils.isFalse(this.isSdkDisabled("enableSDK"))) {
            this.logger.v("DefaultController", "Since the SDK is not disabled, nothing happens.");
        } else {
            this.logger.i("DefaultController", "enableSDK - SDK Enabled");
            this.preferences.putBoolean(PreferenceKey.BOOLEAN_SDK_DISABLE.getKey(), false);
            GetRequest request = new GetRequest("enableSDK", this.preferences);
            ClientConfig client = this.networkFactory.createClient(this.taskRunner);
            this.logger.v("DefaultController", "Get remote configs from server.");
            client.executeWithRetry(request, new ResponseCallback() {
                @Override
                public void onResponse(BaseRequest sentRequest, HttpResult response) {
                    DefaultController.this.handleInitResponse(sentRequest, response, null);
                    DefaultController.this.logger.v("DefaultController", "enable and reinitialize complete.");
                }
            });
        }
    }

    /**
     * Merges an optional command list into pendingJobs and, once init is complete, runs everything
     * queued. args is null when this is called through drainQueue.
     */
    private void flushJobQueue(Object[] args) {
        if (args != null) {
            LinkedList queued = (LinkedList)args[0];
            if (ObjectUtils.isNotEmpty(queued)) {
                Command startSession = null;
                Iterator iterator = queued.iterator();

                while(iterator.hasNext()) {
                    Command command = (Command)iterator.next();
                    // Only the last START_SESSION in the list is kept, and it goes to the very
                    // front of pendingJobs, ahead of commands queued earlier. Example: [LOG A,
                    // START s1, LOG B, START s2] appends A and B, puts s2 first, and drops s1.
                    if (command.getType().equals(CommandType.START_SESSION)) {
                        startSession = command;
                    } else {
                        this.pendingJobs.add(command);
                    }
                }

                if (ObjectUtils.isNotEmpty(startSession)) {
                    this.pendingJobs.addFirst(startSession);
                }
            }
        }

        // Before init completes, the merged queue is left as it is, to run on a later drain.
        if (ObjectUtils.isFalse(this.initCompleted)) {
            this.logger.w("DefaultController", "initialize is not completed");
        } else {
            if (ObjectUtils.isFalse(this.pendingJobs.isEmpty())) {
                this.logger.v("DefaultController", FormatUtils.concat(new Object[]{"queue: ", this.pendingJobs.toString()}));
            }

            ArrayList logEvents = new ArrayList();

            // Non-log commands run in queue order. handleJob then drains pendingJobs itself
            // through drainQueue, so the commands behind a non-log command are handled by that
            // inner call. Log events collected before it are sent only after it returns.
            while(ObjectUtils.isFalse(this.pendingJobs.isEmpty())) {
                Command command = (Command)this.pendingJobs.poll();
                if (ObjectUtils.isNotEmpty(command)) {
                    if (command.getType().equals(CommandType.LOG_EVENT)) {
                        logEvents.add(command);
                    } else {
                        this.handleJob(command);
                    }
                }
            }

            if (ObjectUtils.isFalse(logEvents.isEmpty())) {
                boolean anyAbxEvent = false;

                // The collected events are sent in order. Each is sent with false except the last,
                // which gets true if any event in the batch is an abx event. Example: an abx event
                // followed by a custom one sends false, then true.
                for(int i = 0; i < logEvents.size(); ++i) {
                    boolean abxEvent = EventUtils.isAbxEvent((String)((Command)logEvents.get(i)).getArgs()[0]);
                    anyAbxEvent |= abxEvent;
                    if (i == logEvents.size() - 1) {
                        this.logEvent(((Command)logEvents.get(i)).getArgs(), anyAbxEvent);
                    } else {
                        this.logEvent(((Command)logEvents.get(i)).getArgs(), false);
                    }
                }

                this.logger.v("DefaultController", "handleJob: {type=LOG_EVENT(bundled), size=" + logEvents.size() + "}");
            }

        }
    }

    private void drainQueue() {
        // Passes no new commands, so only the existing pendingJobs are drained.
        this.flushJobQueue(null);
    }

    /**
     * INIT handler: args[0] is the Completion, and it must be non-null on the two early paths,
     * which call it directly. When the SDK is disabled by the user or all-stopped by the server,
     * init completes at once with no network request; otherwise remote config is fetched with
     * retry.
     */
    private void initialize(Object[] args) {
        final Completion completion = (Completion)args[0];
        if (this.isSdkDisabled("init")) {
            this.logger.i("DefaultController", "No data is fetched from the server because the SDK has been disabled by user.");
            this.initCompleted = true;
            completion.onFinished();
        } else if (this.isAllStopped("init")) {
            this.logger.i("DefaultController", "No data is fetched from the server because the SDK has been all stopped by server.");
            this.initCompleted = true;
            completion.onFinished();
        } else {
            GetRequest request = new GetRequest("init", this.preferences);
            ClientConfig client = this.networkFactory.createClient(this.taskRunner);
            this.logger.v("DefaultController", "Get remote configs from server.");
            client.executeWithRetry(request, new ResponseCallback() {
                @Override
                public void onResponse(BaseRequest sentRequest, HttpResult response) {
                    DefaultController.this.handleInitResponse(sentRequest, response, completion);
                    DefaultController.this.logger.v("DefaultController", "initialize complete.");
                }
            });
        }
    }

    private void storePackageInfo() {
        // The installer and app version are looked up for the same package name that is stored
        // first.
        String packageName = AppInfoUtils.getPackageName(this.context);
        this.preferences.putString(PreferenceKey.STRING_PACKAGE_NAME.getKey(), packageName);
        this.preferences.putString(PreferenceKey.STRING_INSTALLER.getKey(), AppInfoUtils.getInstaller(this.context, packageName));
        this.preferences.putString(PreferenceKey.STRING_APP_VERSION.getKey(), AppInfoUtils.getAppVersion(this.context, packageName));
    }

    /**
     * args[0] is the ID and args[1] a Boolean that is unboxed here, so a null there fails before
     * updateAdvertisingId runs.
     */
    private void handleSetAdvertisingId(Object[] args) {
        String adid = (String)args[0];
        boolean optOut = (Boolean)args[1];
        this.updateAdvertisingId(adid, optOut);
    }

    /**
     * The clear is queued on taskRunner after the flush is requested. It removes stored events,
     * user properties and the preferences that Preference.clear lists; the disable flag stays.
     */
    private void wipeData() {
        this.eventSender.flushEvents("disableSDK");
        this.taskRunner.post(new Job(new Runnable() {
            @Override
            public void run() {
                DefaultController.this.eventSender.clearEvents();
                DefaultController.this.userProfileManager.clearProperties();
                DefaultController.this.preferences.clear();
            }
        }));
    }

    /**
     * Changes one user property and sends user_property_changed only when the manager reports a
     * change. Unlike logEvent, this event is checked against remote-config blocking but not
     * against sampling.
     */
    private void setUserProfile(Object[] args) {
        if (!this.isStopped("userProfile")) {
            String key = (String)args[0];
            Object value = args[1];
            this.userProfileManager.setProperty(key, value, new ChangeCallback() {
                @Override
                public void onResult(boolean changed) {
                    if (changed) {
                        DefaultEvent event = new DefaultEvent("user_property_changed", null, DefaultController.this.preferences);
                        EventParamBuilder paramBuilder = new EventParamBuilder(DefaultController.this.preferences, null);
                        event.setParameters(paramBuilder.build());
                        if (event.isBlocked(DefaultController.this.preferences)) {
                            DefaultController.this.logger.d("DefaultController", "this event is blocked by remote config. event: " + event.getKey());
                            return;
                        }

                        Date now = new Date(System.currentTimeMillis());
                        EventRequest request = new EventRequest("userProfile", event, DefaultController.this.preferences, DefaultController.this.deviceInfo, DefaultController.this.userProfileManager, DefaultController.this.deviceProvider);
                        request.initLogId(now);
                        DefaultController.this.eventSender.logEvent(request, request.getLogId(), now, event.isAbxGroup());
                    }

                }
            });
        }
    }

    /**
     * Same flow as setUserProfile, but for a whole map; a null or empty map is ignored and no
     * event is sent.
     */
    private void setUserProfiles(Object[] args) {
        if (!this.isStopped("userProfile")) {
            Map properties = (Map)args[0];
            if (!ObjectUtils.isEmpty(properties)) {
                this.userProfileManager.setProperties(properties, new ChangeCallback() {
                    @Override
                    public void onResult(boolean changed) {
                        if (changed) {
                            DefaultEvent event = new DefaultEvent("user_property_changed", null, DefaultController.this.preferences);
                            EventParamBuilder paramBuilder = new EventParamBuilder(DefaultController.this.preferences, null);
                            event.setParameters(paramBuilder.build());
                            if (event.isBlocked(DefaultController.this.preferences)) {
                                DefaultController.this.logger.d("DefaultController", "this event is blocked by remote config. event: " + event.getKey());
                                return;
                            }

                            Date now = new Date(System.currentTimeMillis());
                            EventRequest request = new EventRequest("userProfile", event, DefaultController.this.preferences, DefaultController.this.deviceInfo, DefaultController.this.userProfileManager, DefaultController.this.deviceProvider);
                            request.initLogId(now);
                            DefaultController.this.eventSender.logEvent(request, request.getLogId(), now, event.isAbxGroup());
                        }

                    }
                });
            }
        }
    }

    /**
     * sessionManager.onResume runs for args[0], with the optional Intent in args[1], before the
     * stopped check, so it runs even when the SDK is stopped. After that check the method handles
     * the once-a-day daily_first_open event.
     */
    private void startSession(Object[] args) {
        final Activity activity = (Activity)args[0];
        if (ObjectUtils.isNotEmpty(args[1])) {
            Intent intent = (Intent)args[1];
            this.sessionManager.onResume(activity, intent);
        } else {
            this.sessionManager.onResume(activity, null);
        }

        if (!this.isStopped("session")) {
            PreferenceKey openedDateKey = PreferenceKey.STRING_OPENED_DATE_WHEN_DAILY_FIRST_OPEN;
            String previousDate = this.preferences.getString(openedDateKey.getKey(), null);
            // Days are compared as yyyy-MM-dd strings, so the first open on each new calendar day
            // counts.
            final String today = DateFormatter.createFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
            // The very first open only records today's date; no daily_first_open event is sent for
            // it.
            if (ObjectUtils.isEmpty(previousDate)) {
                this.logger.i("DefaultController", "First Open.");
                this.preferences.putString(openedDateKey.getKey(), today);
            } else if (previousDate.equals(today)) {
                this.logger.v("DefaultController", "The event will not be called because the date of the most recently called daily first open event is the same as today's date.");
            } else {
                // The job runs 100 ms later and reads the stored date again. If two starts on a
                // new day both post it and the first job has already written today, the second
                // finds the dates equal and sends nothing.
                this.taskRunner.postDelayed(new Job(new Runnable() {
                    @Override
                    public void run() {
                        PreferenceKey key = PreferenceKey.STRING_OPENED_DATE_WHEN_DAILY_FIRST_OPEN;
                        String previous = DefaultController.this.preferences.getString(key.getKey(), null);
                        String now = DateFormatter.createFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
                        if (previous.equals(now)) {
                            DefaultController.this.logger.v("DefaultController", "The event will not be called because the date of the most recently called daily first open event is the same as today's date.");
                        } else {
                            DefaultController.this.logger.i("DefaultController", "session - Daily First Open");
                            DefaultController.this.logger.v("DefaultController", "NOW : " + now + " , PREV : " + previous);
                            // The date is written before the stopped check, so a stopped SDK still
                            // marks the day as opened but sends no event for it.
                            DefaultController.this.preferences.putString(key.getKey(), now);
                            if (DefaultController.this.isStopped("session")) {
                                return;
                            }

                            EventParamBuilder paramBuilder = new EventParamBuilder(DefaultController.this.preferences, null);
                            DefaultEvent event = new DefaultEvent("daily_first_open", paramBuilder.build(), DefaultController.this.preferences);
                            Date eventDate = new Date(System.currentTimeMillis());
                            EventRequest request = new EventRequest("session", event, DefaultController.this.preferences, DefaultController.this.deviceInfo, DefaultController.this.userProfileManager, DefaultController.this.deviceProvider);
                            request.initLogId(eventDate);
                            // daily_first_open is always sent with abxEvent true.
                            DefaultController.this.eventSender.logEvent(request, request.getLogId(), eventDate, true);
                        }
                    }
                }), 100L);
            }
        }
    }

    @Override
    public void submit(Command command) {
        if (command.getType().equals(CommandType.INIT)) {
            this.handleJob(command);
        } else if (command.getType().equals(CommandType.FLUSH_JOB_QUEUE)) {
            this.handleJob(command);
        } else if (command.getType().equals(CommandType.START_SESSION)) {
            if (this.initCompleted) {
                this.handleJob(command);
            } else {
                this.pendingStartSession = command;
            }
        } else {
            // Any other command first releases a parked START_SESSION once init is done, so the
            // session starts before this command is handled.
            if (this.initCompleted && ObjectUtils.isNotEmpty(this.pendingStartSession)) {
                this.handleJob(this.pendingStartSession);
                this.pendingStartSession = null;
            }

            // The command waits in pendingJobs while no session has started, and also whenever the
            // queue is non-empty, so it cannot run ahead of earlier commands; it runs at once only
            // when a session has started and the queue is empty.
            if (ObjectUtils.isFalse(this.sessionManager.isSessionStarted())) {
                this.pendingJobs.offer(command);
            } else if (ObjectUtils.isFalse(this.pendingJobs.isEmpty())) {
                this.pendingJobs.offer(command);
            } else {
                this.handleJob(command);
            }
        }
    }

    public void handleJob(Command command) {
        this.logger.v("DefaultController", "handleJob: " + command.toString());
        // Commands that set skipDrain to false flush the queue afterward. INIT is skipped because init
        // is still running; FLUSH_JOB_QUEUE is skipped because it has just flushed.
        boolean skipDrain = true;
        switch(command.getType()) {
            case SET_USER_PROFILES:
                this.setUserProfiles(command.getArgs());
                skipDrain = false;
                break;
            case SET_USER_PROFILE:
                this.setUserProfile(command.getArgs());
                skipDrain = false;
                break;
            case LOG_EVENT:
                // A single event's abxEvent flag is taken from its name; batched events in
                // flushJobQueue get a combined flag instead.
                String eventName = (String)command.getArgs()[0];
                boolean abxEvent = EventUtils.isAbxEvent(eventName);
                this.logEvent(command.getArgs(), abxEvent);
                skipDrain = false;
                break;
            case END_SESSION:
                this.flushEvent(command.getArgs());
                skipDrain = false;
                break;
            case START_SESSION:
                this.startSession(command.getArgs());
                skipDrain = false;
                break;
            case ENABLE_SDK:
                this.enableSdk();
                skipDrain = false;
                break;
            case WIPE_DATA:
                this.wipeData();
                skipDrain = false;
                break;
            case DISABLE_SDK:
                this.disableSdk();
                skipDrain = false;
                break;
            case INIT:
                this.initialize(command.getArgs());
                break;
            case FLUSH_JOB_QUEUE:
                this.flushJobQueue(command.getArgs());
                break;
            case FLUSH_EVENTS:
                this.eventSender.flushEvents("flushEvent");
                skipDrain = false;
                break;
            case SET_GOOGLE_ADVERTISING_ID:
                this.handleSetAdvertisingId(command.getArgs());
                skipDrain = false;
                break;
            // Types not listed here still trigger a drain.
            default:
                skipDrain = false;
                break;
        }

        if (ObjectUtils.isFalse(skipDrain)) {
            this.drainQueue();
        }

    }
}
