/*
 * Opens Start without signing in and clicks button2 to show the fragment tagged Maker. Typing a
 * name and a master phrase must fill textView34 with what AppState.generatePassword returns for
 * the selected radio button. The share, copy and clear buttons are then driven against that same
 * password. Expected values come from expected, so the test follows the generator rather than
 * fixed strings.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.AppTestBase;
import app.backup.AppState;
import app.backup.PasswordEntry;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.views.Start;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The password maker opened from Start without signing in. */
public class MakerFragmentTest extends AppTestBase {
    private Start start;
    private View view;

    /**
     * Runs before each test so both start from a freshly set up Start activity.
     */
    @Before
    public void openStart() {
        start = Robolectric.buildActivity(Start.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Only the type varies. The name and phrase match what the test types into editText2 and
     * etPassword, so the result can be compared with textView34.
     */
    private static String expected(int type) {
        return AppState.generatePassword("secret phrase", new PasswordEntry("n", "ada", "e", type, "w", "2024-01-01", "0"));
    }

    @Test
    public void nameAndMasterGiveThePasswordOfEachAlgorithm() {
        start.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view = start.getSupportFragmentManager().findFragmentByTag("Maker").requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.warningSignIn).getVisibility());
        ((EditText) view.findViewById(R.id.editText2)).setText("ada");
        ((EditText) view.findViewById(R.id.etPassword)).setText("secret phrase");
        // This first read, taken before any radio click, must equal expected(2); pirates then
        // gives type 1 and default gives type 0.
        String ninja = text(R.id.textView34);
        assertEquals(expected(2), ninja);
        // properties must begin with the length label, a space and the password's length.
        assertTrue(text(R.id.properties).startsWith(start.getString(R.string.length) + " " + ninja.length()));
        view.findViewById(R.id.radio_pirates).performClick();
        assertEquals(expected(1), text(R.id.textView34));
        view.findViewById(R.id.radio_default).performClick();
        assertEquals(expected(0), text(R.id.textView34));

        // Share starts a chooser whose wrapped intent carries the password as EXTRA_TEXT; copy
        // opens a dialog titled with the password.
        view.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(start).getNextStartedActivity();
        assertEquals(expected(0), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        view.findViewById(R.id.copyButton).performClick();
        AlertDialog qr = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(expected(0), shadowOf(qr).getTitle().toString());

        // After clear the password and properties are reset, and share shows the fill_form toast
        // instead of a chooser.
        view.findViewById(R.id.clearButton).performClick();
        assertEquals("", text(R.id.textView34));
        assertEquals(start.getString(R.string.test_tesr), text(R.id.properties));
        view.findViewById(R.id.shareButton).performClick();
        assertEquals(start.getString(R.string.fill_form), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOnTheMakerButtonShowsItsTooltip() {
        start.findViewById(R.id.button2).performLongClick();
        idleFor(Duration.ofMillis(500));
        assertTrue(shownTexts().contains("Password Maker"));
    }
}
