/*
 * Forwards Android activity lifecycle events to the Adbrix singleton. Created and resumed
 * activities are checked for debug-mode activation, each resume starts a session and each pause
 * ends it. The intent captured at creation goes only with the next resume, because pause clears
 * it; a resume without a fresh create, such as returning from the background, starts a session
 * without it. Started, stopped, save-state and destroyed events are ignored.
 */
package com.igaworks.adbrix;

import static com.igaworks.adbrix.internal.util.ObjectUtils.isNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

public class AdbrixActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AdbrixActivityLifecycleCallbacks";

    /**
     * One callback object serves all activities, so this holds the launch intent of the most
     * recently created activity until the next pause.
     */
    private Intent intentWhenOnCreate;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {;
        // 디버그 모드인지 체크
        Adbrix.getInstance().activateDebugMode(activity);

        // 최초 생성 시 intent
        intentWhenOnCreate = activity.getIntent();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // pass
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Adbrix.getInstance().getLogger().d(TAG, "onActivityResumed");

        // 세션 관측
        Adbrix.getInstance().getLogger().i(TAG,"session - Start Observing Session");

        // 디버그 모드 체크
        Adbrix.getInstance().activateDebugMode(activity);

        // Chooses the overload: the creation intent when one is held, otherwise none.
        if (isNotNull(intentWhenOnCreate)) {
            Adbrix.getInstance().startSession(activity, intentWhenOnCreate);
        } else {
            Adbrix.getInstance().startSession(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Adbrix.getInstance().getLogger().d(TAG, "onActivityPaused");

        Adbrix.getInstance().endSession(activity);
        // Cleared after ending the session, so a later resume without a create does not resend the
        // old intent.
        intentWhenOnCreate = null;
        Adbrix.getInstance().getLogger().i(TAG, "session - Stop Observing Session");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // pass
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // pass
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // pass
    }

}
