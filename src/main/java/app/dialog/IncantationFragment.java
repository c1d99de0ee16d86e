/*
 * Asks for a phrase, derives a password for one stored entry from it, records the use, and passes
 * the result to a QrDialogFragment. newInstance writes the entry to a static field that onCreate
 * passes to the inner IncantationDialog, so the most recent newInstance call decides which entry a
 * fragment works on. Separately, a Google account check runs as a chain: checkPrerequisites tests
 * Play services, then the selected account, then the network. pickAccount and onActivityResult
 * feed back into that chain once a missing piece is supplied. Permission results are forwarded to
 * EasyPermissions so that the annotated pickAccount can run again after GET_ACCOUNTS is granted.
 */
package app.dialog;

import android.Manifest;
import android.accounts.AccountManager;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import app.fragments.BoxDetailFragment;
import app.backup.PasswordEntry;
import app.backup.DriveSync;
import app.backup.AppState;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrelia.danielrosillo.bookmanager.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class IncantationFragment extends DialogFragment implements EasyPermissions.PermissionCallbacks {

    /**
     * This field is static, so every instance shares it, and onCreate reads whatever the last
     * newInstance call stored.
     */
    private static PasswordEntry entry;
    private IncantationDialog dialog;


    private void showPlayServicesError(int connectionStatusCode) {
        // Request code 1002 ties the result of the resolution dialog to the matching case in
        // onActivityResult.
        GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionStatusCode, 1002).show();
    }

    private void checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(getContext());
        // Only user-resolvable failures get a dialog; any other status ends the check with no
        // message.
        if (apiAvailability.isUserResolvableError(status)) {
            showPlayServicesError(status);
        }
    }

    /**
     * EasyPermissions calls this method again when request 1003 is granted, which depends on
     * onRequestPermissionsResult forwarding the result below.
     */
    @AfterPermissionGranted(1003)
    private void pickAccount() {
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
            SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
            // The saved account name is keyed by the profile name, so each profile keeps its own
            // account in the activity's private preferences.
            String accountName = settings.getString(AppState.getCurrentSession().getProfile().getName(), null);
            if (accountName != null) {
                AppState.getCurrentSession().getCredential().setSelectedAccountName(accountName);
                // The account name is set now, so this second pass of checkPrerequisites skips the
                // account branch and goes on to the network check instead of calling pickAccount
                // again.
                checkPrerequisites();
            } else {
                // With no saved account, the chooser opens, and its result comes back to
                // onActivityResult with request code 1000.
                startActivityForResult(AppState.getCurrentSession().getCredential().newChooseAccountIntent(), 1000);
            }
        } else {
            // Requests GET_ACCOUNTS under code 1003, the same code the annotation above listens
            // for.
            EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).", 1003, Manifest.permission.GET_ACCOUNTS);
        }
    }


    /**
     * The checks run in a fixed order and stop at the first missing piece: Play services, then a
     * selected account, then the network. A connected device that already has an account chosen
     * passes all three with no output.
     */
    private void checkPrerequisites() {
        if (!isPlayServicesAvailable()) {
            checkPlayServices();
        } else if (AppState.getCurrentSession().getCredential().getSelectedAccountName() == null) {
            pickAccount();
        } else if (!AppState.isNetworkAvailable(getContext())) {
            // A missing network is only reported by a toast and a log line; nothing here retries.
            Toast.makeText(getContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            Log.e(toString(), "No network connection available.");
        }
    }

    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(getContext());
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }


    /**
     * Sets the shared static entry before creating the fragment. If this is called again before an
     * earlier fragment reaches onCreate, both fragments use the later entry.
     */
    public IncantationFragment newInstance(String animationFileName, PasswordEntry data) {
        IncantationFragment.entry = data;
        IncantationFragment fragment = new IncantationFragment();
        Bundle args = new Bundle();
        args.putString("jsonFileName", animationFileName);
        args.putBoolean("isLoopEnabled", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                // Only a successful pick that carries extras is kept. A cancelled chooser leaves
                // the account unset and ends the chain.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // The name is stored under the profile name so that pickAccount finds it
                        // next time and skips the chooser.
                        editor.putString(AppState.getCurrentSession().getProfile().getName(), accountName);
                        editor.apply();
                        AppState.getCurrentSession().getCredential().setSelectedAccountName(accountName);
                        checkPrerequisites();
                    }
                }
                break;
            case 1001:
                // On success the whole chain runs again from the start rather than resuming where
                // it stopped.
                if (resultCode == Activity.RESULT_OK) {
                    checkPrerequisites();
                }
                break;
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    checkPrerequisites();
                } else {
                    // A declined Play services resolution is logged, and the chain stops there.
                    Log.e(toString(), "This app requires Google Play Services. Please install " +
                            "Google Play Services on your device and relaunch this app.");
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String animation = getArguments().getString("jsonFileName");
        // Uses the static entry as it stands at creation time, and the dialog keeps its own
        // reference afterwards.
        dialog = new IncantationDialog(getActivity(), entry);
        dialog.setAnimationFile(animation);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Hands back the dialog built in onCreate, which already has its animation file set.
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This forwarding is what lets EasyPermissions trigger the @AfterPermissionGranted(1003)
        // rerun of pickAccount.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Called after the dialog exists; MATCH_PARENT for width and height makes it fill the
        // screen.
        WindowManager.LayoutParams params = Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        Objects.requireNonNull(getDialog().getWindow()).setAttributes(params);
    }


    /**
     * This is an inner, non-static class, so getParentFragmentManager and
     * IncantationFragment.this.getString reach the enclosing fragment.
     */
    class IncantationDialog extends AlertDialog {
        private final PasswordEntry entry;
        private String animationFile;
        private LottieAnimationView animationView;

        private IncantationDialog(Context context, PasswordEntry entry) {
            super(context);
            this.entry = entry;
        }

        private void setAnimationFile(String animation) {
            animationFile = animation;
        }

        @Override
        public void dismiss() {
            // animationView is only assigned when animations are enabled, so this check skips
            // cancelling a view that was never set up.
            if (animationView != null)
                animationView.cancelAnimation();
            super.dismiss();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.incantation);
            setupViews();

        }

        private void setupViews() {
            // When no entry was supplied, nothing is wired up, and the layout appears without text
            // or button listeners.
            if (entry != null) {
                // Lets the dialog's text field take focus and show the keyboard
                Objects.requireNonNull(getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                boolean isDarkModeOn = AppState.getCurrentSession().getSettings().getDarkMode();
                // Sets both the window background and the app-wide default night mode from the
                // stored setting.
                if (isDarkModeOn) {
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }

                if (AppState.getCurrentSession().getSettings().getAnimations()) {
                    animationView = findViewById(R.id.lavProgress);
                    animationView.setAnimation(animationFile);
                    animationView.setRepeatCount(ValueAnimator.INFINITE);
                    animationView.playAnimation();
                }

                TextView website = findViewById(R.id.textView25);
                TextView email = findViewById(R.id.textView28);
                TextView username = findViewById(R.id.textView30);
                EditText phrase = findViewById(R.id.password);
                // Asks the keyboard not to learn from what is typed into the phrase field.
                phrase.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);


                Button ok = findViewById(R.id.get);

                ok.setOnClickListener(v -> {
                    // An empty phrase only shows a toast and keeps the dialog open.
                    if (Objects.requireNonNull(phrase.getText()).toString().length() > 0) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        // Hides the keyboard before the result dialog appears.
                        Objects.requireNonNull(imm).hideSoftInputFromWindow(phrase.getWindowToken(), 0);

                        String password = AppState.generatePassword(phrase.getText().toString(), entry);

                        // Records today's date in ISO year-month-day form and increments the use
                        // counter. Both happen before the backup below is written.
                        entry.setDate(LocalDate.now().toString());
                        entry.incrementCounter();

                        // The password is copied to the clipboard only when the auto-copy setting
                        // is on.
                        if (AppState.getCurrentSession().getSettings().getAutoCopy()) {
                            AppState.copyToClipboard(password);
                        }
                        // The static views on the details screen are refreshed only while this
                        // flag is set. The flag is then cleared, so a later result leaves those
                        // views alone until something sets it again.
                        if (BoxDetailFragment.incantationShown) {
                            BoxDetailFragment.visitsText.setText(String.valueOf(entry.getCounter()));
                            BoxDetailFragment.dateText.setText(entry.getDate().toString());
                            BoxDetailFragment.incantationShown = false;
                        }

                        // The backup is saved after the date and counter change, so the uploaded
                        // copy holds the new values.
                        AppState.getCurrentSession().saveBackup("xob");
                        DriveSync.uploadXob(getContext());

                        // The generated password goes to the result dialog, which is shown before
                        // this dialog closes.
                        DialogFragment resultDialog = new QrDialogFragment().newInstance("incantation_result.json", password);
                        resultDialog.show(getParentFragmentManager(), "Lottie Dialog");
                        this.dismiss();

                    } else {
                        Toast.makeText(getContext(), IncantationFragment.this.getString(R.string.please_totem), Toast.LENGTH_LONG).show();
                    }
                });


                email.setOnClickListener(v -> {
                    Toast.makeText(getContext(), IncantationFragment.this.getString(R.string.copied), Toast.LENGTH_LONG).show();
                    // Reads the static IncantationFragment.entry rather than this dialog's own
                    // entry field, so a later newInstance call changes which email gets copied.
                    AppState.copyToClipboard(IncantationFragment.entry.getEmail());
                });


                //setup
                website.setText(entry.getWebsite());
                // The view held in username shows entry.getQuestion(), and all three text views
                // are marked selected.
                email.setText(entry.getEmail());
                website.setSelected(true);
                email.setSelected(true);
                username.setText(entry.getQuestion());
                username.setSelected(true);
                // Requests the keyboard whenever the window gains focus, so the phrase can be
                // typed at once.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            }
        }
    }
}
