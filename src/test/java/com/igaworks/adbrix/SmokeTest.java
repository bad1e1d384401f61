package com.igaworks.adbrix;

import static org.junit.Assert.assertTrue;

import com.igaworks.adbrix.unity.AdbrixUnityPlayerActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void runs() throws Exception {
        ShadowLog.stream = System.out;
        TestHost host = TestHost.start();
        host.init();
        System.out.println("INIT DONE " + Adbrix.getInstance().getPreference().getString("STRING_DFN_ID", null));
        Robolectric.buildActivity(AdbrixUnityPlayerActivity.class).setup();
        TestHost.settle();
        Adbrix.getInstance().logEvent("abx:purchase");
        TestHost.settle();
        System.out.println("EVENTS " + host.eventKeys());
        System.out.println("LOG " + host.server.log());
        host.stop();
    }
    @Test
    public void second() throws Exception {
        TestHost host = TestHost.start();
        host.init();
        System.out.println("EXECUTOR ALIVE " + ((Thread) Adbrix.getInstance().getExecutor()).isAlive());
        host.stop();
    }
}
