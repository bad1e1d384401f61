/*
 * Process-wide entry point of an analytics SDK, kept as one lazily built singleton. The host calls
 * init, which checks the two keys, builds each collaborator that is still null (preference,
 * network provider, device objects, events DAO, event handler, session manager, controller) and
 * submits an INIT command to the controller. Until that command's completion sets sdkInitialized,
 * the command methods (events, sessions, profiles, enable/disable, flush, ad id) add a Command to
 * pendingJobs; afterwards they submit straight to the controller. On completion the queued
 * commands are handed over in one FLUSH_JOB_QUEUE command. The lifecycle callbacks drive
 * startSession, endSession and debug-mode activation, and reset drops the collaborators so a later
 * init rebuilds them.
 */
package com.igaworks.adbrix;

import static com.igaworks.adbrix.internal.util.FormatUtils.concat;
import static com.igaworks.adbrix.internal.util.FormatUtils.format;
import static com.igaworks.adbrix.internal.util.ObjectUtils.isFalse;
import static com.igaworks.adbrix.internal.util.ObjectUtils.isNotNull;
import static com.igaworks.adbrix.internal.util.ObjectUtils.isNull;
import static com.igaworks.adbrix.internal.util.ObjectUtils.isNullOrEmpty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.igaworks.adbrix.internal.callback.AdvertisingIdCallback;
import com.igaworks.adbrix.internal.callback.Completion;
import com.igaworks.adbrix.internal.command.Command;
import com.igaworks.adbrix.internal.command.CommandType;
import com.igaworks.adbrix.internal.command.Controller;
import com.igaworks.adbrix.internal.command.DefaultController;
import com.igaworks.adbrix.internal.config.EventHandler;
import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.db.ExtraKey;
import com.igaworks.adbrix.internal.device.ActivityTokenProvider;
import com.igaworks.adbrix.internal.device.DefaultDeviceIdProvider;
import com.igaworks.adbrix.internal.device.DefaultDeviceProfileProvider;
import com.igaworks.adbrix.internal.device.DefaultGoogleAdvertisingIdProvider;
import com.igaworks.adbrix.internal.device.DefaultPlayInstallReferrerProvider;
import com.igaworks.adbrix.internal.device.DeviceInfo;
import com.igaworks.adbrix.internal.device.DeviceProvider;
import com.igaworks.adbrix.internal.device.GoogleAdvertisingIdProvider;
import com.igaworks.adbrix.internal.device.PlayInstallReferrerProvider;
import com.igaworks.adbrix.internal.device.RemoteConfigFetchHandler;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.events.EventsDao;
import com.igaworks.adbrix.internal.events.EventsSqliteOpenHelper;
import com.igaworks.adbrix.internal.executor.DefaultExecutor;
import com.igaworks.adbrix.internal.executor.Job;
import com.igaworks.adbrix.internal.executor.JobExecutor;
import com.igaworks.adbrix.internal.json.IntBooleanConverter;
import com.igaworks.adbrix.internal.json.JobQueue;
import com.igaworks.adbrix.internal.network2.DefaultNetworkRequestProvider;
import com.igaworks.adbrix.internal.network2.NetworkRequestProvider;
import com.igaworks.adbrix.internal.preference.DefaultPreference;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.session.SessionManager;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.EventUtils;

import java.util.Map;

import org.json.JSONObject;

public class Adbrix {

    private static final String TAG = "Adbrix";

    /**
     * Both keys are assigned on every init call before validateKeys runs, so rejected keys are
     * still stored and returned by getAppKey and getSecretKey.
     */
    private String appKey;
    private String secretKey;

    /**
     * 로깅 로거
     */
    private Logger logger;

    /**
     * 작업 실행
     */
    private JobExecutor executor;
    /**
     * 환경설정
     */
    private Preference preference;

    /**
     * 네트워크 통신 중계
     */
    private NetworkRequestProvider clientManager;

    /**
     * 세션 처리
     */
    private SessionManager sessionManager;

    /**
     * event 처리
     */
    private EventHandler eventHandler;

    /**
     * device profile object
     */
    private DeviceInfo deviceInfo;
    /**
     * identity object
     */
    private DeviceProvider deviceProvider;
    /**
     * 설치 referrer 관련 프로바이더
     */
    private PlayInstallReferrerProvider playInstallReferrerProvider;

