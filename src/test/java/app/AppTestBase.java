/*
 * Gives every Robolectric test in the app the same starting device and a set of helpers. Before
 * each test, freshDevice resets the static fields of app classes and of AppCompatDelegate to what
 * a new process would hold, installs ExitGuard and points the "drive.rootUrl" system property at a
 * newly started DriveServer. After each test, stopDrive lets background work finish and then stops
 * that server. Tests build state with signedIn and entry, open Main with openMain, and act through
 * drawer, popList, openEntry and clickDialogButton. They read results back through file, notice,
 * clipboard and shownTexts, and time moves only when idle, idleFor or await run the main looper.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.backup.AppState;
import app.backup.BackupManager;
import app.backup.PasswordEntry;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.views.Main;

import host.DriveServer;
import host.ExitGuard;
import host.GoogleAccounts;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test on a fresh device: the app's static state cleared (the process would start anew),
 * a Drive stand-in on a loopback port, and process exits caught by ExitGuard.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * NAME is the profile name set by signedIn and the master put on every entry made by entry;
     * EMAIL is the account that signedIn signs in with.
     */
    protected static final String NAME = "Ada Lovelace";
    protected static final String EMAIL = "ada@example.com";
    /**
     * Set again at the start of every test from the Robolectric application.
     */
    protected Application context;
    /**
     * A new server for each test; subclasses put files into it and read back what the app
     * uploaded.
     */
    protected DriveServer drive;

    @Before
    public void freshDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // AppState keeps its sessions in a static list that outlives a test in the same JVM, so
        // the list and the ready flag are cleared, dropping any session built by an earlier test.
        ReflectionHelpers.<List<?>>getStaticField(AppState.class, "sessions").clear();
        AppState.ready = false;
        Main.openPush = Main.openPop = false;
        // The three activities are reached by class name and their lastBackPressTime is set to 0L,
        // so a back press from an earlier test does not carry over.
        for (String c : new String[]{"com.zalrelia.danielrosillo.bookmanager.views.Main", "com.zalrelia.danielrosillo.bookmanager.views.Start", "com.zalrelia.danielrosillo.bookmanager.views.Introduction"}) {
            ReflectionHelpers.setStaticField(Class.forName(c), "lastBackPressTime", 0L);
        }
        ReflectionHelpers.setStaticField(app.fragments.MakerFragment.class, "signedIn", false);
        app.fragments.BoxDetailFragment.incantationShown = false;
        // AppCompatDelegate tracks activity delegates in a static collection; clearing it keeps
        // the night-mode change below from reaching activities of earlier tests.
        ReflectionHelpers.<Collection<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // install comes before reset, so the count that ExitGuard.exited reports is zero when the
        // test starts.
        ExitGuard.install();
        ExitGuard.reset();
        drive = new DriveServer().start();
        // Set only after start, because rootUrl reports the address the running server has taken;
        // the sync tests show the app's Drive traffic reaching this instance.
        System.setProperty("drive.rootUrl", drive.rootUrl());
    }

    @After
    public void stopDrive() {
        // Work still queued in the common ForkJoinPool gets up to 10 seconds to finish before the
        // server stops, so it does not hit a closed port or run into the next test.
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
        drive.stop();
    }

    /** A signed-in user with these entries, saved in the backup files as the app keeps them. */
    protected BackupManager signedIn(PasswordEntry... entries) {
        // Sign-in comes before AppState.init, and the session is read only after init has run.
        GoogleAccounts.signIn(context, NAME, EMAIL);
        AppState.init(context);
        BackupManager session = AppState.getCurrentSession();
        session.getProfile().setName(NAME);
        // Entries are added in the order given, and both backup files are then written, so file()
        // and the Drive tests find them on disk.
        for (PasswordEntry entry : entries) session.addAccount(entry);
        session.saveBackup("sloot");
        session.saveBackup("xob");
        return session;
    }

    protected static PasswordEntry entry(String name, int type) {
        PasswordEntry entry = new PasswordEntry(name, "user-" + name, name + "@mail.example", type, "https://" + name + ".example", "2024-02-03", "0");
        entry.setMaster(NAME);
        return entry;
    }

    /** Main as the app opens it for a returning user (the introduction already seen). */
    protected Main openMain() {
        // With first_launch false, Main does not hand over to Introduction. commit writes the
        // value at once, before the activity is built.
        prefs().edit().putBoolean("first_launch", false).commit();
        // setup takes the activity through create, start and resume; the idle that follows runs
        // whatever those steps posted.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    /** The class name of the next activity the screen started, or null. */
    protected static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // one started, or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The screen in Main's content frame. */
    protected static Fragment shown(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flcontent);
    }

    /** A backup file's text, as the app stored it under dir/. */
    protected String file(String name) {
        try {
            // The bytes are decoded with the platform's default charset; a missing file becomes an
            // UncheckedIOException.
            return new String(Files.readAllBytes(new File(context.getFilesDir(), "dir/" + name).toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The title of the app's notification (it always posts under id 1). */
    protected String notice() {
        // Fails with a NullPointerException if no notification with id 1 has been posted.
        return shadowOf(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1)).getContentTitle().toString();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Picks an item of Main's drawer. */
    protected static void drawer(Main main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Without idle, the fragment transaction the menu action starts would still be pending.
        idle();
    }

    /** Pop's list, opened from Main's bottom navigation and laid out so that its rows exist. */
    protected static RecyclerView popList(Main main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_pop);
        idle();
        RecyclerView list = main.findViewById(R.id.list);
        // A zero measure followed by a fixed 1080 by 1920 layout makes the RecyclerView bind its
        // visible rows; without it, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Opens an entry's detail by tapping its row in Pop. */
    protected static void openEntry(Main main, int row) {
        // row is an adapter position; a row outside the laid-out area has no view holder and ends
        // in a NullPointerException.
        popList(main).findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    protected String clipboard() {
        return context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    protected static void idle() {
        // Runs only the tasks already due; the clock does not move forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper; a process exit on the way ends it, as ExitGuard counts. */
    protected static void idleFor(Duration d) {
        try {
            // idleFor moves the clock on and runs tasks as they fall due. When the app exits,
            // ExitGuard throws Exited, and the rest of the time is not run.
            shadowOf(Looper.getMainLooper()).idleFor(d);
        } catch (ExitGuard.Exited exit) {
            // The exit is swallowed only if ExitGuard counted it; otherwise it is rethrown.
            if (ExitGuard.exited() == 0) throw exit;
        }
    }

    /** Auto-close: three idle minutes post the closing notice and end the app. */
    protected void assertIdleCloseNotifies(Activity screen) {
        // Exactly three minutes must be enough, with no further input, for one exit and the
        // service_close notice.
        idleFor(Duration.ofMinutes(3));
        assertEquals(1, ExitGuard.exited());
        assertEquals(screen.getString(R.string.service_close), notice());
    }

    /** Auto-close: a touch starts the three minutes again. */
    protected static void assertTouchRestartsIdleClose(Activity screen) {
        // Two minutes pass, then a touch. Two more make four minutes in all but only two since the
        // touch, so there is no exit yet. One more minute reaches three since the touch, and the
        // app ends.
        idleFor(Duration.ofMinutes(2));
        // A down event at (5, 5) with a downTime of 0 and the current uptime as its event time.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleFor(Duration.ofMinutes(2));
        assertEquals(0, ExitGuard.exited());
        idleFor(Duration.ofMinutes(1));
        assertEquals(1, ExitGuard.exited());
    }

    /** Waits (at most 10 s) for background work, running the main looper meanwhile. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of a 25 ms sleep give about 10 seconds. The looper runs each round, so
        // main-thread callbacks of the background work can complete.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        // A last idle and check, so work that finished during the final sleep still counts before
        // the timeout error.
        idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    protected static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The texts of every window on screen, popups and tooltips included. */
    protected static List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        // Starts from WindowManagerGlobal's private mViews, the root view of every window that was
        // added, and walks each tree depth-first using the deque as a stack; the order of the
        // texts is not meant to be relied on.
        ArrayDeque<View> views = new ArrayDeque<>(ReflectionHelpers.<List<View>>getField(android.view.WindowManagerGlobal.getInstance(), "mViews"));
        while (!views.isEmpty()) {
            View v = views.pop();
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.push(((ViewGroup) v).getChildAt(i));
        }
        return texts;
    }
}
