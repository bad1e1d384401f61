/*
 * Tracks app sessions from activity lifecycle callbacks. It logs start_session, end_session and
 * deeplink_open events through the event handler and keeps session bookkeeping in the shared
 * preference. onResume starts a new session when none is running, first ending an unfinished
 * earlier one; when a session is already running it only records an incoming deep link. onPause
 * turns sending off, stores the pause time and schedules endSessionIfTimedOut 60 s later. On a
 * first open, startSession also schedules a deferred deep link request one second later, then
 * passes the result to a registered listener or launches a matching activity of this app.
 */
package com.igaworks.adbrix.internal.session;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.AdbrixDeepLink;
import com.igaworks.adbrix.AdbrixProperties;
import com.igaworks.adbrix.constants.ABDeepLinkResult;
import com.igaworks.adbrix.internal.client.ResponseCallback;
import com.igaworks.adbrix.internal.config.DefaultEvent;
import com.igaworks.adbrix.internal.config.EventHandler;
import com.igaworks.adbrix.internal.device.DeviceInfo;
import com.igaworks.adbrix.internal.device.DeviceProvider;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.DeepLinkPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.EndSessionPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.StartSessionPropertyProvider;
import com.igaworks.adbrix.internal.executor.Job;
import com.igaworks.adbrix.internal.executor.JobExecutor;
import com.igaworks.adbrix.internal.network2.NetworkRequestProvider;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.request.BaseRequest;
import com.igaworks.adbrix.internal.request.EndSessionEventRequest;
import com.igaworks.adbrix.internal.request.EventRequest;
import com.igaworks.adbrix.internal.request.PostEventRequest;
import com.igaworks.adbrix.internal.request.StartSessionEventRequest;
import com.igaworks.adbrix.internal.response.DeepLinkResponse;
import com.igaworks.adbrix.internal.response.HttpResult;
import com.igaworks.adbrix.internal.stoppable.Stoppable;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.BuildIdUtil;
import com.igaworks.adbrix.internal.util.DateFormatter;
import com.igaworks.adbrix.internal.util.DeeplinkUtil;
import com.igaworks.adbrix.internal.util.FormatUtils;
import com.igaworks.adbrix.internal.util.NumberUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;
import com.igaworks.adbrix.internal.util.TimeFormat;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Inherits isStopped from Stoppable, which gets the same preference through super(preference);
 * startSession and endSession return early once the "session" key reports stopped.
 */
public class SessionManager extends Stoppable {

    private final JobExecutor executor;
    private final Preference preference;
    private final NetworkRequestProvider clientManager;
    private final EventHandler eventHandler;
    private final DeviceInfo deviceProfileProvider;
    private final UserPropertyProvider userPropertyProvider;
    private final DeviceProvider identityProvider;
    /**
     * Set only in onResume when the activity is non-null, and read later by the deferred deep link
     * callback to query the package manager and start the activity; it stays null until such a
     * resume has happened.
     */
    private Context applicationContext;

    private static final String TAG = "SessionManager";
    private final Logger logger;
    /**
     * In-memory flag only, false for each new instance. After the process restarts, the first
     * resume takes the start-session branch even if the stored timestamps show an unfinished
     * session. It is set in onResume and cleared in endSessionIfTimedOut.
     */
    private boolean isSessionStarted;

    public static final int SESSION_TIMEOUT = 60;
    /**
     * 60 seconds converted to 60,000 ms; used as the delay of the check that onPause schedules.
     */
    public static final long SESSION_TIMEOUT_MILLI_SECONDS = TimeFormat.secondsToMillis(SESSION_TIMEOUT);
    /**
     * 1 second (1,000 ms) between a first_open session start and the deferred deep link request.
     */
    public static final long REQUEST_DEFERRED_DEEP_LINK_DELAY = TimeFormat.secondsToMillis(1);

