/*
 * Drives Main's sync and restore buttons and its first launch against the DriveServer that
 * AppTestBase starts, and checks the Google account, consent and Play services paths. Sync uploads
 * three files and records their Drive ids in the profile; a later sync updates the same files by
 * id instead of adding new ones. Restore downloads the files, applies them, ends the app through
 * ExitGuard and posts a notice. Two Robolectric shadows make GoogleAuthUtil demand consent and
 * GoogleApiAvailability report Play services missing, but only in the tests that name them in
 * @Config.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.AppTestBase;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.views.Introduction;
import com.zalrelia.danielrosillo.bookmanager.views.Main;

import host.ExitGuard;
import host.GoogleAccounts;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Sync to Drive, restore from Drive and on first launch, and the Drive account checks. */
public class DriveSyncTest extends AppTestBase {
    /**
     * floatingActionButton2 opens a confirmation, and its positive button starts the sync.
     */
    private void sync(Main main) {
        main.findViewById(R.id.floatingActionButton2).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * True once none of the three profile file ids is still "default", the value a slot holds
     * before any upload has recorded an id.
     */
    private static boolean ids(BackupManager s) {
        for (int i = 0; i < 3; i++) if (s.getProfile().getFileId(i).equals("default")) return false;
        return true;
    }

    @Test
    public void syncCreatesTheThreeFilesThenUpdatesThemById() throws Exception {
        BackupManager session = signedIn(entry("bank", 0));
        // Dark mode is set before the sync, so the uploaded profile must carry "darkMode":true.
        session.getSettings().setDarkMode(true);
        Main main = openMain();
        sync(main);
        // Waits until the server holds exactly three files and all three ids are recorded.
        await(() -> drive.fileCount() == 3 && ids(session));
        assertTrue(drive.content("xob").contains("bank"));
        assertTrue(drive.content("profile").contains("\"darkMode\":true"));
        assertTrue(drive.content("sloot").startsWith("&sloot\n" + NAME));
        String stored = session.getProfile().getFileId(0) + "\n" + session.getProfile().getFileId(1) + "\n" + session.getProfile().getFileId(2);
        // The three ids, one per line, must also reach the local sloot.txt, so they are remembered
        // on the device as well.
        await(() -> file("sloot.txt").contains(stored));

        // A second sync after one more entry: the file count stays at 3, so the three files are
        // updated by id and no new ones are created.
        session.addAccount(entry("shop", 1));
        sync(main);
        await(() -> drive.content("xob").contains("shop"));
        assertEquals(3, drive.fileCount());
    }

    @Test
    public void syncWithoutEntriesOrNetworkOnlySaysSo() {
        signedIn();
        Main main = openMain();
        sync(main);
        // With no entries the sync only shows up_to_date and uploads nothing.
        assertEquals(context.getString(R.string.up_to_date), ShadowToast.getTextOfLatestToast());
        AppState.getCurrentSession().addAccount(entry("bank", 0));
        // With every network removed, the same button only shows no_network, and the server still
        // holds no files.
        shadowOf(context.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        sync(main);
        assertEquals(context.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(0, drive.fileCount());
    }

    @Test
    public void restoreReadsEveryPageAppliesTheBackupAndEndsTheAppThenSyncUpdatesTheSameFiles() throws Exception {
        BackupManager session = signedIn(entry("bank", 2));
        session.getSettings().setDarkMode(true);
        // exportProfile writes profile.json locally, so it can be put on the server along with the
        // two backup files.
        session.getSettings().exportProfile();
        for (String other : new String[]{"notes", "todo"}) {
            drive.put(other, "text/plain", "x");
            drive.put(other, "application/json", "{}");
        }
        // put returns the new file's id, kept to check that restore records it as file id 0.
        String sloot = drive.put("sloot", "text/plain", file("sloot.txt"));
        drive.put("xob", "text/plain", file("xob.txt"));
        drive.put("profile", "application/json", file("profile.json"));
        // After the upload, the local entries are cleared and dark mode is turned off, so only a
        // restore can bring them back.
        session.getAccounts().clear();
        session.saveBackup("xob");
        session.getSettings().setDarkMode(false);

        Main main = openMain();
        // floatingActionButton is the restore button, and the positive button confirms it.
        main.findViewById(R.id.floatingActionButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The wait ends only when all three have happened: the app exited, the dark_mode
        // preference is true and file id 0 is the server's id.
        await(() -> ExitGuard.exited() > 0 && prefs().getBoolean("dark_mode", false)
                && AppState.getCurrentSession().getProfile().getFileId(0).equals(sloot));
        assertEquals(entry("bank", 2), AppState.getCurrentSession().getLastAccount());
        assertTrue(file("xob.txt").contains("bank"));
        assertEquals(context.getString(R.string.success_results), notice());

        // The next launch: a new process, night mode set by Splash, the session read from the files.
        ReflectionHelpers.<Collection<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        AppState.init(context);
        // One more entry and a changed setting, so the next sync has something new to upload for
        // both the entries and the profile.
        AppState.getCurrentSession().addAccount(entry("shop", 1));
        AppState.getCurrentSession().getSettings().setAutoCopy(false);
        sync(openMain());
        // No "default" left in the uploaded sloot file means every id in it is a real one.
        await(() -> drive.content("xob").contains("shop") && drive.content("profile").contains("\"autoCopy\":false") && !drive.content("sloot").contains("default"));
        // 7 is the four extra files (two names, two types) plus the three restored ones, so this
        // sync wrote no new files.
        assertEquals(7, drive.fileCount());
    }

    @Test
    public void firstLaunchOpensTheIntroductionAndRestoresQuietly() throws Exception {
        BackupManager session = signedIn(entry("bank", 2));
        drive.put("xob", "text/plain", file("xob.txt"));
        session.getAccounts().clear();
        // Built directly rather than through openMain, so first_launch is still unset and Main
        // starts Introduction and finishes.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(Introduction.class.getName(), started(main));
        assertTrue(main.isFinishing());
        assertFalse(prefs().getBoolean("first_launch", true));
        // The restore runs in the background: the entry returns, yet the app does not exit and no
        // notification is posted, unlike a restore from the button.
        await(() -> session.getAccountCount() == 1);
        assertEquals(0, ExitGuard.exited());
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void driveAccountIsChosenOnceWithPermissionAndRemembered() {
        // The selected account is cleared, so Main has to ask for one.
        signedIn(entry("bank", 0)).getCredential().setSelectedAccountName(null);
        Main main = openMain();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
        shadowOf(context).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // 0 in the grant results is PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        idle();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, GoogleAccounts.chooseAccount(EMAIL));
        idle();
        // The chosen account is stored in Main's private preferences under the user's name and set
        // on the session's credential.
        assertEquals(EMAIL, main.getPreferences(Context.MODE_PRIVATE).getString(NAME, null));
        assertEquals(EMAIL, AppState.getCurrentSession().getCredential().getSelectedAccountName());

        AppState.getCurrentSession().getCredential().setSelectedAccountName(null);
        // A new Main with no account selected takes it from those preferences without asking
        // again.
        openMain();
        assertEquals(EMAIL, AppState.getCurrentSession().getCredential().getSelectedAccountName());
    }

    @Test
    public void aFailedDriveCallEndsItsFutureWithTheError() {
        signedIn(entry("bank", 0));
        // With the server stopped, both futures complete exceptionally, and join wraps the failure
        // in a CompletionException.
        drive.stop();
        CompletableFuture<?> upload = DriveSync.uploadXobAndRefresh(context, new SwipeRefreshLayout(context), new LinearLayout(context)).get();
        assertThrows(CompletionException.class, upload::join);
        assertThrows(CompletionException.class, DriveSync.downloadSloot().get()::join);
    }

    /**
     * Every token request throws UserRecoverableAuthException carrying an intent whose action is
     * "consent".
     */
    @Implements(GoogleAuthUtil.class)
    public static class NeedsConsent {
        @Implementation
        protected static String getToken(Context c, String account, String scope) throws UserRecoverableAuthException {
            throw new UserRecoverableAuthException("consent", new Intent("consent"));
        }
    }

    @Test
    @Config(shadows = NeedsConsent.class)
    public void driveConsentIsAskedThenTheChecksRunAgain() throws Exception {
        signedIn(entry("bank", 0));
        Main main = openMain();
        sync(main);
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("consent", consent.getAction());
        // The networks are removed before the consent result arrives, so the rerun checks stop at
        // the network check, which the no_network toast shows.
        shadowOf(context.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        idle();
        assertEquals(context.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Implements(GoogleApiAvailability.class)
    public static class NoPlayServices {
        @Implementation
        protected static GoogleApiAvailability getInstance() {
            // Returns a new instance made through the constructor, so the shadowed availability
            // check below is the one the app calls.
            return ReflectionHelpers.callConstructor(GoogleApiAvailability.class);
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context c) {
            // Always reports Play services missing, whatever the context.
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    @Test
    @Config(shadows = NoPlayServices.class)
    public void missingPlayServicesAskToInstallThenCheckAgain() {
        signedIn(entry("bank", 0));
        Main main = openMain();
        Dialog asked = ShadowAlertDialog.getLatestDialog();
        // The title comes from the Play services library's own strings and is found among the
        // texts of every window.
        assertTrue(shownTexts().contains(context.getString(com.google.android.gms.base.R.string.common_google_play_services_install_title)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(main).getNextStartedActivityForResult().intent;
        // The install intent is aimed at the Play Store package.
        assertEquals("com.android.vending", install.getPackage());
        shadowOf(main).receiveResult(install, Activity.RESULT_OK, null);
        idle();
        // After the install result, the check runs again and shows a new dialog rather than the
        // first one.
        assertNotSame(asked, ShadowAlertDialog.getLatestDialog());
    }
}
