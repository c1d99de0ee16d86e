/*
 * Drives the push screen, reached through the bottom navigation, where a filled form plus the
 * add_box toolbar action creates an entry. The tests check the saved entry, xob.txt, the uploads,
 * the clipboard and the result dialog with its QR view. They also check that the shown password
 * equals AppState.generatePassword for each algorithm, that the dialog survives a saved-state
 * rebuild, the Play services update prompt, and the refusals. openPush sets main and form, which
 * fill, type and add use, so it must run first.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.AppTestBase;
import app.backup.AccountData;
import app.backup.AppState;
import app.backup.PasswordEntry;
import app.dialog.QrDialogFragment;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.views.Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Push makes an entry; its checks and the password per algorithm. */
public class PushFragmentTest extends AppTestBase {
    private Main main;
    private View form;

    /**
     * Signs in with the given entries, so a duplicate name can be tested. It idles after choosing
     * navigation_push so the fragment is shown before its view is taken.
     */
    private void openPush(PasswordEntry... entries) {
        signedIn(entries);
        main = openMain();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_push);
        idle();
        form = shown(main).requireView();
    }

    /**
     * Only title, website and algorithm vary; the reference, name and phrase are always the same.
     * textView2 is read after the radio click, so it holds the password shown for all of these
     * inputs.
     */
    private String fill(String title, String website, int radio) {
        type(R.id.editText3, title);
        type(R.id.editText4, "ada@mail.example");
        type(R.id.editText2, "ada");
        type(R.id.etPassword, "secret phrase");
        type(R.id.editText, website);
        form.findViewById(radio).performClick();
        return ((TextView) form.findViewById(R.id.textView2)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private void add() {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add_box, 0);
    }

    @Test
    public void pushSavesUploadsCopiesAndShowsThePassword() throws Exception {
        openPush();
        String password = fill("Mail", "https://mail.example", R.id.radio_ninjas);
        add();
        idle();
        PasswordEntry saved = AppState.getCurrentSession().getLastAccount();
        assertEquals("Mail", saved.getName());
        assertEquals(NAME, saved.getMaster());
        assertTrue(file("xob.txt").contains("Mail"));
        AccountData profile = AppState.getCurrentSession().getProfile();
        // Both profile file ids must move off the value default, which the await polls for before
        // the uploaded xob content is checked.
        await(() -> !profile.getFileId(0).equals("default") && !profile.getFileId(1).equals("default"));
        assertTrue(drive.content("xob").contains("Mail"));
        // The same password must be on the clipboard and in the Lottie Dialog's textView19. The
        // dialog's qr view opens a dialog titled with it, and the form's title field is cleared.
        assertEquals(password, clipboard());
        DialogFragment result = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Lottie Dialog");
        assertEquals(password, ((TextView) result.getDialog().findViewById(R.id.textView19)).getText().toString());
        result.getDialog().findViewById(R.id.qr).performClick();
        assertEquals(password, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", ((TextView) form.findViewById(R.id.editText3)).getText().toString());
    }

    @Test
    public void eachAlgorithmShowsThePasswordTheIncantationGives() {
        openPush();
        // With no network these saves stay local. Each entry is read right after add with no idle,
        // so it is already in the session by then.
        shadowOf(context.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        int[] radios = {R.id.radio_default, R.id.radio_pirates, R.id.radio_ninjas};
        for (int type = 0; type < 3; type++) {
            String shown = fill("Box" + type, "https://box.example", radios[type]);
            add();
            PasswordEntry saved = AppState.getCurrentSession().getLastAccount();
            // The radio order gives type 0 for default, 1 for pirates and 2 for ninjas. Each saved
            // entry must record that type and reproduce the shown password.
            assertEquals(type, (int) saved.getType());
            assertEquals(shown, AppState.generatePassword("secret phrase", saved));
        }
    }

    @Test
    public void resultDialogKeepsThePasswordWhenRecreatedInANewProcess() {
        openPush();
        String password = fill("Mail", "https://mail.example", R.id.radio_ninjas);
        add();
        idle();
        // performSaveInstanceState is reached by reflection to fill a Bundle as the system would.
        // Clearing the static title of QrDialogFragment wipes what a new process would lose, so
        // the rebuilt dialog can only take the password from the bundle.
        Bundle saved = new Bundle();
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, saved));
        ReflectionHelpers.setStaticField(QrDialogFragment.class, "title", null);
        main = Robolectric.buildActivity(Main.class).setup(saved).get();
        idle();
        DialogFragment result = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Lottie Dialog");
        assertEquals(password, ((TextView) result.getDialog().findViewById(R.id.textView19)).getText().toString());
    }

    /**
     * Robolectric shadow of GoogleAuthUtil whose getToken always throws
     * GooglePlayServicesAvailabilityException with the update-required code, built through its
     * constructor by reflection. Only the test that names it in Config uses it.
     */
    @Implements(GoogleAuthUtil.class)
    public static class OldPlayServices {
        @Implementation
        protected static String getToken(Context c, String account, String scope) throws GoogleAuthException {
            throw ReflectionHelpers.callConstructor(GooglePlayServicesAvailabilityException.class,
                    ReflectionHelpers.ClassParameter.from(int.class, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED),
                    ReflectionHelpers.ClassParameter.from(String.class, "update"),
                    ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
        }
    }

    @Test
    @Config(shadows = OldPlayServices.class)
    public void savingWithOutdatedPlayServicesAsksToUpdate() throws Exception {
        openPush();
        fill("Mail", "https://mail.example", R.id.radio_ninjas);
        add();
        // The expected title comes from the Play services library's own resources. await polls
        // because the prompt is not yet on screen when add returns.
        String update = context.getString(com.google.android.gms.base.R.string.common_google_play_services_update_title);
        await(() -> shownTexts().contains(update));
    }

    @Test
    public void emptyFieldBadWebsiteAndDuplicateNameAreRefused() {
        openPush(entry("Mail", 0));
        // A title of two spaces is refused as empty, and the form view gets an animation. idle
        // lets it run before the next attempt.
        fill("  ", "https://mail.example", R.id.radio_ninjas);
        add();
        assertEquals(context.getString(R.string.fill_form), ShadowToast.getTextOfLatestToast());
        assertNotNull(form.findViewById(R.id.form).getAnimation());
        idle();
        fill("Bank", "not a website", R.id.radio_ninjas);
        add();
        assertEquals(context.getString(R.string.invalid_website), ShadowToast.getTextOfLatestToast());
        // Mail with a trailing space is refused as a duplicate of Mail, so names are compared
        // after trimming. In the end only the original entry remains.
        fill("Mail ", "https://mail.example", R.id.radio_ninjas);
        add();
        assertEquals(context.getString(R.string.name_already), ShadowToast.getTextOfLatestToast());
        assertNotNull(form.findViewById(R.id.form).getAnimation());
        assertEquals(1, AppState.getCurrentSession().getAccountCount());
    }
}
