/*
 * Drives Introduction through AppTestBase helpers. It covers the ViewPager's five pages with their
 * titles, texts and images, the storage permission request on the third page and the last page's
 * button into Main. It also covers the two-step Back and auto-close. The auto-close tests reuse
 * the base class's idle and touch checks, so Introduction and Main are held to the same behaviour.
 */
package com.zalrelia.danielrosillo.bookmanager.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.AppTestBase;

import com.zalrelia.danielrosillo.bookmanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The introduction's pages, its start button and Backs, and auto-close in Introduction. */
public class IntroductionTest extends AppTestBase {

    /**
     * Runs the create, start and resume lifecycle, then idles the main looper so work posted
     * during creation has run before any view is read.
     */
    private Introduction intro() {
        Introduction intro = Robolectric.buildActivity(Introduction.class).setup().get();
        idle();
        return intro;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * ViewPager keeps only the current page and its neighbours as children, in no set order, so
     * the page is looked up by its title; a page that is not attached fails the test.
     */
    private static View page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.tutoTitle).equals(title)) return pager.getChildAt(i);
        }
        throw new AssertionError("no page " + title);
    }

    @Test
    public void fivePagesAskForAccessAndTheLastOpensMain() {
        signedIn();
        Introduction intro = intro();
        ViewPager pager = intro.findViewById(R.id.viwer);
        int[] titles = {R.string.the_right_way, R.string.free_features, R.string.clear_use, R.string.math_passwords, R.string.release_notes};
        int[] texts = {R.string.description_0, R.string.description_1, R.string.description_2, R.string.description_3, R.string.description_4};
        int[] images = {R.drawable.intro_page1, R.drawable.intro_page2, R.drawable.intro_page3, R.drawable.intro_page4, R.drawable.intro_page5};
        assertEquals(5, pager.getAdapter().getCount());
        View page = null;
        for (int i = 0; i < 5; i++) {
            // Jumping without smooth scroll and then idling lets the pager attach the page at
            // index i before it is searched for.
            pager.setCurrentItem(i, false);
            idle();
            page = page(pager, intro.getString(titles[i]));
            assertEquals(intro.getString(texts[i]), text(page, R.id.tutodes));
            assertEquals(images[i], shadowOf(((ImageView) page.findViewById(R.id.tutoimage)).getDrawable()).getCreatedFromResId());
            // Index 2 is the third page, whose next button asks for both storage permissions with
            // request code 3.
            if (i == 2) {
                page.findViewById(R.id.next).performClick();
                ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
                assertEquals(3, asked.requestCode);
                assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
            }
        }
        // After the loop, page holds the fifth page, which alone carries the closing text and the
        // next3 button.
        assertEquals(intro.getString(R.string.everything), text(page, R.id.textView21));
        page.findViewById(R.id.next3).performClick();
        assertEquals(Main.class.getName(), started(intro));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void twoBacksOpenMain() {
        signedIn();
        Introduction intro = intro();
        intro.onBackPressed();
        assertEquals(intro.getString(R.string.press_onece_to_exit), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
        // Unlike Main, where the second Back exits, here the first Back only warns and the second
        // opens Main.
        intro.onBackPressed();
        assertEquals(intro.getString(R.string.sigin_), ShadowToast.getTextOfLatestToast());
        assertEquals(Main.class.getName(), started(intro));
    }

    private Introduction autoClosing() {
        // The preference is written before the activity is built, so it is already set when
        // Introduction is created.
        prefs().edit().putBoolean("auto_close", true).commit();
        signedIn();
        return intro();
    }

    @Test
    public void threeIdleMinutesNotifyAndEndTheApp() {
        assertIdleCloseNotifies(autoClosing());
    }

    @Test
    public void aTouchRestartsTheThreeMinutes() {
        assertTouchRestartsIdleClose(autoClosing());
    }
}