    public SessionManager(JobExecutor executor,
                          Preference preference,
                          NetworkRequestProvider clientManager,
                          EventHandler eventHandler,
                          DeviceInfo profileProvider,
                          UserPropertyProvider userPropertyProvider,
                          DeviceProvider identityProvider) {
        super(preference);
        this.executor = executor;
        this.preference = preference;
        this.clientManager = clientManager;
        this.eventHandler = eventHandler;
        this.deviceProfileProvider = profileProvider;
        this.userPropertyProvider = userPropertyProvider;
        this.identityProvider = identityProvider;
        // The logger comes from the Adbrix singleton at construction time, so that instance must
        // already exist when this manager is created.
        this.logger = Adbrix.getInstance().getLogger();
    }

    /**
     * Joins the current epoch milliseconds and a random UUID with a colon, so two sessions started
     * in the same millisecond still get different ids.
     */
    private String generateSessionId() {
        return System.currentTimeMillis() + ":" + UUID.randomUUID().toString();
    }

    /**
     * SDK 가 Start Session 할 때 발생하는 이벤트.
     */
    private void startSession(final Date timestamp,
                              final Activity activity,
                              final Intent intent) {

        if (isStopped("session"))
            return;

        // The property provider reads the activity and intent to decide the open type, which the
        // branches below compare against "first_open" and "deeplink_open".
        StartSessionPropertyProvider startParams = new StartSessionPropertyProvider(preference, activity, intent);

        final DefaultEvent startSessionDefaultEvent = new DefaultEvent("start_session", startParams.provide(), preference);

        // Stored as the current session id; endSession later copies this value into the last end
        // session id, which pairs each end_session with its start.
        preference.putString(PreferenceKey.STRING_LAST_START_SESSION_ID.getKey(), generateSessionId());

        final StartSessionEventRequest startSessionEventRequest
                = new StartSessionEventRequest("session",
                startSessionDefaultEvent,
                preference,
                deviceProfileProvider,
                userPropertyProvider,
                identityProvider);

        logger.i(TAG, FormatUtils.format("session - Start : open_type=%s", startParams.getOpenType()));
        // The log id has to exist before the branches below read it through getLogId to store the
        // first open, open and deep link ids.
        startSessionEventRequest.initLogId(timestamp);

        if ("first_open".equals(startParams.getOpenType())) {
            preference.putString(PreferenceKey.STRING_LAST_FIRST_OPEN_ID.getKey(), startSessionEventRequest.getLogId());
            preference.putString(PreferenceKey.STRING_LAST_OPEN_ID.getKey(), startSessionEventRequest.getLogId());
            // These ids are committed before the delayed deferred deep link job is scheduled, so
            // they are already persisted when that job runs.
            preference.commit();

            startSessionEventRequest.setRequestTime(timestamp);

            final PostEventRequest postEventRequest =
                    new PostEventRequest("deferredDeepLink",
                            startSessionDefaultEvent,
                            preference,
                            deviceProfileProvider,
                            userPropertyProvider,
                            identityProvider);

            // The deferred deep link request carries the first_open start_session log id, tying
            // the server reply to that open; initLogId and the request time then use the same
            // timestamp as the session start.
            postEventRequest.setLogId(startSessionEventRequest.getLogId());
            postEventRequest.initLogId(timestamp);
            postEventRequest.setRequestTime(timestamp);

            // Fetch the deferred deep link shortly after the first open
            executor.postDelayed(new Job(new Runnable() {
                @Override
                public void run() {

                    // A new client is created on each run and the request is executed with this
                    // manager's executor; the callback below handles the reply.
                    clientManager.createClient(SessionManager.this.executor).execute(postEventRequest, new ResponseCallback() {
                        @Override
                        public void onResponse(BaseRequest request, HttpResult response) {
                            logger.v(TAG, "send get deferred deep link request");
                            // Wraps the raw HTTP result so the deep link, its result code and the
                            // success decision come from one parsed object.
                            DeepLinkResponse deepLinkResponse = new DeepLinkResponse(response.getStatusCode(), response.getUrl(), response.getBody(), response.getTraceId());
                            if (deepLinkResponse.isSuccess()) {

                                // The link, its result code and the time it was received are
                                // persisted and committed before any listener call or launch, so
                                // they are stored even when nothing is launched.
                                preference.putString(PreferenceKey.STRING_LAST_DEFERRED_DEEP_LINK.getKey(), deepLinkResponse.getDeepLink());
                                preference.putInt(PreferenceKey.INT_LAST_DEFERRED_DEEP_LINK_RESULT.getKey(), deepLinkResponse.getDeepLinkResult());
                                preference.putLong(PreferenceKey.LONG_LAST_DEFERRED_DEEP_LINK_REGISTERED_TIMESTAMP.getKey(), DateFormatter.currentTimestamp());
                                preference.commit();

                                String deferredDeepLink = deepLinkResponse.getDeepLink();
                                Adbrix.getInstance().getLogger().i(TAG, FormatUtils.format("deferredDeepLink - Fetch Succeeded : deepLink=%s, result=%s", deferredDeepLink, deepLinkResponse.getDeepLinkResultText()));

                                //플랫폼에서 DeferredDeepLink를 Launch 시키게 한다.
                                if(ObjectUtils.isNotNull(AdbrixProperties.getDeferredDeepLinkListener()) && AdbrixProperties.isDeferredDeepLinkLaunchBlocked()){

                                    Adbrix.getInstance().getLogger().i(TAG, FormatUtils.format("deferredDeepLink - Pass DeepLink to Listener : %s", deferredDeepLink));

                                    AdbrixProperties.getDeferredDeepLinkListener().onDeferredDeepLinkReceived(applicationContext,
                                            new AdbrixDeepLink(ABDeepLinkResult.get(deepLinkResponse.getDeepLinkResult()), deferredDeepLink));

                                }
                                //SDK에서 DeferredDeepLink를 Launch 시킨다.
                                // Without a link (NO_CONVERSION) there is nothing to launch.
                                else if (ObjectUtils.isNotEmpty(deferredDeepLink)) {

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.setData(Uri.parse(deferredDeepLink));

                                    List<ResolveInfo> possibleActivitiesList = null;
                                    // From API 33 (TIRAMISU) the ResolveInfoFlags overload is
                                    // used, and older releases use the int overload; both ask with
                                    // no flags set.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        possibleActivitiesList = applicationContext.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0));
                                    }else {
                                        possibleActivitiesList = applicationContext.getPackageManager().queryIntentActivities(intent, 0);
                                    }

                                    // The return leaves only this response callback; the session
                                    // start itself has already been logged.
                                    if (possibleActivitiesList.isEmpty()) {
                                        Adbrix.getInstance().getLogger().v(TAG, "There is no resolve info matching this deep link.");
                                        return;
                                    }

                                    // Only an activity whose package equals the stored package
                                    // name is launched, and the loop stops at the first match. If
                                    // no package name is stored, the null value matches nothing
                                    // and no activity starts.
                                    for (ResolveInfo resolveInfo : possibleActivitiesList) {
                                        String packageName = preference.getString(PreferenceKey.STRING_PACKAGE_NAME.getKey(), null);
                                        String activityInfoPackageName = resolveInfo.activityInfo.packageName;
                                        if (activityInfoPackageName.equals(packageName)) {
                                            Adbrix.getInstance().getLogger().v(TAG, "Setting deep link intent package to " + resolveInfo.activityInfo.packageName);
                                            Adbrix.getInstance().getLogger().i(TAG, FormatUtils.format("deferredDeepLink - Open DeepLink : %s", deferredDeepLink));
                                            intent.setPackage(resolveInfo.activityInfo.packageName);
                                            // Setting both the package and an explicit component
                                            // makes the intent open that exact activity rather
                                            // than offering a chooser.
                                            intent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            applicationContext.startActivity(intent);
                                            break;
                                        }
                                    }

                                }

                            } else {
                                // On failure nothing is persisted; only the HTTP status and the
                                // deep link result code are logged.
                                logger.i(TAG, FormatUtils.format("deferredDeepLink - Fetch Failed : %d %d", response.getStatusCode(), deepLinkResponse.getDeepLinkResult()));
                            }
                        }
                    });

                }
            }), REQUEST_DEFERRED_DEEP_LINK_DELAY);
        } else if ("deeplink_open".equals(startParams.getOpenType())) {
            preference.putString(PreferenceKey.STRING_LAST_DEEPLINK_ID.getKey(), startSessionEventRequest.getLogId());
            preference.putString(PreferenceKey.STRING_LAST_OPEN_ID.getKey(), startSessionEventRequest.getLogId());
        }