    /**
     * 유저 프로퍼티 프로바이더
     */
    private UserPropertyProvider userPropertyProvider;
    /**
     * 컨트롤러
     */
    private Controller controller;

    /**
     * SDK 초기화 완료 여부
     */
    private boolean sdkInitialized;

    /**
     * lifecycle callback 등록 여부
     */
    private boolean lifecycleRegistered;

    /**
     * 포그라운드 여부
     */
    private boolean inForeground;
    /**
     * 딥링크 전송을 방지하는 여부
     */
    private boolean deferredDeepLinkBlocked;
    /**
     * DB 관련
     */
    private EventsDao eventsDao;

    /**
     * Set through setDeferredDeepLinkListener or blockDeferredDeepLinkLaunch; reset sets it back
     * to null.
     */
    private AdbrixDeferredDeepLinkListener deferredDeepLinkListener;

    /**
     * 광고 아이디 관련
     */
    private boolean collectGoogleAdvertisingId = false;
    /**
     * Built in init from the context and executor and passed to the controller; a provider
     * injected through the setter before init is kept.
     */
    private GoogleAdvertisingIdProvider googleAdvertisingIdProvider;

    /**
     * Built from the preference in init and passed only to the controller; no getter exposes it.
     */
    private RemoteConfigFetchHandler remoteConfigFetchHandler;

    /**
     * SDK 초기화 완료 전에 요청된 명령을 보관하는 큐.
     * 초기화 완료 시 한 번에 전달한다.
     */
    private final JobQueue pendingJobs = new JobQueue(100);

    /**
     * Runs once, through the Singleton holder. Logging starts enabled until configure applies the
     * config, and the executor is started here, before any init, so work posted early, such as
     * getGoogleAdvertisingId, has a running executor.
     */
    private Adbrix() {
        logger = new AdbrixLogger();
        logger.setEnable(true);
        executor = new DefaultExecutor(logger);
        if(isFalse(executor.isStarted())) {
            executor.start();
        }
    }

    /**
     * 인스턴스 반환
     *
     * @return the instance
     */
    public static Adbrix getInstance() {
        // The nested holder class is initialized on the first call, so the instance is created
        // lazily and only once. The JVM's class initialization makes creation and publication
        // thread-safe without locking.
        return Singleton.instance;
    }

    /**
     * 디버그 모드 활성화
     *
     * @param activity the activity
     */
    protected void activateDebugMode(Activity activity) {
        // Returns at once when debug mode is already on, so later activity callbacks do no further
        // work once it is enabled.
        if (logger.isDebugMode() || isNull(activity)) {
            return;
        }

        Intent intent = activity.getIntent();

        if(isNull(intent)) {
            return;
        }

        logger.v(TAG, concat("activateDebugMode. intent: ", intent.toString()));
        String action = intent.getAction();

        // Only the dedicated DEBUG action or the launcher MAIN action may carry the authorization
        // extra. A missing action, or any other action, leaves debug mode untouched.
        if(isNullOrEmpty(action)
                || (isFalse("com.igaworks.dfinery.intent.DEBUG".equals(action))
                && isFalse(Intent.ACTION_MAIN.equals(action)))) {
            return;
        }

        String authorization = intent.getStringExtra(ExtraKey.DEBUG_MODE_AUTHORIZATION.getKey());

        // The extra must later equal, exactly, the token that ActivityTokenProvider derives from
        // this activity; an empty token never matches.
        if (isNullOrEmpty(authorization)) {
            return;
        }

        // 앱 패턴 적용
        String pattern = new ActivityTokenProvider(activity).provide();

        // 패턴 체크
        if(isNullOrEmpty(pattern)
                || isFalse(pattern.equals(authorization))) {
            return;
        }

        // 디버그 모드로 전환
        Preference preference = getPreference(activity.getApplicationContext());
        preference.putBoolean(PreferenceKey.BOOLEAN_DEBUG_MODE_ENABLED.getKey(), true);

        // Only AdbrixLogger has a debug switch; a logger injected through setLogger that is some
        // other type is not switched into debug mode.
        if (logger instanceof AdbrixLogger) {
            ((AdbrixLogger) logger).setDebugMode(true);
        }

        Adbrix.getInstance().getLogger().i(TAG,"Debug mode is enabled.");
    }

