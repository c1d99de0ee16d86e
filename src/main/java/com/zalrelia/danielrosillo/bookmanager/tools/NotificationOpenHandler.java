/*
 * Starts the Splash activity whenever a OneSignal notification is opened; the open result itself
 * is not read.
 */
package com.zalrelia.danielrosillo.bookmanager.tools;

import android.content.Context;
import android.content.Intent;

import com.zalrelia.danielrosillo.bookmanager.views.Splash;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public class NotificationOpenHandler implements OneSignal.NotificationOpenedHandler {
    private final Context context;

    public NotificationOpenHandler(Context context) {
        this.context = context;
    }

    @Override
    public void notificationOpened(final OSNotificationOpenResult result) {
        final Intent mainIntent;
        try {
            mainIntent = new Intent(context, Splash.class);
            // NEW_TASK is needed to start an activity from a non-Activity context;
            // REORDER_TO_FRONT brings an existing Splash instance forward instead of stacking a
            // new one.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            context.startActivity(mainIntent);
        } catch (Throwable exception) {
            // Any failure, such as the activity not starting, is printed and swallowed so the
            // callback returns normally.
            exception.printStackTrace();
        }
    }
}
