/*
 * Shows the one entry held in the static book field: its name, master, website, email, visit count
 * and date, plus actions to bookmark, delete, edit it or open the incantation dialog. onCreateView
 * inflates box_view, and bindViews then fills the views from book. onCreateOptionsMenu inflates
 * the app bar menu, keeps the back item and then calls setListeners, which needs both the bound
 * views and that item. book must be set before the fragment builds its view. Deleting and the back
 * item both end by replacing the flcontent container with a new PopFragment.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.backup.AppState;
import app.backup.DriveSync;
import app.backup.PasswordEntry;
import app.dialog.EditEntryFragment;
import app.dialog.IncantationFragment;
import app.encoding.TokenEncoder;

import com.zalrelia.danielrosillo.bookmanager.R;

import it.sephiroth.android.library.tooltip.Tooltip;

public class BoxDetailFragment extends Fragment {
    /**
     * Public and static, so it outlives any one instance; it is only ever set to true in this
     * class, never reset.
     */
    public static boolean incantationShown = false;
    private View rootView;
    private TextView titleText, subtitleText;
    /**
     * visitsText and dateText are static and are reassigned on every bindViews, so they point at
     * the views of the most recently built instance.
     */
    public static TextView visitsText;
    public static TextView dateText;
    private LinearLayout favoriteCanvas, deleteCanvas, incaCanvas, editCanvas;
    private ImageView favoriteIcon;
    private MenuItem backMenuItem;
    /**
     * The entry on show, static and shared; it must be non-null before onCreateView, and every
     * read here (display, bookmarks, clipboard, deletion) goes through it.
     */
    public static PasswordEntry book;

    /**
     * Runs on Yes in the delete dialog. The account and its bookmark are removed before
     * saveBackup, so the written backup and the upload that follows no longer hold the entry. book
     * itself stays set, which is why its name can still be read for the bookmark check.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        AppState.getCurrentSession().removeAccount(BoxDetailFragment.book);
        if (AppState.getCurrentSession().hasBookmark(book.getName())) {
            AppState.getCurrentSession().removeBookmark(book.getName());
        }
        AppState.getCurrentSession().saveBackup("xob");
        DriveSync.uploadXob(getContext());

        Toast.makeText(AppState.getCurrentSession().getContext(),
                getString(R.string.success),
                Toast.LENGTH_LONG).show();

        // Leaves this screen the same way the back item does, by swapping flcontent for a new
        // PopFragment.
        PopFragment fragment = new PopFragment();
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.flcontent, fragment);
        transaction.commit();
    }

    /**
     * Only the Yes button reaches onDeleteConfirmed; No just dismisses. The view argument is not
     * used.
     */
    private void showDeleteDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.delete_question));
        builder.setIcon(R.drawable.delete_icon);
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> onDeleteConfirmed(dialog, which));
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    public void setListeners () {
        // Toggles the bookmark keyed by the entry name and flips the icon to match: favorite_mark
        // means bookmarked, favorite means not, the same mapping bindViews uses for the first
        // draw.
        this.favoriteCanvas.setOnLongClickListener(v -> {
            if (AppState.getCurrentSession().hasBookmark(book.getName())) {
                this.favoriteIcon.setImageResource(R.drawable.favorite);
                AppState.getCurrentSession().removeBookmark(book.getName());
            } else {
                this.favoriteIcon.setImageResource(R.drawable.favorite_mark);
                AppState.getCurrentSession().addBookmark(book.getName());
            }
            return true;
        });

        // A short tap asks to delete; a long press only shows a hint.
        this.deleteCanvas.setOnClickListener(v -> showDeleteDialog(v));

        // Every hint tooltip in this method has the same setup: id 101, anchored above its view,
        // closed by a touch inside or outside or after 4000 ms, 900 ms activate and 400 ms show
        // delays, max width 600, with arrow and overlay. Only the anchor and the text differ.
        this.deleteCanvas.setOnLongClickListener(v -> {
            Context c = getContext();
            Tooltip.Builder builder = new Tooltip.Builder(101);
            builder.anchor(deleteCanvas, Tooltip.Gravity.TOP);
            Tooltip.ClosePolicy tooltipConfig = new Tooltip.ClosePolicy();
            tooltipConfig.insidePolicy(true, false);
            tooltipConfig.outsidePolicy(true, false);
            builder.closePolicy(tooltipConfig, 4000L);
            builder.activateDelay(900L);
            builder.showDelay(400L);
            builder.text(getString(R.string.delete_tip));
            builder.maxWidth(600);
            builder.withArrow(true);
            builder.withOverlay(true);
            builder.build();
            Tooltip.make(c, builder).show();
            return true;
        });

        // Sets incantationShown before opening the incantation dialog with the incantation.json
        // animation and the current entry.
        this.incaCanvas.setOnClickListener(v -> {
            BoxDetailFragment.incantationShown = true;
            IncantationFragment incantationFragment = new IncantationFragment().newInstance("incantation.json", BoxDetailFragment.book);
            incantationFragment.show(getParentFragmentManager(), "Lottie Dialog");
        });

        this.incaCanvas.setOnLongClickListener(v -> {
            Context c = getContext();
            Tooltip.Builder builder = new Tooltip.Builder(101);
            builder.anchor(incaCanvas, Tooltip.Gravity.TOP);
            Tooltip.ClosePolicy tooltipConfig = new Tooltip.ClosePolicy();
            tooltipConfig.insidePolicy(true, false);
            tooltipConfig.outsidePolicy(true, false);
            builder.closePolicy(tooltipConfig, 4000L);
            builder.activateDelay(900L);
            builder.showDelay(400L);
            builder.text(getString(R.string._tip));
            builder.maxWidth(600);
            builder.withArrow(true);
            builder.withOverlay(true);
            builder.build();
            Tooltip.make(c, builder).show();
            return true;
        });

        // Opens the edit dialog with the edit.json animation; unlike the incantation dialog, it is
        // not handed book.
        this.editCanvas.setOnClickListener(v -> {
            EditEntryFragment editFragment = new EditEntryFragment().newInstance("edit.json");
            editFragment.show(getParentFragmentManager(), "Lottie Dialog");
        });

        this.editCanvas.setOnLongClickListener(v -> {
            Context c = getContext();
            Tooltip.Builder builder = new Tooltip.Builder(101);
            builder.anchor(editCanvas, Tooltip.Gravity.TOP);
            Tooltip.ClosePolicy tooltipConfig = new Tooltip.ClosePolicy();
            tooltipConfig.insidePolicy(true, false);
            tooltipConfig.outsidePolicy(true, false);
            builder.closePolicy(tooltipConfig, 4000L);
            builder.activateDelay(900L);
            builder.showDelay(400L);
            builder.text(getString(R.string.update_tip));
            builder.maxWidth(600);
            builder.withArrow(true);
            builder.withOverlay(true);
            builder.build();
            Tooltip.make(c, builder).show();
            return true;
        });

        // Long presses on the visit count and the date only explain them with a tooltip.
        this.visitsText.setOnLongClickListener(v -> {
            Context c = getContext();
            Tooltip.Builder builder = new Tooltip.Builder(101);
            builder.anchor(visitsText, Tooltip.Gravity.TOP);
            Tooltip.ClosePolicy tooltipConfig = new Tooltip.ClosePolicy();
            tooltipConfig.insidePolicy(true, false);
            tooltipConfig.outsidePolicy(true, false);
            builder.closePolicy(tooltipConfig, 4000L);
            builder.activateDelay(900L);
            builder.showDelay(400L);
            builder.text(getString(R.string.visits_help));
            builder.maxWidth(600);
            builder.withArrow(true);
            builder.withOverlay(true);
            builder.build();
            Tooltip.make(c, builder).show();
            return true;
        });

        this.dateText.setOnLongClickListener(v -> {
            Context c = getContext();
            Tooltip.Builder builder = new Tooltip.Builder(101);
            builder.anchor(dateText, Tooltip.Gravity.TOP);
            Tooltip.ClosePolicy tooltipConfig = new Tooltip.ClosePolicy();
            tooltipConfig.insidePolicy(true, false);
            tooltipConfig.outsidePolicy(true, false);
            builder.closePolicy(tooltipConfig, 4000L);
            builder.activateDelay(900L);
            builder.showDelay(400L);
            builder.text(getString(R.string.date_help));
            builder.maxWidth(600);
            builder.withArrow(true);
            builder.withOverlay(true);
            builder.build();
            Tooltip.make(c, builder).show();
            return true;
        });

        // Back goes to a PopFragment, the same screen a delete ends on.
        this.backMenuItem.setOnMenuItemClickListener(item -> {
            PopFragment fragment = new PopFragment();
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, fragment);
            transaction.commit();
            return true;
        });

        // titleText is the same view as websiteTextView (textView35), which shows the website, so a
        // long press copies the website. subtitleText (textView40) shows the email.
        this.titleText.setOnLongClickListener(v -> {
            AppState.copyToClipboard(BoxDetailFragment.book.getWebsite());
            Toast.makeText(getContext(), getString(R.string.copied_message), Toast.LENGTH_SHORT).show();
            return true;
        });

        this.subtitleText.setOnLongClickListener(v -> {
            AppState.copyToClipboard(BoxDetailFragment.book.getEmail());
            Toast.makeText(getContext(), getString(R.string.copied_message), Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    /**
     * Reads rootView and book, so both must be set first. It also sets the static visitsText and
     * dateText.
     */
    public void bindViews() {
        this.favoriteIcon = this.rootView.findViewById(R.id.imageView28);
        this.favoriteCanvas = this.rootView.findViewById(R.id.favorite_canvas);
        this.deleteCanvas = this.rootView.findViewById(R.id.delete_canvas);
        this.incaCanvas = this.rootView.findViewById(R.id.inca_canvas);
        this.editCanvas = this.rootView.findViewById(R.id.edit_canvas);

        this.titleText = this.rootView.findViewById(R.id.textView35);
        this.subtitleText = this.rootView.findViewById(R.id.textView40);
        BoxDetailFragment.visitsText = this.rootView.findViewById(R.id.textView38);

        // First draw of the bookmark icon, matching the toggle in setListeners.
        if (AppState.getCurrentSession().hasBookmark(book.getName())) {
            this.favoriteIcon.setImageResource(R.drawable.favorite_mark);
        } else {
            this.favoriteIcon.setImageResource(R.drawable.favorite);
        }


        TextView titleTextView = rootView.findViewById(R.id.textView27);
        TextView masterTextView = rootView.findViewById(R.id.textView36);
        TextView websiteTextView = rootView.findViewById(R.id.textView35);
        BoxDetailFragment.dateText = this.rootView.findViewById(R.id.textView37);
        TextView emailTextView = rootView.findViewById(R.id.textView40);
        ImageView boxImageView = rootView.findViewById(R.id.imageView15);
        titleTextView.setText(BoxDetailFragment.book.getName());
        // The selected state lets the master text scroll as a marquee if the layout sets marquee
        // ellipsizing.
        masterTextView.setSelected(true);
        masterTextView.setText(BoxDetailFragment.book.getMaster());
        websiteTextView.setText(BoxDetailFragment.book.getWebsite());
        // getCounter and getDate are turned into text with toString, so both must be non-null.
        BoxDetailFragment.visitsText.setText(BoxDetailFragment.book.getCounter().toString());
        BoxDetailFragment.dateText.setText(BoxDetailFragment.book.getDate().toString());
        emailTextView.setText(BoxDetailFragment.book.getEmail());
        // Picks a box drawable by name: a value of 4 gives "box4", which getIdentifier looks up in
        // this package. A name with no drawable gives 0, which removes the background.
        String box = "box" + TokenEncoder.randomInRange(2, 10).intValue();
        boxImageView.setBackgroundResource(rootView.getResources().getIdentifier(box, "drawable", getContext().getPackageName()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no onCreateOptionsMenu call, so setListeners would never
        // run and no listener would be attached.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.view_appbar, menu);
        this.backMenuItem = menu.findItem(R.id.back);
        // Listeners are attached here, not in onCreateView, because backMenuItem exists only once
        // the menu is inflated.
        this.setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.box_view, container, false);
        // bindViews reads rootView, so it must come after the inflate.
        this.bindViews();
        return this.rootView;
    }
}
