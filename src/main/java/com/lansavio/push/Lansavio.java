/*
 * Builds and posts the notification for a push, and hands out one shared instance of the library's
 * entry class. NotificationBuilder() returns a new builder on each call. The builder keeps no
 * state: generateNotification reads everything it shows from the context and the push's extras.
 */
package com.lansavio.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * The push library's entry point.
 */
public class Lansavio {
    private static final String CHANNEL = "push";
    private static Lansavio instance;

    /**
     * Synchronized so that threads calling at the same moment all get the same lazily made
     * instance.
     */
    public static synchronized Lansavio sharedInstance() {
        if (instance == null) {
            instance = new Lansavio();
        }
        return instance;
    }

    public static NotificationBuilder NotificationBuilder() {
        return new NotificationBuilder();
    }

    public static class NotificationBuilder {
        /**
         * Posts a notification with the push's message; a tap on it opens the app.
         */
        public void generateNotification(Context context, Bundle extras, Handler handler) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
            // The channel is created on every call, before posting, because Notification.Builder
            // below is given this channel id.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent content = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(title)
                    .setContentText(extras.getString("message"))
                    .setContentIntent(content)
                    .setAutoCancel(true)
                    .build();
            // Pushes with the same pb_n_id share a notification id, so a later one replaces the
            // earlier one; pushes without that key all share one id.
            manager.notify(extras.getString("pb_n_id", "").hashCode(), notification);
        }
    }
}
