/*
 * Checks local alarms against Robolectric's AlarmManager. RegisterAlarm schedules an RTC_WAKEUP
 * alarm the given milliseconds ahead, and firing it then idling the main looper posts the
 * notification. A second registration with the same ID replaces the first one's text, and
 * RemoveAlarm cancels only the alarm with its ID. Each test starts with a fresh Activity set as
 * UnityPlayer.currentActivity.
 */
package com.dalsalix.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ParanoidPushManagerTest {
    private Activity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void registeredAlarmPostsTheNotificationWhenItFires() {
        // Read before registering, so the trigger time can be compared with it.
        long now = System.currentTimeMillis();
        new ParanoidPushManager().RegisterAlarm(7, 60000, "Energy full", "Come back and play");

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Allows one second of slack; for example, a 60000 ms delay registered at now passes for
        // any trigger between now+59000 and now+61000.
        assertEquals(now + 60000, alarm.triggerAtTime, 1000);
        alarms.fireAlarm(alarm);
        // Firing only queues work; idle runs it so the notification is posted.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under ID 0, not under the alarm ID 7.
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("Energy full", notification.tickerText.toString());
        assertEquals("Energy full", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back and play", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        int icon = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());
        // The icon is resolved by name at run time, and a zero ID would mean the drawable is
        // missing.
        assertNotEquals(0, icon);
        assertEquals(icon, notification.icon);
        // Tapping the notification has to open Unity's player activity.
        assertEquals("com.unity3d.player.UnityPlayerActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void registeringAPendingIdAgainPostsTheNewText() {
        ParanoidPushManager push = new ParanoidPushManager();
        push.RegisterAlarm(3, 60000, "Old title", "Old message");
        // Same ID 3: the second registration must replace the first one's text, so the fired alarm
        // posts the new title and message.
        push.RegisterAlarm(3, 60000, "New title", "New message");

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("New title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void removeAlarmCancelsOnlyThatAlarm() {
        ParanoidPushManager push = new ParanoidPushManager();
        push.RegisterAlarm(1, 60000, "One", "First");
        push.RegisterAlarm(2, 60000, "Two", "Second");

        push.RemoveAlarm(2);

        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        // The remaining PendingIntent's request code is the alarm ID, so alarm 1 survives the
        // removal of alarm 2.
        assertEquals(1, shadowOf(left.get(0).operation).getRequestCode());
    }
}
