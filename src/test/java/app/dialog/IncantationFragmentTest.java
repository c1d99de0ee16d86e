/*
 * Opens the incantation dialog from an entry's detail, enters a phrase and asks for the password.
 * The password shown and copied must equal AppState.generatePassword for that phrase and entry.
 * The visit counter and date must be updated on screen, in the local file and on Drive. An empty
 * phrase must change nothing.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.AppTestBase;
import app.backup.AppState;
import app.backup.PasswordEntry;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.views.Main;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The incantation gives the entry's password from the master phrase. */
public class IncantationFragmentTest extends AppTestBase {
    private Main main;
    private PasswordEntry mail;

    private Dialog openIncantation() {
        signedIn(entry("Mail", 2));
        mail = AppState.getCurrentSession().getAccounts().get(0);
        main = openMain();
        openEntry(main, 0);
        main.findViewById(R.id.inca_canvas).performClick();
        idle();
        return ((IncantationFragment) main.getSupportFragmentManager().findFragmentByTag("Lottie Dialog")).getDialog();
    }

    @Test
    public void phraseGivesThePasswordCountsTheVisitSavesUploadsAndCopies() throws Exception {
        Dialog dialog = openIncantation();
        ((TextView) dialog.findViewById(R.id.password)).setText("secret phrase");
        dialog.findViewById(R.id.get).performClick();
        idle();
        // Computed after the click, from the entry as it stands after the visit was counted.
        String password = AppState.generatePassword("secret phrase", mail);
        assertEquals(1, (int) mail.getCounter());
        assertEquals(LocalDate.now(), mail.getDate());
        assertEquals("1", ((TextView) main.findViewById(R.id.textView38)).getText().toString());
        // In the saved file the date line is followed by the counter line, here today's date and
        // then 1.
        String today = LocalDate.now() + "\n1\n";
        assertTrue(file("xob.txt").contains(today));
        await(() -> !AppState.getCurrentSession().getProfile().getFileId(1).equals("default"));
        assertTrue(drive.content("xob").contains(today));
        assertEquals(password, clipboard());
        // The result is a QrDialogFragment whose textView19 holds the password; the test fails if
        // no such fragment is open.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof QrDialogFragment) {
                assertEquals(password, ((TextView) ((DialogFragment) f).getDialog().findViewById(R.id.textView19)).getText().toString());
                return;
            }
        }
        throw new AssertionError("no result dialog");
    }

    @Test
    public void emptyPhraseIsRefusedAndTappingTheEmailCopiesIt() {
        Dialog dialog = openIncantation();
        // With no phrase entered, only the please_totem toast appears, and the counter stays at 0.
        dialog.findViewById(R.id.get).performClick();
        assertEquals(context.getString(R.string.please_totem), ShadowToast.getTextOfLatestToast());
        assertEquals(0, (int) mail.getCounter());
        // textView28 shows the entry's email, and a tap copies it.
        dialog.findViewById(R.id.textView28).performClick();
        assertEquals("Mail@mail.example", clipboard());
        assertEquals(context.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }
}
