/*
 * Gives each billing test the same host: a started Activity set as UnityPlayer.currentActivity, a
 * PlayBillingStandIn bound as the Play billing service, a BillingServer on a free loopback port
 * using KEY, and a new ParanoidBillingManager. Tests drive the manager, then call lastResult,
 * which runs the queued main-thread work and reads what was sent to Unity.
 */
package com.dalsalix.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import billingserver.BillingServer;
import com.android.vending.billing.PlayBillingStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host's part for the billing tests: Unity's activity, Play billing bound, the server up. */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestBase {
    /**
     * Sixteen characters give 16 UTF-8 bytes, a valid AES key length for both the plug-in and the
     * server.
     */
    static final String KEY = "0123456789abcdef";

    Application app;
    Activity activity;
    PlayBillingStandIn play;
    BillingServer server;
    /**
     * JUnit makes a new instance for each test, so this initializer gives every test its own
     * manager.
     */
    ParanoidBillingManager manager = new ParanoidBillingManager();

    @Before
    public void setUpHost() throws Exception {
        // Background work runs at once; its result waits for the main looper, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The messages list is static, so entries from an earlier test are cleared first.
        UnityPlayer.messages.clear();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        play = new PlayBillingStandIn(app);
        // A bindService with this exact action and package is answered by connecting play, so the
        // plug-in's binder calls reach it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        // Port 0 lets the system pick a free port; url() reports the port it chose.
        server = new BillingServer(0, KEY);
    }

    @After
    public void stopServer() {
        server.stop();
        // Undoes overrideExecutor so the next test starts from the default executor.
        ShadowPausedAsyncTask.reset();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last OnSDKResult that Unity got, after all pending work has run. */
    static JSONObject lastResult() throws Exception {
        idle();
        String last = null;
        // Each message is {object, method, argument}; only the last OnSDKResult argument is kept.
        for (String[] message : UnityPlayer.messages) {
            if (message[1].equals("OnSDKResult"))
                last = message[2];
        }
        // With no OnSDKResult, last stays null and the parse throws, so the test fails here.
        return new JSONObject(last);
    }

    ArrayList<String> ownedPurchases() throws Exception {
        // Queries play directly with API version 3 for the purchases that are still owned, without
        // going through the plug-in.
        return play.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }
}
