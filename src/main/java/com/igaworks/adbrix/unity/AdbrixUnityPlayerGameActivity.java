/*
 * A Unity game activity that logs creation and keeps each new intent through setIntent, so
 * getIntent reflects the latest delivery rather than the launch intent.
 */
package com.igaworks.adbrix.unity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerGameActivity;

public class AdbrixUnityPlayerGameActivity extends UnityPlayerGameActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("abx_AdbrixUnityPlayerGameActivity", "onCreate");
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would still return the intent that originally created the
        // activity.
        setIntent(intent);
        Log.i("abx_AdbrixUnityPlayerGameActivity", "onNewIntent");
    }
}
