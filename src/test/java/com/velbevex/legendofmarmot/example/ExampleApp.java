package com.velbevex.legendofmarmot.example;

import android.os.SystemClock;

import com.igaworks.adbrix.ShadowInstallReferrerClient;
import com.igaworks.adbrix.TestHost;
import com.igaworks.adbrix.unity.AdbrixUnityBridge;
import com.igaworks.adbrix.unity.AdbrixUnityPlayerActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.AndroidKeyStoreProvider;

/**
 * The app started as a device starts it, against the server stand-in at adbrix.server.url: the
 * host's part only. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstallReferrerClient.class)
public class ExampleApp {

    @Test
    public void run() {
        // Robolectric's clock starts at 1970; set it to now, so the dates sent look real.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // This is registered first, so any AndroidKeyStore lookup from here on, start-up included,
        // reaches the in-memory provider.
        AndroidKeyStoreProvider.register();
        say("starting the app: the init provider from the manifest, then the launcher activity");
        TestHost.startApp();
        ActivityController<AdbrixUnityPlayerActivity> activity = Robolectric.buildActivity(AdbrixUnityPlayerActivity.class).setup();
        TestHost.settle();

        say("Unity script: blockDeferredDeepLinkLaunch, then three events through invokeWithEncoding");
        AdbrixUnityBridge unity = AdbrixUnityBridge.getInstance();
        unity.blockDeferredDeepLinkLaunch(data -> say("Unity callback received: " + data));
        unity.invokeWithEncoding("{\"className\":\"Adbrix\",\"methodName\":\"logEvent\",\"methodParam\":{\"args1\":\"tutorial_done\",\"args2\":{\"stage\":1}}}");
        unity.invokeWithEncoding("{\"className\":\"Adbrix\",\"methodName\":\"logEvent\",\"methodParam\":{\"args1\":\"abx:login\"}}");
        // The purchase passes abx:items as an array of objects with id, price and quantity; args2
        // may be left out, as the login call shows.
        unity.invokeWithEncoding("{\"className\":\"Adbrix\",\"methodName\":\"logEvent\",\"methodParam\":{\"args1\":\"abx:purchase\",\"args2\":{\"abx:items\":[{\"abx:item_id\":\"acorn\",\"abx:price\":1.5,\"abx:quantity\":4}]}}}");
        TestHost.advance(Duration.ofSeconds(2));

        say("the player leaves the game for 61 s");
        activity.pause().stop();
        TestHost.advance(Duration.ofSeconds(61));
        say("done; the stand-in's log follows");
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }
}
