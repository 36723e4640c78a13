/*
 * Runs the plug-in end to end from JVM system properties and prints what happens instead of
 * asserting. It binds PlayBillingStandIn unless samsung is "true", inits billing and buys one
 * item, prints item info for the listed items, registers two alarms and removes the second, then
 * sleeps for delay milliseconds and fires whatever is due. Afterwards it prints the posted
 * notifications and, in Play mode, unbinds billing. No server is started here, so url must reach
 * one that is already running with the same key, and each step idles the main looper so queued
 * callbacks run before the next step.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.dalsalix.billing.ParanoidBillingManager;
import com.dalsalix.iab.IABHelper;
import com.dalsalix.iab.IABHelperActivity;
import com.dalsalix.iab.ItemData;
import com.dalsalix.localpush.ParanoidPushManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Unity host's part, under Robolectric: Unity's calls into the plug-in, and Android's
 * launching. Kept out of the plain test run; the README gives the command and its inputs.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        boolean samsung = input("samsung").equals("true");
        // Exactly two IDs are used; fewer make alarmIds[1] throw, and any extra ones are ignored.
        String[] alarmIds = input("alarmIds").split(",");
        int delay = Integer.parseInt(input("delay"));
        // Background tasks run on the calling thread, but their results still wait for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        PlayBillingStandIn play = new PlayBillingStandIn(app);
        ArrayList<String> itemList = new ArrayList<String>();
        // The items value is ';'-separated, each entry id|price|title|desc, for example
        // gem_100|$0.99|100 Gems|A pouch of gems; split takes a regex, so the '|' is escaped.
        for (String item : input("items").split(";")) {
            String[] fields = item.split("\\|");
            play.addItem(fields[0], fields[1], fields[2], fields[3]);
            itemList.add(fields[0]);
        }
        // Samsung mode binds no Play service.
        if (!samsung) {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                    .setPackage("com.android.vending");
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "InAppBillingService"), play);
        }

        ParanoidBillingManager billing = new ParanoidBillingManager();
        // Passed as the strings Unity sends, so debug and samsung are "true" or "false".
        billing.UnityInit(input("url"), input("key"), input("debug"), input("samsung"));
        idle();

        billing.UnityBuyItem(input("memberID"), input("saleID"));
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Null when the buy started no activity.
        if (started != null) {
            // setup opens the purchase screen, but no result is fed back, so a Play buy does not
            // complete here.
            Robolectric.buildActivity(IABHelperActivity.class, started).setup();
            idle();
        }

        // The callback prints either the failure or one line per item found.
        IABHelper.Singleton.InitItemInfoFromGooglePlay(itemList, resultData -> {
            if (resultData.exception != null)
                System.out.println("Item info failed: " + resultData.exception);
            else
                for (ItemData item : resultData.res_getSkuDetail_ItemList)
                    System.out.println("ItemData ID=" + item.ID + " Price=" + item.Price + " Title="
                            + item.Title + " Desc=" + item.Desc + " Type=" + item.Type);
        });
        idle();

        ParanoidPushManager push = new ParanoidPushManager();
        push.RegisterAlarm(Integer.parseInt(alarmIds[0]), delay, input("title"), input("message"));
        push.RegisterAlarm(Integer.parseInt(alarmIds[1]), delay, input("title"), input("message"));
        push.RemoveAlarm(Integer.parseInt(alarmIds[1]));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Removing the second alarm leaves one alarm, so the expected count is 1.
        System.out.println("Alarms left after RemoveAlarm: " + shadowOf(alarmManager).getScheduledAlarms().size());
        // Time passes; each alarm that is then due fires.
        Thread.sleep(delay);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Only alarms due by now are fired; an alarm that is still pending stays scheduled.
            if (alarm.triggerAtTime <= System.currentTimeMillis())
                shadowOf(alarmManager).fireAlarm(alarm);
        }
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            System.out.println("Notification ticker=" + n.tickerText + " title="
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " text="
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("Alarms left after firing: " + shadowOf(alarmManager).getScheduledAlarms().size());

        if (!samsung) {
            // Only Play mode has a binding to release.
            IABHelper.Singleton.Destroy();
            System.out.println("Play billing unbound: "
                    + shadowOf(app).getUnboundServiceConnections().size());
        }
    }

    private static String input(String name) {
        String value = System.getProperty(name);
        // A missing property stops the run and names itself, for example "missing -Durl=...".
        if (value == null)
            throw new IllegalArgumentException("missing -D" + name + "=...");
        return value;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
