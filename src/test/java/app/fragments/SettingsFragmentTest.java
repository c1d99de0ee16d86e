/*
 * Opens settings through the drawer and checks that switch changes reach SharedPreferences, the
 * session's AppSettings, profile.json and the upload only once the screen is left for home. The
 * fingerprint test enrolls through the FingerprintSensor helper, then answers the prompt with a
 * mismatch and then a match.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.AppTestBase;
import app.backup.AppSettings;
import app.backup.AppState;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.views.Main;

import host.FingerprintSensor;

import org.junit.Test;

/** The settings switches, saved when the screen closes and uploaded; fingerprint off needs a match. */
public class SettingsFragmentTest extends AppTestBase {

    /**
     * Returns the root view of the fragment shown after choosing settings in the drawer.
     */
    private View openSettings(Main main) {
        drawer(main, R.id.settings);
        return shown(main).requireView();
    }

    @Test
    public void switchesAreSavedAndUploadedWhenTheScreenCloses() throws Exception {
        signedIn(entry("mail", 0));
        Main main = openMain();
        View settings = openSettings(main);
        settings.findViewById(R.id.animations_settings).performClick();
        settings.findViewById(R.id.switch_autocopy).performClick();
        settings.findViewById(R.id.switch_autoclose).performClick();
        // Straight after the clicks auto_close is still false; the three values are written only
        // when the drawer moves to home.
        assertFalse(prefs().getBoolean("auto_close", false));
        drawer(main, R.id.home);
        assertFalse(prefs().getBoolean("lottie", true));
        assertFalse(prefs().getBoolean("auto_copy", true));
        assertTrue(prefs().getBoolean("auto_close", false));
        AppSettings saved = AppState.getCurrentSession().getSettings();
        // The clicks turned animations and auto copy off and auto close on, and the session
        // settings and profile.json must agree.
        assertFalse(saved.getAnimations() || saved.getAutoCopy());
        assertTrue(saved.getAutoClose());
        assertTrue(file("profile.json").contains("\"autoClose\":true"));
        // Once both uploads exist, the uploaded xob must equal the local xob.txt exactly.
        await(() -> drive.content("xob") != null && drive.content("sloot") != null);
        assertEquals(file("xob.txt"), drive.content("xob"));
    }

    @Test
    public void turningFingerprintOffNeedsAMatch() {
        signedIn();
        FingerprintSensor.enroll(context);
        View fingerprint = openSettings(openMain()).findViewById(R.id.fingerprint);
        // Turning fingerprint on is saved at once with no prompt. Turning it off opens a prompt,
        // keeps the setting on after a mismatch and clears it only after a match.
        fingerprint.performClick();
        assertTrue(prefs().getBoolean("fingerprint", false));
        assertTrue(AppState.getCurrentSession().getSettings().getFingerprint());
        fingerprint.performClick();
        assertTrue(FingerprintSensor.prompting());
        FingerprintSensor.mismatch();
        assertTrue(prefs().getBoolean("fingerprint", false));
        FingerprintSensor.match();
        assertFalse(prefs().getBoolean("fingerprint", true));
        assertFalse(AppState.getCurrentSession().getSettings().getFingerprint());
    }
}
