package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayerActivity, which can't be had here: a plain Activity, so the SDK's
 * activity that extends it can run. It renders nothing.
 */
public class UnityPlayerActivity extends Activity {
}
