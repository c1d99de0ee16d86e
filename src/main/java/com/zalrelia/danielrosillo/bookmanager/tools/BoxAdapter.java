/*
 * Binds a list of PasswordEntry records to card views in a RecyclerView. A tap on a card opens a
 * detail fragment, and a long press opens a popup menu with an info dialog or a delete action.
 * Each bind reads the current AppState session to decide the favorite mark; deleting removes the
 * entry, drops its bookmark, saves a backup and swaps in a new PopFragment. filter rebuilds the
 * shown list from the session's accounts, after which the adapter shows filteredBoxes instead of
 * the list passed to the constructor.
 */
package com.zalrelia.danielrosillo.bookmanager.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.BoxDetailFragment;
import app.fragments.PopFragment;
import app.encoding.TokenEncoder;
import app.backup.PasswordEntry;
import app.backup.AppState;

import com.zalrelia.danielrosillo.bookmanager.R;

import java.util.ArrayList;
import java.util.List;

public class BoxAdapter extends RecyclerView.Adapter<BoxAdapter.BoxViewHolder> {
    private final Context context;
    /**
     * The list the adapter currently shows; it starts as the constructor's list and points at
     * filteredBoxes after the first filter call.
     */
    private List<PasswordEntry> boxes;
    private final FragmentManager fragmentManager;
    /**
     * Reused result buffer for filter, cleared and refilled on every call, so once boxes points
     * here the shown data changes with each filter.
     */
    private final ArrayList<PasswordEntry> filteredBoxes = new ArrayList<>();

