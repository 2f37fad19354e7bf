/*
 * Posts an app notification from anywhere, using the AppDelegateBase instance as the context, so
 * no Activity is needed and the application must already exist.
 */
package com.ixnenex.droidutils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationUtils {

    /**
     * Shows a notification under the app's display name; tapping it opens the app's launcher
     * activity.
     */
    public static void showNotification(int iconResId, String appName, String title, String message) {
        Context context = AppDelegateBase.getInstance();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The package name is the channel id, so every notification from this helper shares one
        // channel, named by the appName of the call that creates it.
        String channelId = context.getPackageName();
        // Channels exist only from Android O on; older versions ignore the channel id that is
        // passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent,
        // refreshed on each call; FLAG_IMMUTABLE keeps other apps from filling in the intent.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconResId)
                .setSubText(appName)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // The id is the title's hash, so a notification with the same title replaces the earlier
        // one (two titles with equal hashes collide the same way); a null title throws
        // NullPointerException here.
        notificationManager.notify(title.hashCode(), builder.build());
    }
}