    /**
     * 딥링크 런치를 보내지 않겠다고 설정
     * @param deferredDeepLinkListener 처리 listener
     */
    public void blockDeferredDeepLinkLaunch(AdbrixDeferredDeepLinkListener deferredDeepLinkListener) {
        // The block flag is cleared only by reset; isDeferredDeepLinkLaunchBlocked exposes it to
        // other code.
        this.deferredDeepLinkBlocked = true;
        setDeferredDeepLinkListener(deferredDeepLinkListener);
    }

    /**
     * 설정
     *
     * @param context the context
     * @param config  the adbrix config
     */
    protected void configure(Context context, AdbrixConfig config) {

        // A null context returns before any setting is applied, so the logger keeps its current
        // state.
        if(isNull(context)) {
            logger.d(TAG, "context is null");
            return;
        }

        if(isNull(config)) {
            logger.d(TAG, "config is null");
            // A null config is replaced by a default-built one, so the unset-handling below still
            // runs.
            config = new AdbrixConfig.Builder().build();
        }

        // 로그 출력 레벨 설정
        if(IntBooleanConverter.isSet(config.logEnable)) {
            this.logger.setEnable(IntBooleanConverter.toBoolean(config.logEnable));
        } else {
            this.logger.setEnable(false);
        }

        // An unset level leaves the logger's current level unchanged.
        if(IntBooleanConverter.isSet(config.logLevel)) {
            this.logger.setLogLevel(config.logLevel);
        }

        // The collection flag stays at its previous value, false by default, unless the config
        // sets it.
        if(IntBooleanConverter.isSet(config.collectGoogleAdvertisingId)) {
            this.collectGoogleAdvertisingId = IntBooleanConverter.toBoolean(config.collectGoogleAdvertisingId);
        }

    }

    /**
     * SDK 비활성화
     */
    public void disableSDK() {
        // Before INIT completes, the command is only added to pendingJobs and reaches the
        // controller in the FLUSH_JOB_QUEUE batch.
        if (isFalse(sdkInitialized)) {
            pendingJobs.add(new Command(CommandType.DISABLE_SDK));
            return;
        }

        this.controller.submit(new Command(CommandType.DISABLE_SDK));
    }

    /**
     * SDK 활성화
     */
    public void enableSDK() {
        // Same queue-or-submit split as disableSDK.
        if (isFalse(sdkInitialized)) {
            pendingJobs.add(new Command(CommandType.ENABLE_SDK));
            return;
        }

        this.controller.submit(new Command(CommandType.ENABLE_SDK));
    }

    /**
     * 세션 종료
     * <p>
     * {@link AdbrixActivityLifecycleCallbacks#onActivityPaused(Activity)} 에서 호출
     *
     * @param activity the activity
     */
    protected void endSession(Activity activity) {
        // 포그라운드 종료
        inForeground = false;

        // The foreground flag is cleared even when the command is only queued, so isInForeground
        // follows the lifecycle at once.
        if (isFalse(sdkInitialized)) {
            pendingJobs.add(new Command(CommandType.END_SESSION, activity));
            return;
        }

        this.controller.submit(new Command(CommandType.END_SESSION, activity));
    }

    /**
     * 버퍼에 쌓여 있는 이벤트를 즉시 전송
     */
    protected void flushAllEvents() {
        // Before INIT completes, the flush request is queued like the other commands rather than
        // dropped.
        if(isFalse(sdkInitialized)) {
            pendingJobs.add(new Command(CommandType.FLUSH_EVENTS));
            return;
        }

        this.controller.submit(new Command(CommandType.FLUSH_EVENTS));
    }

    protected String getAppKey() {
        return appKey;
    }

    protected NetworkRequestProvider getClientManager() {
        return clientManager;
    }

    protected Controller getController() {
        return controller;
    }

    protected AdbrixDeferredDeepLinkListener getDeferredDeepLinkListener() {
        return deferredDeepLinkListener;
    }

    protected DeviceInfo getDeviceProfileProvider() {
        return deviceInfo;
    }

    protected EventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * 이벤트 테이블 핸들러 전달
     *
     * @return adbrixdb events dao
     */
    protected EventsDao getEventsDao() {
        return eventsDao;
    }

    /**
     * 작업 실행자 처리
     *
     * @return executor executor
     */
    protected JobExecutor getExecutor() {
        return executor;
    }