    /**
     * fragmentManager performs the fragment swaps into R.id.flcontent; context is used for the
     * popup menu, dialogs and string lookups.
     */
    public BoxAdapter(List<PasswordEntry> boxes, FragmentManager fragmentManager, Context context) {
        this.boxes = boxes;
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Looks up the card's child views once per inflated layout so binding does not repeat
     * findViewById.
     */
    public static class BoxViewHolder extends RecyclerView.ViewHolder {
        final View root;

        final TextView titleView;
        final TextView siteView;
        final TextView dateView;
        final ImageView backgroundView;
        final ImageView favoriteView;

        BoxViewHolder(View view) {
            super(view);
            root = view;

            titleView = view.findViewById(R.id.titlebox);
            siteView = view.findViewById(R.id.sitebox);
            dateView = view.findViewById(R.id.datebox);
            backgroundView = view.findViewById(R.id.imageView6);
            favoriteView = view.findViewById(R.id.favs);
        }
    }

    public BoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching to parent, because RecyclerView attaches the item view
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pop_template, parent, false);
        return new BoxViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final BoxViewHolder holder, final int position) {
        // Picks one of the drawables box2..box10 at random as the card background
        final String drawableName = "box" + TokenEncoder.randomInRange(2, 10);
        // The listeners below capture this entry and position, so they act on what was shown at
        // bind time.
        final PasswordEntry box = boxes.get(position);

        holder.backgroundView.setTag(position);

        // Resolves the random drawable name to a resource id by name; getIdentifier returns 0 when
        // no drawable has that name. Because the pick is random on every bind, a card's background
        // can change when it is rebound on scroll.
        int idBox = AppState.getCurrentSession().getContext().getResources().getIdentifier(drawableName, "drawable", AppState.getCurrentSession().getContext().getPackageName());

        holder.backgroundView.setBackgroundResource(idBox);
        holder.root.setOnLongClickListener(view -> {

            try {

                // The menu is anchored to this card's background image view.
                final PopupMenu popupMenu = new PopupMenu(context, holder.backgroundView);
                popupMenu.inflate(R.menu.pop_up);

                popupMenu.setOnMenuItemClickListener(item -> {

                    AlertDialog.Builder alert;
                    switch (item.getItemId()) {
                        case R.id.info:

                            alert = new AlertDialog.Builder(context);
                            alert.setTitle("Box " + box.getName());

                            alert.setIcon(R.drawable.box9);
                            // The dialog text is built from the entry's getters in the pairing
                            // written here, one labelled line per field.
                            String info = "Site: " + box.getQuestion() + "\nReference: " + box.getEmail() +
                                    "\nAccount: " + box.getMaster() + "\nLast visit: " + box.getDate() + "\nVisits: " + box.getCounter();

                            alert.setMessage(info);
                            alert.setNegativeButton("OK", (dialog, which) -> dialog.dismiss());
                            alert.show();

                            break;
                        case R.id.delete:

                            alert = new AlertDialog.Builder(context);
                            alert.setTitle(context.getString(R.string.delete_question));

                            alert.setIcon(R.drawable.attention);
                            alert.setPositiveButton(context.getString(R.string.yes), (dialog, which) -> {

                                // Deletion order: remove the entry from the session, clear any
                                // bookmark stored under the same name, persist a backup, then
                                // replace the visible content with a new PopFragment and show a
                                // success toast.
                                AppState.getCurrentSession().removeAccount(box);
                                if (AppState.getCurrentSession().hasBookmark(box.getName())) {

                                    AppState.getCurrentSession().removeBookmark(box.getName());
                                }

                                AppState.getCurrentSession().removeAccount(box);
                                AppState.getCurrentSession().saveBackup("xob");

                                PopFragment galleryFragment = new PopFragment();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.replace(R.id.flcontent, galleryFragment);

                                transaction.commit();
                                Toast.makeText(AppState.getCurrentSession().getContext(), context.getString(R.string.success), Toast.LENGTH_LONG).show();
                            });
                            alert.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
                            alert.show();
                            break;
                    }
                    return false;
                });
                popupMenu.show();

            } catch (Exception e) { e.printStackTrace(); }
            // Returning true consumes the long press, so the click listener does not also fire
            // when the finger lifts.
            return true;
        });

        // A short tap opens the detail screen for this entry.
        holder.root.setOnClickListener(view -> {

            try {

                Fragment fragment = new BoxDetailFragment();
                // The entry reaches BoxDetailFragment through its static book field, not the
                // arguments bundle; it must be set before the commit, and only the position
                // travels in the bundle under "index".
                BoxDetailFragment.book = box;

                Bundle args = new Bundle();
                // After filter, position is an index into filteredBoxes, not into the session's
                // full account list.
                args.putInt("index", position);
                fragment.setArguments(args);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.flcontent, fragment);
                transaction.commit();

            } catch (Exception e) { e.printStackTrace(); }
        });

        holder.titleView.setText(box.getName());
        // Selecting the text views lets a marquee ellipsize setting in the layout scroll long
        // text; unselected views do not scroll.
        holder.titleView.setSelected(true);
        holder.siteView.setText(box.getQuestion());
        holder.siteView.setSelected(true);
        holder.dateView.setText(box.getDate().toString());

        // Bookmarks are keyed by entry name, so entries that share a name also share the favorite
        // mark.
        final boolean favorite = AppState.getCurrentSession().hasBookmark(box.getName());
        holder.favoriteView.setImageResource(favorite ? R.drawable.favorite_mark : R.drawable.favorite);
    }

    @Override
    public int getItemCount() {
        return boxes.size();
    }

    /**
     * An empty query copies every session account; otherwise it keeps accounts whose lowercased
     * name contains the lowercased query, e.g. "mail" matches "Gmail". The source is always the
     * session's accounts, so a later query does not narrow an earlier result. text must not be
     * null.
     */
    public void filter(String text) {

        filteredBoxes.clear();
        if(text.length() == 0) {

            filteredBoxes.addAll(AppState.getCurrentSession().getAccounts());
        }
        else {

            for(PasswordEntry book : AppState.getCurrentSession().getAccounts()) {

                if(book.getName().toLowerCase().contains(text.toLowerCase())) {

                    filteredBoxes.add(book);
                }
            }
        }
        boxes = filteredBoxes;
        // Redraws every item, since no per-item change is computed.
        notifyDataSetChanged();
    }
}
