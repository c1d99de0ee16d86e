/*
 * Shows a full-screen dialog that edits the name, website and email of the entry held in
 * BoxDetailFragment.book, then saves the backup and uploads it again. newInstance stores the
 * animation file name in the arguments. onCreate reads that name and builds the inner
 * EditEntryDialog up front, and onCreateDialog hands that same instance to the DialogFragment
 * machinery. onResume stretches the window once the dialog exists. A successful save swaps a fresh
 * BoxDetailFragment into R.id.flcontent, and the dialog then dismisses itself.
 */
package app.dialog;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.fragments.BoxDetailFragment;
import app.backup.PasswordEntry;
import app.backup.DriveSync;
import app.backup.AppState;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrelia.danielrosillo.bookmanager.R;

import java.util.Objects;

public class EditEntryFragment extends DialogFragment {

    /**
     * Built in onCreate before onCreateDialog returns it, and tied to whatever entry
     * BoxDetailFragment.book held at that moment.
     */
    private EditEntryDialog dialog;

    /**
     * This is an instance method that returns a new fragment and leaves this one unchanged. The
     * caller must show the returned object, because only its arguments carry the animation name
     * that onCreate reads.
     */
    public EditEntryFragment newInstance(String animationFileName) {
        EditEntryFragment fragment = new EditEntryFragment();
        Bundle args = new Bundle();
        args.putString("jsonFileName", animationFileName);
        args.putBoolean("isLoopEnabled", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; without them getArguments() returns null and
        // this line throws.
        String animation = getArguments().getString("jsonFileName");
        // The entry reference is taken now, so assigning another object to BoxDetailFragment.book
        // later does not change what an open dialog edits.
        dialog = new EditEntryDialog(getActivity(), BoxDetailFragment.book);
        dialog.setAnimationFile(animation);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Returns the prebuilt dialog instead of creating one, so the animation file set in
        // onCreate is already in place.
        return dialog;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the dialog has been created, so getDialog() and its window are non-null here.
        // MATCH_PARENT on both sides makes the dialog fill the screen.
        WindowManager.LayoutParams params = Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        Objects.requireNonNull(getDialog().getWindow()).setAttributes(params);
    }


    /**
     * This is a non-static inner class, so getString and getParentFragmentManager inside it
     * resolve to the enclosing fragment. That is how the save handler can run a fragment
     * transaction.
     */
    private class EditEntryDialog extends AlertDialog {
        private final PasswordEntry entry;
        private String animationFile;
        private LottieAnimationView animationView;

        private EditEntryDialog(Context context, PasswordEntry entry) {
            super(context);
            this.entry = entry;
        }

        private void setAnimationFile(String animation) {
            animationFile = animation;
        }

        @Override
        public void dismiss() {
            // animationView stays null when animations are off in settings, so the looping
            // animation is only cancelled if it was started.
            if(animationView!=null) {
                animationView.cancelAnimation();
            }
            super.dismiss();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.update_box);
            // With a null entry the layout is shown, but no text is filled in and the save button
            // gets no listener.
            if (entry != null) {
                // Lets the dialog's text fields take focus and show the keyboard
                Objects.requireNonNull(getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);


                // The night mode is set through AppCompatDelegate's default, which applies to the
                // whole app and not just this dialog.
                if (AppState.getCurrentSession().getSettings().getDarkMode()) {
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }

                if (AppState.getCurrentSession().getSettings().getAnimations()) {
                    animationView = findViewById(R.id.lottie_edit);
                    animationView.setAnimation(animationFile);
                    // INFINITE keeps the animation looping until dismiss cancels it.
                    animationView.setRepeatCount(ValueAnimator.INFINITE);
                    animationView.playAnimation();
                }


                TextView website = findViewById(R.id.site_edit_lottie);
                TextView email = findViewById(R.id.email_edit_lottie);
                TextView name = findViewById(R.id.web_edit_lottie);
                TextView head = findViewById(R.id.lottie_title);
                TextView sub = findViewById(R.id.lottie_sub);
                Button save = findViewById(R.id.lottie_save);


                save.setOnClickListener(v -> {
                    BoxDetailFragment fragment;

                    // An empty name, email or website only shows a toast and keeps the dialog
                    // open; nothing is saved.
                    if (name.getText().length() == 0 || Objects.requireNonNull(email.getText()).length() == 0 || website.getText().length() == 0) {
                        Toast.makeText(getContext(), getString(R.string.fill_form), Toast.LENGTH_LONG).show();
                    } else if (!AppState.isValidUrl(Objects.requireNonNull(website.getText()).toString())) {
                        Toast.makeText(getContext(), getString(R.string.invalid_website), Toast.LENGTH_LONG).show();
                    } else {

                        // The comparison is case-sensitive, so changing only the letter case of
                        // the name also takes the rename path.
                        if (!name.getText().toString().equals(entry.getName())) {

                            // Duplicates are matched ignoring case, and the edited entry itself is
                            // excluded by reference. For example, renaming "bank" to "Bank"
                            // passes, but renaming it to "MAIL" while another entry "mail" exists
                            // shows a toast and returns with the dialog still open.
                            if (AppState.getCurrentSession().getAccounts().stream().filter(key -> key != entry && key.getName().equalsIgnoreCase(Objects.requireNonNull(name.getText()).toString())).count() > 0) {
                                Toast.makeText(getContext(), getString(R.string.name_already), Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                // The bookmark is moved before setName, because the lookup and the
                                // removal both use the old name the entry still holds.
                                if (AppState.getCurrentSession().hasBookmark(entry.getName())) {
                                    AppState.getCurrentSession().getBookmarks().remove(entry.getName());
                                    AppState.getCurrentSession().addBookmark(name.getText().toString());
                                }

                                entry.setName(name.getText().toString());
                                entry.setWebsite(Objects.requireNonNull(website.getText()).toString());
                                entry.setEmail(Objects.requireNonNull(email.getText()).toString());
                                // The save runs only after all three fields are set, so the backup
                                // and the upload carry the new values.
                                AppState.getCurrentSession().saveBackup("xob");
                                DriveSync.uploadXob(getContext());

                                fragment = new BoxDetailFragment();
                            }
                        } else {
                            // When the name is unchanged, only website and email are written,
                            // followed by the same save-and-upload step.
                            entry.setWebsite(website.getText().toString());
                            entry.setEmail(Objects.requireNonNull(email.getText()).toString());
                            AppState.getCurrentSession().saveBackup("xob");
                            DriveSync.uploadXob(getContext());
                            BoxDetailFragment.book = entry;
                            fragment = new BoxDetailFragment();
                        }


                        // Replacing R.id.flcontent with a new BoxDetailFragment redraws the
                        // details after the edit. The dialog is dismissed only after the
                        // transaction is committed.
                        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.flcontent, fragment);
                        fragmentTransaction.commit();
                        Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_LONG).show();
                        dismiss();
                    }
                });

                // The fields are filled after the listener is attached. The order is harmless,
                // because the listener reads the text only when clicked.
                website.setText(entry.getWebsite());
                email.setText(entry.getEmail());
                name.setText(entry.getName());
                head.setText(entry.getName());

                // Uses the first space-separated word of the profile name. For example, a name "X
                // Y" gives "X " followed by the here_tip text.
                sub.setText(AppState.getCurrentSession().getProfile().getName().split(" ")[0]+" "+ getString(R.string.here_tip));

                // Asks for the soft keyboard to be shown whenever the window gains focus.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }
}