        // Read back by endSessionIfTimedOut to measure how long the session has lasted.
        preference.putLong(PreferenceKey.LONG_LAST_SESSION_START_TIME.getKey(), timestamp.getTime());

        // A start_session blocked by remote config is not logged, yet onResume still marks the
        // session as started afterwards.
        if (startSessionDefaultEvent.isBlocked(preference)) {

            logger.d(TAG, "this event is blocked by remote config. event: " + startSessionDefaultEvent.getKey());

        } else {

            preference.commit();

            // The last argument is true, so the start event is sent immediately, the same way the
            // timeout path sends end_session.
            eventHandler.logEvent(startSessionEventRequest, startSessionEventRequest.getLogId(), timestamp, true);

        }

    }

    /**
     * The stored end time is the wall clock at the moment of the call, while the timestamp
     * argument only sets the event's log id and the time it is logged with. onResume calls this
     * with false when closing a stale session, and endSessionIfTimedOut calls it with true.
     */
    private void endSession(Date timestamp, boolean isNeedToSendImmediate) {
        if (isStopped("session"))
            return;

        logger.v(TAG, "endSession");
        Date endTime = new Date(System.currentTimeMillis());
        preference.putLong(PreferenceKey.LONG_LAST_SESSION_END_TIME.getKey(), endTime.getTime());
        // Copies the current session id so the end_session event refers to the session that
        // started it.
        preference.putString(PreferenceKey.STRING_LAST_END_SESSION_ID.getKey(), preference.getString(PreferenceKey.STRING_LAST_START_SESSION_ID.getKey(), null));

        EndSessionPropertyProvider endParams = new EndSessionPropertyProvider(preference);

        DefaultEvent endSessionEvent = new DefaultEvent("end_session",
                endParams.provide(),
                preference);

        final EventRequest endSessionEventRequest
                = new EndSessionEventRequest("session",
                endSessionEvent,
                preference,
                deviceProfileProvider,
                userPropertyProvider,
                identityProvider);

        // The end time and end session id are committed before the request's log id is created and
        // the event is handed to the handler.
        preference.commit();
        endSessionEventRequest.initLogId(timestamp);
        eventHandler.logEvent(endSessionEventRequest, endSessionEventRequest.getLogId(), timestamp, isNeedToSendImmediate);
    }

    /**
     * True when the last resume is later than the last session end. Both values default to 0, so
     * on a fresh install 0 > 0 is false and nothing is ended. A resume at 5,000 ms with the last
     * end at 3,000 ms returns true.
     */
    private boolean hasResumedSinceLastEnd() {
        return preference.getLong(PreferenceKey.LONG_LAST_ON_RESUME_TIME.getKey(), 0L)
                > preference.getLong(PreferenceKey.LONG_LAST_SESSION_END_TIME.getKey(), 0L);
    }

    public void onPause(final Activity activity) {
        // Sending is turned off on every pause, before the session check, and onResume turns it
        // back on.
        eventHandler.setSendingEnabled(false);

        final Date timestamp = new Date(System.currentTimeMillis());
        // This value is what endSessionIfTimedOut compares with its own timestamp to tell whether
        // a later pause has replaced its check.
        preference.putLong(PreferenceKey.LONG_LAST_ON_PAUSE_TIME.getKey(), timestamp.getTime());

        if (ObjectUtils.isFalse(isSessionStarted)) {
            logger.v(TAG, "There is no history of sessions being started.");
            return;
        }

        // Each pause schedules its own check 60 s later. The check itself skips if the app is back
        // in the foreground or paused again since, so only the last pause's check can end the
        // session.
        executor.postDelayed(new Job(new Runnable() {
            @Override
            public void run() {
                // The captured timestamp is this pause's time, not the time the job runs.
                endSessionIfTimedOut(timestamp);
            }
        }), SESSION_TIMEOUT_MILLI_SECONDS);
    }

    public void onResume(Activity activity, Intent intent) {
        if(ObjectUtils.isNotNull(activity))
            applicationContext = activity.getApplicationContext();

        // Sending is turned back on only while the session feature is not stopped.
        if(ObjectUtils.isFalse(isStopped("session")))
            eventHandler.setSendingEnabled(true);

        preference.putString(PreferenceKey.STRING_DEVICE_RESOLUTION.getKey(), BuildIdUtil.getDeviceResolution(activity));
        preference.commit();

        final Date timestamp = new Date(System.currentTimeMillis());
        // When a session is already running, the resume only updates the resume time and looks for
        // a deep link; no new session starts.
        if (isSessionStarted) {
            logger.v(TAG, "session is already started");
            // The inactive seconds are measured from the previous resume, not from the last pause,
            // and the int cast truncates: a resume at 10,000 ms followed by one at 25,500 ms gives
            // 15.
            logger.d(TAG, FormatUtils.format("session - Session Continued : inActiveSec=%d, thresholdSec=%d",
                    (int) NumberUtils.divide(timestamp.getTime()
                            - preference.getLong(PreferenceKey.LONG_LAST_ON_RESUME_TIME.getKey(), 0L), 1000.0),
                    SESSION_TIMEOUT));
            preference.putLong(PreferenceKey.LONG_LAST_ON_RESUME_TIME.getKey(), timestamp.getTime());
            boolean hasAdbrixDeepLink = false;
            Intent intentData = null;

            // The activity's own intent is checked first; the intent passed in is used only when
            // the activity's intent carries no deep link.
            if(ObjectUtils.isNotNull(activity.getIntent()) && DeeplinkUtil.hasDeeplink(activity.getIntent())){
                intentData = activity.getIntent();
                hasAdbrixDeepLink = true;
            }
            else if(ObjectUtils.isNotNull(intent) && DeeplinkUtil.hasDeeplink(intent)){
                intentData = intent;
                hasAdbrixDeepLink = true;
            }

            if (hasAdbrixDeepLink) {

                Uri uriData = DeeplinkUtil.getDeeplinkUri(intentData, true);

                if(uriData == null) {
                    logger.d(TAG, "deep link uri is null");
                    return;
                }

                logger.i(TAG, FormatUtils.format("deepLink - Received : %s", uriData));

                // Replace '#' in the deep link before its query parameters are read
                if(uriData.toString().contains("#"))
                    uriData = Uri.parse(uriData.toString().replaceAll("\\#", "%23"));


                String clickUri = uriData.toString();
                String abxTid = uriData.getQueryParameter("abx_tid");
                String trackerId = uriData.getQueryParameter("abx_tracker_id");
                String usedAbxApplinkParam = uriData.getQueryParameter("is_used_abx_applink");

                // Boolean.parseBoolean is true only for "true" in any letter case, and a missing
                // parameter keeps the flag false.
                boolean isUsedAbxApplink = false;
                if(ObjectUtils.isNotNull(usedAbxApplinkParam))
                    isUsedAbxApplink = Boolean.parseBoolean(usedAbxApplinkParam);

                // Compares the click against the last stored tid; a duplicate returns before any
                // event is built or any id is stored.
                if (DeeplinkUtil.isDuplicateDeeplink(clickUri, abxTid, isUsedAbxApplink, preference.getString(PreferenceKey.STRING_LAST_ABX_TID.getKey(), null))) {
                    return;
                }

                logger.i(TAG, "deepLink - Queued : will be handled at session start");

                DeepLinkPropertyProvider deepLinkParams = new DeepLinkPropertyProvider(preference,
                        clickUri,
                        abxTid,
                        trackerId);


                final DefaultEvent deepLinkOpenEvent = new DefaultEvent("deeplink_open",
                        deepLinkParams.provide(),
                        preference);
                final EventRequest deepLinkOpenEventRequest =
                        new EventRequest("deepLink",
                                deepLinkOpenEvent,
                                preference,
                                deviceProfileProvider,
                                userPropertyProvider,
                                identityProvider);

                // The log id is created first because the deep link id and open id stored next are
                // copies of it.
                deepLinkOpenEventRequest.initLogId(timestamp);

                // Saved so the next resume's duplicate check can compare against this tid.
                preference.putString(PreferenceKey.STRING_LAST_ABX_TID.getKey(), abxTid);
                preference.putString(PreferenceKey.STRING_LAST_DEEPLINK_ID.getKey(), deepLinkOpenEventRequest.getLogId());
                preference.putString(PreferenceKey.STRING_LAST_OPEN_ID.getKey(), deepLinkOpenEventRequest.getLogId());
                preference.commit();

                deepLinkOpenEventRequest.setRequestTime(timestamp);
                // Sent immediately, like start_session.
                eventHandler.logEvent(deepLinkOpenEventRequest, deepLinkOpenEventRequest.getLogId(), timestamp, true);
            }
            else{
                logger.w(TAG, "deepLink - Invalid DeepLink : not an adbrix deep link");
            }
        } else {
            // Covers a session that was resumed but never ended, for example when the process
            // ended before the timeout check ran. That session is closed first, and its
            // end_session is not sent immediately.
            if (hasResumedSinceLastEnd()) {
                logger.v(TAG, "endSession is requested because there has been a history of sessions previously started without session finalization.");
                endSession(timestamp, false);
            }

            // Written before startSession so that hasResumedSinceLastEnd sees this session as open
            // until an end time later than this resume is stored.
            preference.putLong(PreferenceKey.LONG_LAST_ON_RESUME_TIME.getKey(), timestamp.getTime());
            startSession(timestamp, activity, intent);
            // Set even when startSession returned early because the feature is stopped or the
            // event is blocked.
            isSessionStarted = true;
        }
    }

    public boolean isSessionStarted(){
        return isSessionStarted;
    }

    /**
     * Runs from the job onPause schedules and passes four checks in order: the app is still in the
     * background, no later pause has happened, more than one minute has passed since the session
     * started, and a session is running. Only then does it end the session.
     */
    public void endSessionIfTimedOut(Date timestamp) {
        if (Adbrix.getInstance().isInForeground()) {
            logger.v(TAG, "onActivityPaused() is called and a certain amount of time has passed, but it is still in the foreground.");
            return;
        }

        // A later pause has scheduled its own check, which ends the session if it is still due.
        if (timestamp.getTime() < preference.getLong(PreferenceKey.LONG_LAST_ON_PAUSE_TIME.getKey(), 0L)) {
            logger.v(TAG, "A later pause superseded this check.");
            return;
        }

        long startTime = preference.getLong(PreferenceKey.LONG_LAST_SESSION_START_TIME.getKey(), 0L);
        Date currentTimestamp = new Date(System.currentTimeMillis());
        long gapMiliSeconds = currentTimestamp.getTime() - startTime;
        // The gap runs from the session start, not from the pause. With a start at 100,000 ms and
        // a check at 160,000 ms the gap is exactly 60,000, so the session is kept; a check at
        // 160,001 ms would end it.
        if (gapMiliSeconds <= TimeFormat.minutesToMillis(1)) {
            logger.v(TAG, "Less than 60 seconds have passed since the session started.");
            return;
        }

        if (ObjectUtils.isFalse(isSessionStarted)) {
            logger.v(TAG, "There is no history of sessions being started.");
            return;
        }

        // The pause timestamp is passed on, so the end_session log id and event time use the
        // moment of the pause, while endSession stores the current time as the end time.
        endSession(timestamp, true);

        // Cleared after ending, so the next resume starts a new session. Because the stored end
        // time is now later than the last resume, that resume does not end the session a second
        // time.
        isSessionStarted = false;
    }
}
