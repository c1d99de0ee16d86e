/*
 * Runs Main after AppTestBase signs in a saved session, then uses the drawer, bottom navigation,
 * Back, confirmation dialogs and simulated idle time. Results are read from started intents, the
 * fragment shown, preferences, files under the app's dir folder, ExitGuard's exit count and the
 * local Drive. Background work is waited for by polling, through await or the loop in the logout
 * test, rather than by a single idle. The auto-close cases share their checks with
 * IntroductionTest through the base class.
 */
package com.zalrelia.danielrosillo.bookmanager.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.AppTestBase;
import app.backup.AppState;
import app.backup.BackupManager;
import app.fragments.BoxDetailFragment;
import app.fragments.CreditsFragment;
import app.fragments.FeedbackFragment;
import app.fragments.HomeFragment;
import app.fragments.LicensesFragment;
import app.fragments.PolicyFragment;
import app.fragments.PopFragment;
import app.fragments.PushFragment;
import app.fragments.SettingsFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.navigation.NavigationView;
import com.zalrelia.danielrosillo.bookmanager.R;

import host.ExitGuard;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Logout, auto-close in Main, the drawer, bottom navigation and Back, and the credits, policy and licences screens. */
public class MainTest extends AppTestBase {

    /**
     * Header 0 of the navigation drawer holds the name text and the theme switch used below.
     */
    private static View header(Main main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /**
     * Takes the next started intent off the queue, so successive calls read each opened link in
     * the order it was clicked.
     */
    private String opened(Main main) {
        return shadowOf(main).getNextStartedActivity().getDataString();
    }

    @Test
    public void logoutResetsTheDeviceAndRestartsTheApp() throws Exception {
        // One entry, an exported profile and a bookmark give logout something to clear.
        signedIn(entry("mail", 0)).getSettings().exportProfile();
        prefs().edit().putString("bookmarks", "mail,").commit();
        Main main = openMain();
        drawer(main, R.id.close);
        // Declining the first confirmation must leave the saved backup file in place.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(context.getFilesDir(), "dir/sloot.txt").exists());
        drawer(main, R.id.close);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Logout completes asynchronously, so the loop advances the main looper and real time in
        // 25 ms steps until ExitGuard records an exit. It gives up after 400 rounds, about 10 s of
        // wall time.
        for (int i = 0; i < 400 && ExitGuard.exited() == 0; i++) {
            idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertEquals(1, ExitGuard.exited());
        // After logout the device looks new: first_launch is set again, bookmarks are empty, no
        // BackupManager file remains and no Google account is signed in.
        assertTrue(prefs().getBoolean("first_launch", false));
        assertEquals("", prefs().getString("bookmarks", null));
        for (String name : BackupManager.fileNames) assertFalse(new File(context.getFilesDir(), "dir/" + name).exists());
        assertNull(GoogleSignIn.getLastSignedInAccount(context));
        // The app restarts at Splash with FLAG_ACTIVITY_CLEAR_TASK, so the old task is cleared.
        Intent restart = shadowOf(context).getNextStartedActivity();
        assertEquals(Splash.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private Main autoClosing() {
        // Written before Main is built, so the setting is in force from creation.
        prefs().edit().putBoolean("auto_close", true).commit();
        signedIn();
        return openMain();
    }

    @Test
    public void threeIdleMinutesNotifyAndEndTheApp() {
        assertIdleCloseNotifies(autoClosing());
    }

    @Test
    public void aTouchRestartsTheThreeMinutes() {
        assertTouchRestartsIdleClose(autoClosing());
    }

    @Test
    public void turningAutoCloseOffDropsThePendingClose() {
        Main main = autoClosing();
        drawer(main, R.id.settings);
        main.findViewById(R.id.switch_autoclose).performClick();
        drawer(main, R.id.home);
        // With auto-close switched off, a touch followed by four idle minutes (one more than the
        // three-minute limit) must end nothing, so no close may still be pending.
        main.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleFor(Duration.ofMinutes(4));
        assertEquals(0, ExitGuard.exited());
    }

    @Test
    public void autoCloseOffKeepsTheAppOpen() {
        // Without the auto_close preference no idle close happens, even after four minutes.
        signedIn();
        openMain();
        idleFor(Duration.ofMinutes(4));
        assertEquals(0, ExitGuard.exited());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        signedIn();
        Main main = openMain();
        assertEquals(NAME, ((TextView) header(main).findViewById(R.id.nameburguer)).getText().toString());
        // items and screens are parallel arrays: drawer item i must show screens[i].
        int[] items = {R.id.nav_share, R.id.nav_send, R.id.licences, R.id.settings, R.id.sendfeedback, R.id.home};
        Class<?>[] screens = {CreditsFragment.class, PolicyFragment.class, LicensesFragment.class, SettingsFragment.class, FeedbackFragment.class, HomeFragment.class};
        // Selecting Pop first means the final Home drawer item must also move the bottom bar's
        // selection back to Home.
        main.findViewById(R.id.navigation_pop).performClick();
        for (int i = 0; i < items.length; i++) {
            drawer(main, items[i]);
            assertEquals(screens[i], shown(main).getClass());
        }
        assertTrue(main.findViewById(R.id.navigation_home).isSelected());
        drawer(main, R.id.share);
        // The share item starts a chooser; the actual share intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + main.getPackageName()));
        drawer(main, R.id.rateme);
        assertEquals("market://details?id=" + main.getPackageName(), opened(main));
        drawer(main, R.id.introduction);
        assertEquals(Introduction.class.getName(), started(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void rateFallsBackToTheWebPageWithoutAStore() {
        signedIn();
        Main main = openMain();
        // A browser handling http VIEW is registered and checkActivities is on, so Robolectric
        // throws ActivityNotFoundException for the market link and Main must fall back to the web
        // store page.
        ComponentName browser = new ComponentName("browser.example", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(context).checkActivities(true);
        drawer(main, R.id.rateme);
        assertEquals("http://play.google.com/store/apps/details?id=" + main.getPackageName(), opened(main));
    }

    @Test
    public void darkModeSwitchSavesExportsAndUploadsTheProfile() throws Exception {
        signedIn();
        Main main = openMain();
        header(main).findViewById(R.id.theme_switch).performClick();
        // The switch saves the preference, updates the session setting and writes profile.json.
        // The Drive upload happens later, so await polls until a file named profile exists, and
        // its content must then equal the local file exactly.
        idle();
        assertTrue(prefs().getBoolean("dark_mode", false));
        assertTrue(AppState.getCurrentSession().getSettings().getDarkMode());
        String profile = file("profile.json");
        assertTrue(profile.contains("\"darkMode\":true"));
        await(() -> drive.content("profile") != null);
        assertEquals(profile, drive.content("profile"));
    }

    @Test
    public void bottomNavigationAndBackMoveBetweenScreens() {
        signedIn(entry("mail", 0));
        Main main = openMain();
        // Each tab click is followed by an idle so the fragment change has committed before shown
        // is read.
        main.findViewById(R.id.navigation_push).performClick();
        idle();
        assertEquals(PushFragment.class, shown(main).getClass());
        main.findViewById(R.id.navigation_pop).performClick();
        idle();
        ((RecyclerView) shown(main).requireView().findViewById(R.id.list)).getChildAt(0).performClick();
        // Tapping the first row of Pop's list, the one saved entry, opens its detail; Back removes
        // that detail and returns to the list.
        idle();
        assertEquals(BoxDetailFragment.class, shown(main).getClass());
        main.onBackPressed();
        idle();
        assertEquals(PopFragment.class, shown(main).getClass());
        main.findViewById(R.id.navigation_home).performClick();
        idle();
        assertEquals(HomeFragment.class, shown(main).getClass());
        // Each drawer screen opened from Home must return to Home on a single Back.
        for (int item : new int[]{R.id.nav_share, R.id.nav_send, R.id.licences, R.id.settings, R.id.sendfeedback}) {
            drawer(main, item);
            main.onBackPressed();
            idle();
            assertEquals(HomeFragment.class, shown(main).getClass());
        }
    }

    @Test
    public void twoBacksWithinASecondExit() {
        signedIn();
        Main main = openMain();
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_one), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ExitGuard.exited());
        // The second Back may end by throwing ExitGuard.Exited. It is caught so the exit count is
        // still checked, and when it is thrown Main must already be finishing.
        try {
            main.onBackPressed();
        } catch (ExitGuard.Exited exit) {
            assertTrue(main.isFinishing());
        }
        assertEquals(1, ExitGuard.exited());
    }

    @Test
    public void creditsShowTheYearAndOpenTheirLinks() {
        signedIn();
        Main main = openMain();
        drawer(main, R.id.nav_share);
        View credits = shown(main).requireView();
        String copyright = ((TextView) credits.findViewById(R.id.textView51)).getText().toString();
        assertTrue(copyright.contains("©" + LocalDate.now().getYear()));
        credits.findViewById(R.id.rosillolabs).performClick();
        assertEquals("https://studio.example/funds/#contact", opened(main));
        credits.findViewById(R.id.DanielRosillo).performClick();
        assertEquals("https://github.com/example-user", opened(main));
        credits.findViewById(R.id.imageView36).performClick();
        assertEquals("https://www.facebook.com/example-page", opened(main));
    }
}
