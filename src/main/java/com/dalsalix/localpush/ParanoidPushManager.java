/*
 * Schedules and cancels one-shot alarms that deliver a title and message to AlarmReceiver, using
 * the current Unity activity as context. Each alarm is keyed by its register id.
 */
package com.dalsalix.localpush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class ParanoidPushManager {
	public void RegisterAlarm(int nPushRegisterId, int nPushLaunchDelayMilliSecond, String title, String message) {
    	final Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, AlarmReceiver.class);
        
        intent.putExtra("Title", title);
        intent.putExtra("Desc", message);
        
        // The register id is the request code, so registering the same id again replaces the
        // earlier alarm and its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, nPushRegisterId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // The delay is relative to wall-clock time: 5000 fires five seconds from now and wakes the
        // device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+nPushLaunchDelayMilliSecond, pendingIntent);
    }
    
    public void RemoveAlarm(int nPushRegisterId) {
    	final Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, AlarmReceiver.class);
        
        
        // Extras don't affect PendingIntent matching, so the same class and id find the alarm to
        // cancel.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, nPushRegisterId, intent, 0);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
