/*
 * Exercises Main's home screen after signing in through the AppTestBase helpers. It covers the
 * header counters, the last-used box, the favourite tiles, the maker button, JSON export and
 * import through the file picker, the tap-target tutorial, the long-press tips and the user-log
 * export. File flows go through pick, which writes a temp file, clicks the button, answers the
 * confirm dialog and hands the file's Uri back as the activity result. Each test sets main from
 * openMain, and text and tiles read from it, so openMain must run again after a session change to
 * see fresh values.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.AppTestBase;
import app.backup.AppState;
import app.backup.BackupManager;
import app.backup.PasswordEntry;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.views.Main;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Home, the maker from Home, JSON export and import, the Home tutorial and the user log export. */
public class HomeFragmentTest extends AppTestBase {
    /**
     * One-entry import payload holding every field an entry carries; the bad-file test instead
     * uses an object with only a name, which is refused.
     */
    private static final String JSON = "[{\"name\":\"zoo\",\"date\":\"2020-01-01\",\"reference\":\"z@mail.example\",\"hint\":\"h\",\"manager\":\"m\",\"site\":\"https://zoo.example\",\"mode\":1,\"visits\":1}]";
    private Main main;

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The tile container is the first child of the view with id used; each tile shows its title in
     * textView46.
     */
    private ViewGroup tiles() {
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.used)).getChildAt(0);
    }

    /**
     * The temp file lives in the cache dir and is filled before the click, so an import reads
     * content and an export writes over it. The assertion expects ACTION_CREATE_DOCUMENT for
     * export and ACTION_GET_CONTENT for any other button. idle lets the work started by the
     * RESULT_OK reply finish before the file is returned.
     */
    private File pick(int button, int dialogButton, String content) throws Exception {
        File file = File.createTempFile("boxes", ".json", context.getCacheDir());
        Files.write(file.toPath(), content.getBytes());
        main.findViewById(button).performClick();
        clickDialogButton(dialogButton);
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(button == R.id.export ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_GET_CONTENT, asked.getAction());
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return file;
    }

    @Test
    public void homeShowsTheUserCountsLastUsedDateAndTiles() {
        // recent gets a date and most gets counter 7, so the two last-used views differ: the title
        // box shows shop, the entry with the highest counter, while textView32 shows the date set
        // on mail.
        PasswordEntry recent = entry("mail", 1), most = entry("shop", 2);
        recent.setDate("2024-05-06");
        most.setCounter(7);
        BackupManager session = signedIn(entry("bank", 0), recent, most);
        main = openMain();
        assertEquals(NAME, text(R.id.textView14));
        // textView13 holds the entry count, 3 here, and textView17 the favourite count, 0 before
        // any bookmark.
        assertEquals("3", text(R.id.textView13));
        assertEquals("0", text(R.id.textView17));
        assertEquals(View.VISIBLE, main.findViewById(R.id.last_box).getVisibility());
        assertEquals("shop", text(R.id.titlebox));
        assertEquals("2024-05-06", text(R.id.textView32));
        // With no favourites all three entries get tiles, with shop, the most used, first.
        assertEquals(3, tiles().getChildCount());
        assertEquals("shop", ((TextView) tiles().getChildAt(0).findViewById(R.id.textView46)).getText().toString());

        // A bookmark only changes the session, so openMain runs again to rebuild the screen, which
        // then shows one favourite and one tile.
        session.addBookmark("mail");
        main = openMain();
        assertEquals("1", text(R.id.textView17));
        assertEquals(1, tiles().getChildCount());
        // Tapping a tile opens the dialog tagged Lottie Dialog, whose text includes the entry's
        // reference.
        tiles().getChildAt(0).performClick();
        idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Lottie Dialog"));
        assertTrue(shownTexts().contains("mail@mail.example"));
    }

    @Test
    public void aFavouriteWithoutItsEntryGetsNoTile() {
        BackupManager session = signedIn(entry("bank", 0));
        // gone has no entry, so only bank gets a tile even though there are two bookmarks.
        session.addBookmark("gone");
        session.addBookmark("bank");
        main = openMain();
        assertEquals(1, tiles().getChildCount());
        assertEquals("bank", ((TextView) tiles().getChildAt(0).findViewById(R.id.textView46)).getText().toString());
    }

    @Test
    public void makePasswordButtonOpensTheMaker() {
        signedIn();
        main = openMain();
        main.findViewById(R.id.make_password).performClick();
        idle();
        assertTrue(shown(main) instanceof MakerFragment);
    }

    @Test
    public void exportWritesTheEntriesToTheChosenFile() throws Exception {
        signedIn(entry("bank", 2));
        main = openMain();
        // Export confirmed with the positive button. The check looks only at the start of the
        // written JSON, where name comes before reference.
        String json = new String(Files.readAllBytes(pick(R.id.export, DialogInterface.BUTTON_POSITIVE, "").toPath()));
        assertTrue(json.startsWith("[{\"name\":\"bank\",\"reference\":\"bank@mail.example\""));
        assertEquals(context.getString(R.string.results), notice());
    }

    @Test
    public void importMergesOrReplacesThenSavesAndUploads() throws Exception {
        signedIn(entry("bank", 0));
        main = openMain();
        // The positive button merges, taking the count from 1 to 2 with zoo at index 1. The await
        // waits for both remote files, xob and sloot, before checking that xob holds zoo. The
        // negative button then leaves a count of 1 with zoo as the last entry.
        pick(R.id.importt, DialogInterface.BUTTON_POSITIVE, JSON);
        assertEquals("2", text(R.id.textView13));
        assertEquals("zoo", AppState.getCurrentSession().getAccounts().get(1).getName());
        await(() -> drive.content("xob") != null && drive.content("sloot") != null);
        assertTrue(drive.content("xob").contains("zoo"));

        pick(R.id.importt, DialogInterface.BUTTON_NEGATIVE, JSON);
        assertEquals("1", text(R.id.textView13));
        assertEquals("zoo", AppState.getCurrentSession().getLastAccount().getName());
    }

    @Test
    public void noEntriesToExportOrABadFileGiveTheirMessages() throws Exception {
        signedIn();
        main = openMain();
        // With no entries, export stops at the no_data toast and starts no picker, which is why
        // pick is not used here.
        main.findViewById(R.id.export).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        // An entry with only a name is refused with the restore notice, and the count stays at 0.
        pick(R.id.importt, DialogInterface.BUTTON_POSITIVE, "[{\"name\":\"zoo\"}]");
        assertEquals(context.getString(R.string.restore_title_push), notice());
        assertEquals("0", text(R.id.textView13));
    }

    @Test
    public void helpRunsTheSevenStepTutorial() {
        signedIn(entry("bank", 0));
        main = openMain();
        main.findViewById(R.id.app_bar_help).performClick();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The targets follow the expected tutorial order. Each pass waits two seconds for the
        // decor view's last child to be a TapTargetView, then sends a down and an up event at the
        // target's centre so the step advances.
        for (int target : new int[]{R.id.floatingActionButton, R.id.floatingActionButton2, R.id.imageView12, R.id.make_password, R.id.importt, R.id.export, R.id.navigation_push}) {
            idleFor(Duration.ofSeconds(2));
            View step = decor.getChildAt(decor.getChildCount() - 1);
            assertTrue(step instanceof TapTargetView);
            int[] at = new int[2];
            View view = main.findViewById(target);
            view.getLocationOnScreen(at);
            long now = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                step.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
            }
        }
        // After seven taps and a wait, the last decor child is no longer a TapTargetView, so no
        // eighth step appeared.
        idleFor(Duration.ofSeconds(2));
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof TapTargetView);
    }

    @Test
    public void longPressesOnTheButtonsShowTheirTips() {
        signedIn();
        main = openMain();
        // buttons and tips are parallel arrays paired by index, so their order must stay in step
        // when one of them changes.
        int[] buttons = {R.id.floatingActionButton2, R.id.floatingActionButton, R.id.make_password, R.id.export, R.id.importt};
        int[] tips = {R.string.sync_tip, R.string.restore_tip, R.string.password_maker, R.string.export_in_json_tip, R.string.import_in_json_tip};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performLongClick();
            // Half a second lets the tooltip from the long press enter the view tree before
            // shownTexts reads it.
            idleFor(Duration.ofMillis(500));
            assertTrue(shownTexts().contains(context.getString(tips[i])));
        }
    }

    @Test
    public void userLogIsWrittenToTheChosenFileWithANotice() throws Exception {
        Map<String, Object> log = new HashMap<>();
        log.put("name", "Grace");
        log.put("email", "grace@example.com");
        log.put("time", "01/02/2024 10:00:00");
        // The log record is added to usersLog before signing in, so it exists when the export
        // runs.
        FirebaseFirestore.getInstance().collection("usersLog").add(log);
        signedIn();
        main = openMain();
        File file = new File(context.getCacheDir(), "log.json");
        // onActivityResult is called directly with request code 30 and a Uri to log.json,
        // bypassing a picker. The expected JSON has the slashes in the time escaped as \/,
        // matching what the writer produced.
        shown(main).onActivityResult(30, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("{\"name\":\"Grace\",\"email\":\"grace@example.com\",\"time\":\"01\\/02\\/2024 10:00:00\"}"));
        assertEquals(context.getString(R.string.results), notice());
    }
}
