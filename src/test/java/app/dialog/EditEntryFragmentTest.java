/*
 * Opens the edit dialog for the first of three entries and saves it through the dialog's text
 * fields. A save that is accepted must change the entry, move its bookmark, rewrite the local and
 * Drive backups, update the detail's title and show a success toast. A refused save must change
 * nothing.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import app.AppTestBase;
import app.backup.BackupManager;
import app.backup.PasswordEntry;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.views.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Editing an entry's name, email and website; the favourite follows a rename. */
public class EditEntryFragmentTest extends AppTestBase {
    private Main main;
    private BackupManager session;
    private PasswordEntry mail;
    private Dialog dialog;

    private void openEdit() {
        // "Mail" and "mail" differ only in case. Row 0 is "Mail", which is also bookmarked, so a
        // rename has a bookmark to move.
        session = signedIn(entry("Mail", 0), entry("Bank", 1), entry("mail", 2));
        session.addBookmark("Mail");
        mail = session.getAccounts().get(0);
        main = openMain();
        openEntry(main, 0);
        main.findViewById(R.id.edit_canvas).performClick();
        idle();
        // The dialog fragment is found by its tag "Lottie Dialog".
        dialog = ((EditEntryFragment) main.getSupportFragmentManager().findFragmentByTag("Lottie Dialog")).getDialog();
    }

    /**
     * web_edit_lottie holds the name, site_edit_lottie the website and email_edit_lottie the
     * email; every save sets all three before pressing lottie_save.
     */
    private void save(String name, String website, String email) {
        ((TextView) dialog.findViewById(R.id.web_edit_lottie)).setText(name);
        ((TextView) dialog.findViewById(R.id.site_edit_lottie)).setText(website);
        ((TextView) dialog.findViewById(R.id.email_edit_lottie)).setText(email);
        dialog.findViewById(R.id.lottie_save).performClick();
        idle();
    }

    @Test
    public void renameSavesUploadsAndTheFavouriteFollows() throws Exception {
        openEdit();
        save("Webmail", "https://webmail.example", "ada@webmail.example");
        assertEquals("Webmail", mail.getName());
        assertEquals("https://webmail.example", mail.getWebsite());
        assertEquals("ada@webmail.example", mail.getEmail());
        assertTrue(session.hasBookmark("Webmail"));
        assertFalse(session.hasBookmark("Mail"));
        assertEquals("Webmail,", prefs().getString("bookmarks", ""));
        assertTrue(file("xob.txt").contains("Webmail"));
        // Slot 1's id changing from "default" marks the upload as done, and only then is the
        // server's copy read.
        await(() -> !session.getProfile().getFileId(1).equals("default"));
        assertTrue(drive.content("xob").contains("ada@webmail.example"));
        // textView27 is the detail's title, which must show the new name.
        assertEquals("Webmail", ((TextView) main.findViewById(R.id.textView27)).getText().toString());
        assertEquals(context.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unchangedNameSavesBesideTheSameNameInOtherCase() {
        openEdit();
        // Keeping the name "Mail" is accepted even though "mail" exists in another case, so the
        // taken-name check passes over the entry's own name.
        save("Mail", "https://Mail.example", "ada@webmail.example");
        assertEquals(context.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals("ada@webmail.example", mail.getEmail());
    }

    @Test
    public void emptyFieldBadWebsiteAndTakenNameAreRefused() {
        openEdit();
        // Each refusal shows its own toast. An empty email gives fill_form, and text with no http
        // scheme gives invalid_website. "bank" matches "Bank" without regard to case, giving
        // name_already.
        save("Webmail", "https://webmail.example", "");
        assertEquals(context.getString(R.string.fill_form), ShadowToast.getTextOfLatestToast());
        save("Webmail", "no website", "ada@webmail.example");
        assertEquals(context.getString(R.string.invalid_website), ShadowToast.getTextOfLatestToast());
        save("bank", "https://webmail.example", "ada@webmail.example");
        assertEquals(context.getString(R.string.name_already), ShadowToast.getTextOfLatestToast());
        // After all three refusals, the name, website and bookmark are what they were before.
        assertEquals("Mail", mail.getName());
        assertEquals("https://Mail.example", mail.getWebsite());
        assertTrue(session.hasBookmark("Mail"));
    }
}
