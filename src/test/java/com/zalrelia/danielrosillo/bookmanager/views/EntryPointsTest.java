/*
 * Checks each way into the app under Robolectric: the launcher intent, the Pop and Push shortcut
 * actions on Splash, the Quick Settings tile and an opened push notification. Each test builds the
 * real activity, service or handler, then reads the intent it started from a Robolectric shadow,
 * which takes that intent off a queue. The shortcut test writes Main's static openPush and openPop
 * flags and clears them again at the end, since statics are not reset along with the application.
 */
package com.zalrelia.danielrosillo.bookmanager.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.onesignal.OSNotificationOpenResult;
import com.zalrelia.danielrosillo.bookmanager.tools.NotificationOpenHandler;
import com.zalrelia.danielrosillo.bookmanager.tools.PopTile;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launch, the Quick Settings tile and an opened push notification. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensSplashThenStartAfter400ms() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        // After 300 ms nothing may have started, and by 450 ms Start must have started, which pins
        // the splash delay between those two bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(Start.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void shortcutActionsAskMainForPushOrPop() {
        Main.openPush = Main.openPop = false;
        // Only setup runs here, with no looper idling, so the flag must already be set while
        // Splash is being created.
        Robolectric.buildActivity(Splash.class, new Intent("Pop").setClass(app, Splash.class)).setup();
        assertTrue(Main.openPop);
        Robolectric.buildActivity(Splash.class, new Intent("Push").setClass(app, Splash.class)).setup();
        assertTrue(Main.openPush);
        Main.openPush = Main.openPop = false;
    }

    @Test
    public void quickSettingsTileOpensStart() {
        PopTile tile = Robolectric.buildService(PopTile.class).create().get();
        tile.onClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Start.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void openedPushNotificationOpensSplash() {
        new NotificationOpenHandler(app).notificationOpened(new OSNotificationOpenResult());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Splash.class.getName(), started.getComponent().getClassName());
        // The intent is started from an application context rather than an activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK or Android refuses to start it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
