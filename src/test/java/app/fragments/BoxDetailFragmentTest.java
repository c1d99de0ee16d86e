/*
 * Opens the detail of the first of two entries from Pop and works each control on it. A long press
 * toggles the favourite and copies the website or email. Delete, after confirmation, removes the
 * entry and its bookmark, saves and uploads the backup and returns to Pop. Long presses on the
 * other controls show their tooltips, and the toolbar's back item also returns to Pop.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.AppTestBase;
import app.backup.BackupManager;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.views.Main;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The entry's detail: favourite, delete, copy, tooltips, back to Pop. */
public class BoxDetailFragmentTest extends AppTestBase {
    private Main main;
    private BackupManager session;
    private View detail;

    private void openDetail() {
        // Row 0 of Pop is "Mail"; "Bank" stays behind, so a delete still leaves something to save
        // and upload.
        session = signedIn(entry("Mail", 0), entry("Bank", 1));
        main = openMain();
        openEntry(main, 0);
        // The fragment in Main's content frame is the detail, and its root view is the one
        // searched.
        detail = shown(main).requireView();
    }

    @Test
    public void detailShowsTheEntryAndLongPressTogglesTheFavourite() {
        openDetail();
        assertEquals("Mail", ((TextView) detail.findViewById(R.id.textView27)).getText().toString());
        detail.findViewById(R.id.favorite_canvas).performLongClick();
        assertTrue(session.hasBookmark("Mail"));
        assertEquals("Mail,", prefs().getString("bookmarks", ""));
        // A second long press removes the bookmark the first one added.
        detail.findViewById(R.id.favorite_canvas).performLongClick();
        assertFalse(session.hasBookmark("Mail"));
    }

    @Test
    public void deleteAfterConfirmationRemovesSavesUploadsAndShowsPop() throws Exception {
        openDetail();
        // The entry is bookmarked first, so the delete must remove the bookmark too.
        session.addBookmark("Mail");
        detail.findViewById(R.id.delete_canvas).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, session.getAccountCount());
        assertFalse(session.hasBookmark("Mail"));
        assertFalse(file("xob.txt").contains("Mail"));
        // Waits until slot 1's id changes from "default", then checks that the server's copy holds
        // only "Bank".
        await(() -> !session.getProfile().getFileId(1).equals("default"));
        assertTrue(drive.content("xob").contains("Bank"));
        assertFalse(drive.content("xob").contains("Mail"));
        assertEquals(context.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof PopFragment);
    }

    @Test
    public void longPressCopiesWebsiteAndEmailAndShowsTooltips() {
        openDetail();
        // textView35 shows the website and textView40 the email; a long press copies each one.
        detail.findViewById(R.id.textView35).performLongClick();
        assertEquals("https://Mail.example", clipboard());
        assertEquals(context.getString(R.string.copied_message), ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.textView40).performLongClick();
        assertEquals("Mail@mail.example", clipboard());
        // Each pair is a view id and the string of the tooltip its long press should show.
        int[][] tips = {{R.id.delete_canvas, R.string.delete_tip}, {R.id.inca_canvas, R.string._tip},
            {R.id.edit_canvas, R.string.update_tip}, {R.id.textView38, R.string.visits_help}, {R.id.textView37, R.string.date_help}};
        for (int[] tip : tips) {
            // Matches are counted before and after rather than looked up, because the same text
            // may already be on screen. The 500 ms lets the tooltip appear, and exactly one more
            // copy is expected.
            int shown = Collections.frequency(shownTexts(), context.getString(tip[1]));
            detail.findViewById(tip[0]).performLongClick();
            idleFor(Duration.ofMillis(500));
            assertEquals(shown + 1, Collections.frequency(shownTexts(), context.getString(tip[1])));
        }
    }

    @Test
    public void backItemShowsPop() {
        openDetail();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.back, 0);
        idle();
        assertTrue(shown(main) instanceof PopFragment);
    }
}
