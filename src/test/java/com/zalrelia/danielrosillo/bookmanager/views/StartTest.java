/*
 * Exercises Start: a Google sign-in result, resuming a saved session and its bookmarks, a
 * signed-in account with no backup, and the fingerprint lock. GoogleAccounts and FingerprintSensor
 * from the host package supply the account and drive the sensor. Results are read from started
 * intents, AppState's current session, saved files and the Firestore usersLog collection.
 */
package com.zalrelia.danielrosillo.bookmanager.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import app.AppTestBase;
import app.backup.AppState;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.zalrelia.danielrosillo.bookmanager.R;

import host.FingerprintSensor;
import host.GoogleAccounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Google sign-in, resuming a session and the fingerprint lock on start. */
public class StartTest extends AppTestBase {

    private Start start() {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        idle();
        return start;
    }

    /**
     * Collects the name field of every usersLog document with this email, keeping duplicates, so a
     * user logged twice shows as two elements.
     */
    private static List<Object> namesLogged(String email) {
        List<Object> names = new ArrayList<>();
        for (QueryDocumentSnapshot d : FirebaseFirestore.getInstance().collection("usersLog").get().getResult()) {
            if (email.equals(d.get("email"))) names.add(d.get("name"));
        }
        return names;
    }

    @Test
    public void googleSignInSavesProfileLogsUserAndOpensMain() throws Exception {
        Start start = start();
        ((ViewGroup) start.findViewById(R.id.google_button)).getChildAt(0).performClick();
        // The click starts Google's sign-in activity; its result is fed back with an account made
        // by GoogleAccounts, as if the user had picked it.
        Intent signIn = shadowOf(start).getNextStartedActivity();
        shadowOf(start).receiveResult(signIn, Activity.RESULT_OK, GoogleAccounts.signIn(context, NAME, "new@example.com"));
        idle();
        assertEquals(Main.class.getName(), started(start));
        assertTrue(start.isFinishing());
        // Signing in must write the name into sloot.txt and put the chosen address on the session
        // credential.
        String sloot = file("sloot.txt");
        assertTrue(sloot.contains(NAME));
        assertEquals("new@example.com", AppState.getCurrentSession().getCredential().getSelectedAccountName());
        // The usersLog write is asynchronous, so await polls for it; exactly one name must then be
        // logged for the address.
        await(() -> namesLogged("new@example.com").contains(NAME));
        assertEquals(Collections.singletonList(NAME), namesLogged("new@example.com"));
    }

    @Test
    public void cancelledSignInStaysOnStart() {
        Start start = start();
        ((ViewGroup) start.findViewById(R.id.google_button)).getChildAt(0).performClick();
        Intent signIn = shadowOf(start).getNextStartedActivity();
        // A cancelled result carries no data and must leave Start open with nothing started.
        shadowOf(start).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(started(start));
        assertFalse(start.isFinishing());
    }

    @Test
    public void savedSessionOpensMainWithItsEntries() {
        signedIn(entry("mail", 0), entry("bank", 2));
        assertEquals(Main.class.getName(), started(start()));
        // Index 1 is bank, so entries are restored in the order they were saved.
        assertEquals("bank", AppState.getCurrentSession().getAccounts().get(1).getName());
        assertEquals(NAME, AppState.getCurrentSession().getProfile().getName());
    }

    @Test
    public void savedSessionWithoutEntriesOpensMain() {
        signedIn();
        assertEquals(Main.class.getName(), started(start()));
    }

    @Test
    public void startOpenedAgainLoadsTheBookmarksOnce() {
        // The bookmark is already in the session before Start loads the saved state; it must still
        // appear once, not twice.
        signedIn(entry("mail", 0)).addBookmark("mail");
        start();
        assertEquals(Collections.singletonList("mail"), AppState.getCurrentSession().getBookmarks());
    }

    @Test
    public void signedInAccountWithoutBackupStaysOnSignIn() {
        // An account signed in on the device but with no backup written leaves Start where it is
        // and AppState not ready.
        GoogleAccounts.signIn(context, NAME, EMAIL);
        Start start = start();
        assertNull(started(start));
        assertFalse(AppState.ready);
    }

    private Start lockedStart() {
        signedIn(entry("mail", 0));
        // The fingerprint preference and an enrolled finger make Start prompt instead of opening
        // Main.
        prefs().edit().putBoolean("fingerprint", true).commit();
        FingerprintSensor.enroll(context);
        Start start = start();
        assertTrue(FingerprintSensor.prompting());
        return start;
    }

    @Test
    public void fingerprintMatchOpensMain() {
        Start start = lockedStart();
        assertNull(started(start));
        FingerprintSensor.match();
        assertEquals(Main.class.getName(), started(start));
    }

    @Test
    public void fingerprintMismatchNotifiesAndCancelCloses() {
        Start start = lockedStart();
        // A mismatch only shows a notice and keeps Start open; cancelling the prompt then closes
        // Start without opening Main.
        FingerprintSensor.mismatch();
        assertEquals(start.getString(R.string.fingerprint_dont_match), notice());
        assertNull(started(start));
        assertFalse(start.isFinishing());
        FingerprintSensor.cancel();
        assertTrue(start.isFinishing());
        assertNull(started(start));
    }
}
