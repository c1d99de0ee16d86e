/*
 * Wraps a Context to register one notification channel and post notifications on it. The channel
 * is created in the constructor with default importance, lights, vibration and private lockscreen
 * visibility. showNotification builds the notification with the session's context and posts it
 * through the notification manager returned by the session's drive helper, not through this
 * instance's manager. Every notification uses id 1, so a new one replaces the previous one.
 */
package com.zalrelia.danielrosillo.bookmanager.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import app.backup.AppState;

import com.zalrelia.danielrosillo.bookmanager.R;

public class NotificationHelper extends ContextWrapper {
    /**
     * Fetched lazily by getNotificationManager and cached for later calls.
     */
    private NotificationManager notificationManager;

    private static final String CHANNEL_ID = "com.zalrelia.jordanlee.bookmanager";
    private static final String CHANNEL_NAME = "General Notifications";

    public NotificationHelper(Context base)
    {
        super(base);

        createNotificationChannel();
    }

    private void createNotificationChannel()
    {
        // NotificationChannel exists only from API 26, so constructing this helper needs that
        // level; re-creating a channel with an existing id is accepted by the platform.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLightColor(Color.WHITE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager().createNotificationChannel(channel);
    }

    private NotificationManager getNotificationManager()
    {
        if(notificationManager == null)
        {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    public void showNotification(PendingIntent pendingIntent, String title, String body)
    {
        // The channel id must match the one registered in createNotificationChannel, or the
        // platform will not show the notification on API 26 and later.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(AppState.getCurrentSession().getContext(), CHANNEL_ID);
        // Auto-cancel dismisses the notification once the user taps it and pendingIntent fires.
        notification.setAutoCancel(true);
        notification.setDefaults(Notification.DEFAULT_ALL);
        notification.setWhen(System.currentTimeMillis());
        notification.setContentIntent(pendingIntent);
        notification.setSmallIcon(R.drawable.notification);
        notification.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        notification.setSubText("Highbox");
        notification.setContentTitle(title);
        notification.setContentText(body);
        notification.setTicker("Tap to continue.");

        // The fixed id 1 makes each call replace the previously posted notification rather than
        // add another.
        AppState.getCurrentSession().getDriveHelper().getNotificationManager().notify(1, notification.build());
    }
}
