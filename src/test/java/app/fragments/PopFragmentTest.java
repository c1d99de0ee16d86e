/*
 * Checks the entry list shown in Main: its rows, tap to detail, the list or grid choice kept in
 * preferences, search by name, swipe to refresh and the long-press menu for info and delete.
 * popList from AppTestBase reaches the list at first. list fetches it again from the shown
 * fragment and lays it out at a fixed size, so view holders exist for the visible positions. After
 * anything that may rebuild the fragment or its adapter, tests call list again instead of reusing
 * an older reference.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.AppTestBase;
import app.backup.AppState;
import app.backup.BackupManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.views.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Pop lists the entries (list or grid), searches, refreshes, long-press menu, tap to detail. */
public class PopFragmentTest extends AppTestBase {
    private Main main;

    /**
     * A RecyclerView binds rows only during layout, so measure and layout at 1080 by 1920 are what
     * let findViewHolderForAdapterPosition return holders instead of null.
     */
    private RecyclerView list() {
        RecyclerView list = shown(main).requireView().findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Reads titlebox from the row at that adapter position; if the row has not been laid out, the
     * holder is null and this throws.
     */
    private String title(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.titlebox)).getText().toString();
    }

    @Test
    public void listShowsEntriesAndTapOpensTheDetail() {
        signedIn(entry("Mail", 0), entry("Bank", 1));
        main = openMain();
        RecyclerView list = popList(main);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 1 is Bank, so rows follow the order the entries were passed to signedIn.
        assertEquals("Bank", title(list, 1));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertTrue(shown(main) instanceof BoxDetailFragment);
        // assertSame requires the detail fragment's static book to be the very session object at
        // index 1.
        assertSame(AppState.getCurrentSession().getAccounts().get(1), BoxDetailFragment.book);
    }

    @Test
    public void gridChoiceIsRemembered() {
        signedIn(entry("Mail", 0));
        main = openMain();
        popList(main);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.grid_view, 0);
        idle();
        // The grid choice is saved as pop_view with the value 2; 1 is what the read returns when
        // nothing was saved.
        assertEquals(2, prefs().getInt("pop_view", 1));
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_home);
        assertTrue(popList(main).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void searchFiltersByNameAndRefreshShowsAllAgain() {
        signedIn(entry("Mail", 0), entry("Bank", 1), entry("Email", 2));
        main = openMain();
        RecyclerView list = popList(main);
        ((SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("MAI", false);
        assertEquals(2, list.getAdapter().getItemCount());
        list = list();
        assertEquals("Email", title(list, 1));
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        // The listener is taken from the private field mListener and called directly. The layout
        // is set refreshing first so the test can see that the refresh turns it off.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(3, list.getAdapter().getItemCount());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void longPressMenuShowsInfoAndDeletesWithConfirmation() throws Exception {
        BackupManager session = signedIn(entry("Mail", 0), entry("Bank", 1));
        session.addBookmark("Mail");
        main = openMain();
        RecyclerView list = popList(main);
        // Consumed, so the tap does not also open the detail when the finger lifts.
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.info, 0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Box Mail", shadowOf(info).getTitle().toString());
        assertTrue(shadowOf(info).getMessage().toString().contains("Visits: 0"));
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete, 0);
        // Confirming delete removes Mail from the session, its bookmark and the local xob.txt. The
        // list, fetched again, then shows one row.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, session.getAccountCount());
        assertFalse(session.hasBookmark("Mail"));
        assertFalse(file("xob.txt").contains("Mail"));
        assertEquals(1, list().getAdapter().getItemCount());
    }
}
