/*
 * Turns a scheduled alarm broadcast into a status-bar notification. It reads a title and message
 * from the intent extras and renders both as HTML. It then builds a notification that opens the
 * app's launch activity when tapped and dismisses itself afterwards.
 */
package com.dalsalix.localpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	// These keys match the extras set by ParanoidPushManager.RegisterAlarm.
    	String title = intent.getStringExtra("Title");
    	String message = intent.getStringExtra("Desc");
        Intent nintent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one launch PendingIntent for every
        // notification.
        PendingIntent pintent = PendingIntent.getActivity(context, 0, nintent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
        
        builder.setContentIntent(pintent);
        builder.setTicker(Html.fromHtml(title));
        builder.setContentText(Html.fromHtml(message));
        builder.setContentTitle(Html.fromHtml(title));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        Resources resources = context.getResources();
        builder.setSmallIcon(resources.getIdentifier("app_icon", "drawable", context.getPackageName()));

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes a newer notification replace one still showing instead of stacking.
        nm.notify(0, builder.build());
    }
}