    /**
     * advertising id 획득 시도
     *
     * @param context  the context
     * @param listener listener
     */
    protected void getGoogleAdvertisingId(final Context context, final AdvertisingIdCallback listener) {
        // A null listener returns before any work is posted.
        if (listener == null) {
            logger.d(TAG, "listener is null");
            return;
        }

        // Unlike the command methods, this does not check sdkInitialized; it posts straight to the
        // executor that the constructor started. The Play services lookup blocks, so it runs there
        // rather than on the caller's thread.
        executor.post(new Job(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception, from the lookup or from onResult, is caught and logged as a
                    // warning; on a lookup failure the listener receives nothing.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (listener != null) {
                        listener.onResult(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    }
                } catch (Exception e) {
                    logger.w(TAG, e);
                }
            }
        }));
    }

    protected GoogleAdvertisingIdProvider getGoogleAdvertisingIdProvider() {
        return googleAdvertisingIdProvider;
    }

    protected DeviceProvider getIdentityProvider() {
        return deviceProvider;
    }

    /**
     * 로거 반환
     *
     * @return the log
     */
    public Logger getLogger() {
        return logger;
    }

    protected PlayInstallReferrerProvider getPlayInstallReferrerProvider() {
        return playInstallReferrerProvider;
    }

    /**
     * 환경설정 참조본 반환
     *
     * @return preference preference
     */
    protected Preference getPreference() {
        return preference;
    }

    /**
     * 환경설정 참조본 반환. 초기화 실패 시 null 반환
     *
     * @param context the context
     * @return preference preference
     */
    protected Preference getPreference(Context context) {
        // Creates one preference lazily and caches it, so later calls ignore their context
        // argument. With nothing cached and a null context, it returns null.
        if (isNotNull(preference)) {
            return preference;
        }

        if(isNull(context)) {
            getInstance().getLogger().i(TAG, "context is null");
            return null;
        }

        preference = new DefaultPreference(context);
        getInstance().getLogger().v(TAG, "preference init");
        return preference;
    }

    protected String getSecretKey() {
        return secretKey;
    }

    protected UserPropertyProvider getUserPropertyProvider() {
        return userPropertyProvider;
    }

    /**
     * 초기화 수행
     *
     * @param application the application
     * @param appKey      the app key
     * @param secretKey   the secretKey
     */
    public void init(final Application application, final String appKey, final String secretKey) {
        init(application, appKey, secretKey, null);
    }

    /**
     * 초기화 수행
     *
     * @param application the application
     * @param appKey      the app key
     * @param secretKey   the secretKey
     * @param config      the adbrix config
     */
    public void init(final Application application, final String appKey, final String secretKey, final AdbrixConfig config) {
        // The lifecycleRegistered guard makes repeated init calls register the callbacks only
        // once. Registration happens before the keys are checked, so it takes place even when the
        // keys are rejected.
        if (isFalse(lifecycleRegistered)) {
            application.registerActivityLifecycleCallbacks(
                    new AdbrixActivityLifecycleCallbacks()
            );

            lifecycleRegistered = true;
        }

        // Passes the application context, so the collaborators built from it hold no activity.
        init(application.getApplicationContext(), appKey, secretKey, config);
    }

    /**
     * 초기화 수행
     *
     * @param context   the context
     * @param appKey    the app key
     * @param secretKey the secretKey
     * @param config    the config
     */
    protected void init(Context context, String appKey, String secretKey, AdbrixConfig config) {
        this.appKey = appKey;
        this.secretKey = secretKey;

        // The version is a fixed literal that is written only to the log.
        logger.i(TAG, format("init - SDK Version %s", "3.0.10"));
        logger.i(TAG, format("init - init() Called : appkey=%s, config=%s",
                appKey, config));

        // 필수 값 유효성 체크
        if(isFalse(validateKeys(appKey, secretKey))) {
            return;
        }

        // 환경설정
        preference = getPreference(context);

        // Restores the persisted debug flag first. The preference must exist before the code below
        // runs, because nearly every collaborator takes it.
        applyDebugMode(preference);

        // 연결 관련 초기화
        if (isNull(clientManager)) {
            // Each collaborator is created only while still null. One injected through a setter,
            // or left over from an earlier init, is kept; reset sets them to null so the next init
            // rebuilds them.
            clientManager = new DefaultNetworkRequestProvider();
        }

        // 디바이스 프로파일 초기화
        if (isNull(deviceInfo)) {
            deviceInfo = new DefaultDeviceProfileProvider(context);
        }

        // 아이덴티티 초기화
        if (isNull(deviceProvider)) {
            deviceProvider = new DefaultDeviceIdProvider(preference);
        }

        if (isNull(playInstallReferrerProvider)) {
            // The referrer provider shares the executor started in the constructor.
            playInstallReferrerProvider = new DefaultPlayInstallReferrerProvider(context, preference, executor);
        }

        if (isNull(remoteConfigFetchHandler)) {
            remoteConfigFetchHandler = new RemoteConfigFetchHandler(preference);
        }

        // DB 초기화
        if (isNull(eventsDao)) {
            eventsDao = new EventsDao(new EventsSqliteOpenHelper(context));
        }

        // 유저 프로퍼티 초기화
        if (isNull(userPropertyProvider)) {
            userPropertyProvider = new UserPropertyProvider(preference);
        }

        // 이벤트 핸들러 생성
        if (isNull(eventHandler)) {
            // The event handler needs the DAO, network provider and device objects built above.
            // The session manager and controller in turn take the event handler, so this
            // construction order cannot be freely rearranged.
            eventHandler = new EventHandler(preference, eventsDao, executor, clientManager, deviceInfo, deviceProvider);
        }

        // 세션 매니저 초기화
        if (isNull(sessionManager)) {
            sessionManager = new SessionManager(executor, preference, clientManager, eventHandler, deviceInfo, userPropertyProvider, deviceProvider);
        }
        if (isNull(googleAdvertisingIdProvider)) {
            googleAdvertisingIdProvider = new DefaultGoogleAdvertisingIdProvider(context, executor);
        }
        // 컨트롤러 생성
        if (isNull(controller)) {
            // The controller receives every collaborator and is the single target of all submitted
            // commands.
            controller = new DefaultController(context, executor, preference, clientManager, deviceInfo, userPropertyProvider, deviceProvider, playInstallReferrerProvider, googleAdvertisingIdProvider, sessionManager, eventHandler, remoteConfigFetchHandler);
        }

        // configure runs after construction on each init, so logging and ad-id settings follow the
        // most recent config passed in.
        configure(context, config);

        // sdk 초기화 수행
        initializeSdk(preference);
    }

    private void applyDebugMode(Preference preference) {
        // Defaults to false when nothing is stored. setDebugMode is called either way, so a stored
        // false actively turns debug mode off.
        boolean debugMode = preference.getBoolean(PreferenceKey.BOOLEAN_DEBUG_MODE_ENABLED.getKey(), false);

        if (logger instanceof AdbrixLogger) {
            ((AdbrixLogger) logger).setDebugMode(debugMode);
        }

        if (debugMode) {
            logger.v(TAG, "Debug Mode is enabled.");
        }

    }

    /**
     * 기본 키 값 유효성 검사
     *
     * @param appKey    the app key
     * @param secretKey the secret key
     * @return boolean boolean
     */
    private boolean validateKeys(String appKey, String secretKey) {
        // Only null or empty values are rejected. For example, ("abc", "") passes the app key
        // check, then fails on the secret key, logs an error and returns false.
        if(isNullOrEmpty(appKey)) {
            logger.e(TAG, "App Key is invalid. App Key cannot be null or empty");
            return false;
        }

        if(isNullOrEmpty(secretKey)) {
            logger.e(TAG, "Secret Key is invalid. Secret Key cannot be null or empty");
            return false;
        }

        return true;
    }

    /**
     * sdk 초기화 수행
     *
     * @param preference 환경설정값
     */
    private void initializeSdk(Preference preference) {
        // 데이터 초기화 수행
        resetIfAppKeyChanged(preference);

        // build한 설정값 반영
        preference.putString(PreferenceKey.STRING_APP_KEY.getKey(), appKey);

        // 초기화 여부 확인
        if(sdkInitialized) {
            // Reaching this point means the reset check and the key write have already run, even
            // on a repeated init. A second init with a different key therefore wipes stored data
            // before returning here. The reset must come before putString, or the stored key would
            // already match and the change would go unseen.
            logger.v(TAG, "sdk initialization is already completed");
            return;
        }

        // INIT completes asynchronously through the Completion. Until onFinished runs, a second
        // init call submits INIT again, because the flag is still false.
        controller.submit(new Command(CommandType.INIT, new Completion() {
            @Override
            public void onFinished() {
                // sdk 초기화 완료
                sdkInitialized = true;

                // 초기화 전 큐에 쌓인 job 재생 후 큐 비움
                controller.submit(new Command(CommandType.FLUSH_JOB_QUEUE, pendingJobs));
                // Once the flag is set, new commands bypass pendingJobs, so nothing issued after
                // this point lands in the emptied queue.
                pendingJobs.clear();
            }
        }));
    }

    /**
     * 환경설정에 저장된 app key 가 현재 key 와 다르면 데이터 모두 초기화 수행
     *
     * @param preference the preference
     */
    private void resetIfAppKeyChanged(Preference preference) {
        // Example: stored "A" and current "B" clears the events and the preference. A stored null
        // or "" (first run), or "A" again, does nothing.
        String previousAppKey = preference.getString(PreferenceKey.STRING_APP_KEY.getKey(), null);

        // 저장된 키가 없거나 현재 키와 같으면 수행하지 않음
        if(isNullOrEmpty(previousAppKey)
                || appKey.equals(previousAppKey)) {
            return;
        }

        // 기존 데이터 삭제
        eventHandler.clearEvents();
        // clear also removes the persisted debug flag and every other stored key; initializeSdk
        // then writes the current app key back.
        preference.clear();

        logger.d(TAG, "It is different from the application ID you were saving. " +
                "Remove existing data.");
    }

    protected boolean isCollectGoogleAdvertisingId() {
        return collectGoogleAdvertisingId;
    }

    protected boolean isDeferredDeepLinkLaunchBlocked() {
        return deferredDeepLinkBlocked;
    }

    /**
     * 포그라운드 여부
     *
     * @return boolean boolean
     */
    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * 이벤트 전송
     *
     * @param eventName 이벤트 이름
     */
    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * 이벤트 전송
     *
     * @param eventName  이벤트 이름
     * @param attributes 유저 속성
     */
    public void logEvent(String eventName, JSONObject attributes) {

        // A name that breaks the rule in the warning is rejected here; attributes may be null.
        if (isFalse(EventUtils.isValidEventName(eventName))) {
            getLogger().w(TAG, format("logEvent - Wrong Event Name : %s (eventName must be 2 to 32 characters long, and contains only lowercase letters (a-z), digits (0-9) or underscore(_) and hyphen(-))", eventName));
            return;
        }

        // Name validation happens before the queue check, so rejected events never enter
        // pendingJobs.
        if (isFalse(this.sdkInitialized)) {
            pendingJobs.add(new Command(CommandType.LOG_EVENT, eventName, attributes));
            return;
        }

        controller.submit(new Command(CommandType.LOG_EVENT, eventName, attributes));
    }

    /**
     * 데이터 전체 초기화
     */
    protected void reset() {
        // Nulls the collaborators so the isNull guards in init rebuild them. The preference is
        // cleared but kept, and the executor, logger and lifecycle registration survive.
        // preference, eventHandler and userPropertyProvider are dereferenced here, so reset needs
        // a prior init that built them.
        controller = null;

        preference.clear();

        clientManager = null;

        sessionManager = null;

        eventHandler.clearEvents();
        eventHandler = null;

        deviceInfo = null;

        deviceProvider = null;

        playInstallReferrerProvider = null;

        googleAdvertisingIdProvider = null;

        remoteConfigFetchHandler = null;

        eventsDao = null;

        // Stored properties are cleared through the provider before the reference is dropped.
        userPropertyProvider.clearProperties();
        userPropertyProvider = null;

        sdkInitialized = false;
        inForeground = false;

        deferredDeepLinkBlocked = false;
        // Commands queued before initialization are discarded rather than replayed.
        pendingJobs.clear();

        deferredDeepLinkListener = null;
    }

    protected void setClientManager(NetworkRequestProvider clientManager) {
        this.clientManager = clientManager;
    }

    protected void setController(Controller controller) {
        this.controller = controller;
    }

    protected void setDeferredDeepLinkListener(AdbrixDeferredDeepLinkListener deferredDeepLinkListener) {
        this.deferredDeepLinkListener = deferredDeepLinkListener;
    }

    protected void setDeviceProfileProvider(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    protected void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * 이벤트 테이블 핸들러 설정
     *
     * @param eventsDao adbrixdb events dao
     */
    protected void setEventsDao(EventsDao eventsDao) {
        this.eventsDao = eventsDao;
    }

    /**
     * 작업 실행자 설정
     *
     * @param executor executor
     */
    protected void setExecutor(JobExecutor executor) {
        this.executor = executor;
    }

    protected void setGoogleAdvertisingId(String googleAdvertisingId, boolean limitAdTrackingEnabled) {
        if(isFalse(sdkInitialized)) {
            // The id and the limit flag travel together in one command, queued or submitted under
            // the same rule as the other command methods.
            pendingJobs.add(new Command(CommandType.SET_GOOGLE_ADVERTISING_ID, googleAdvertisingId, limitAdTrackingEnabled));
            return;
        }
        controller.submit(new Command(CommandType.SET_GOOGLE_ADVERTISING_ID, googleAdvertisingId, limitAdTrackingEnabled));
    }

    protected void setGoogleAdvertisingIdProvider(GoogleAdvertisingIdProvider googleAdvertisingIdProvider) {
        this.googleAdvertisingIdProvider = googleAdvertisingIdProvider;
    }

    protected void setIdentityProvider(DeviceProvider deviceProvider) {
        this.deviceProvider = deviceProvider;
    }

    protected void setLogger(Logger logger) {
        this.logger = logger;
    }

    protected void setNetworkRequestListener(NetworkRequestListener listener) {
        // Does nothing until init or setClientManager supplies a network provider, so a listener
        // passed earlier is not kept.
        if(isNotNull(clientManager)) {
            clientManager.setListener(listener);
        }
    }

    protected void setPlayInstallReferrerProvider(PlayInstallReferrerProvider playInstallReferrerProvider) {
        this.playInstallReferrerProvider = playInstallReferrerProvider;
    }

    /**
     * 환경설정 참조본 설정
     *
     * @param preference the preference
     */
    protected void setPreference(Preference preference) {
        this.preference = preference;
    }

    /**
     * 단일 사용자 프로필 설정
     *
     * @param key   key
     * @param value value
     */
    protected void setUserProfile(final String key, Object value) {
        // Queued before initialization completes, and submitted directly after that.
        if(isFalse(this.sdkInitialized)) {
            pendingJobs.add(new Command(CommandType.SET_USER_PROFILE, key, value));
            return;
        }
        controller.submit(new Command(CommandType.SET_USER_PROFILE, key, value));
    }

    /**
     * 일괄 사용자 프로필 설정
     *
     * @param profiles 프로필
     */
    protected void setUserProfiles(Map<String, Object> profiles) {
        // The map is placed in the command as passed, whether queued or submitted.
        if(isFalse(sdkInitialized)) {
            pendingJobs.add(new Command(CommandType.SET_USER_PROFILES, profiles));
            return;
        }
        controller.submit(new Command(CommandType.SET_USER_PROFILES, profiles));
    }

    protected void setUserPropertyProvider(UserPropertyProvider userPropertyProvider) {
        this.userPropertyProvider = userPropertyProvider;
    }

    /**
     * 세션 시작
     * <p>
     * {@link AdbrixActivityLifecycleCallbacks#onActivityResumed(Activity)} 에서 호출
     *
     * @param activity the activity
     */
    protected void startSession(Activity activity) {
        // Passes a null intent, for resumes that have no captured creation intent.
        startSession(activity, null);
    }

    /**
     * 세션 시작
     *
     * @param activity the activity
     * @param intent   the intent
     */
    protected void startSession(Activity activity, Intent intent) {
        // 포그라운드 시작
        inForeground = true;

        // The foreground flag is set before the initialization check, so it is true even while the
        // session start is only queued.
        if(isFalse(sdkInitialized)) {
            pendingJobs.add(new Command(CommandType.START_SESSION, activity, intent));
            return;
        }

        controller.submit(new Command(CommandType.START_SESSION, activity, intent));
    }

    /**
     * Holder class whose static initializer creates the singleton on the first getInstance call.
     */
    private static class Singleton {
        private static final Adbrix instance = new Adbrix();
    }
}
