/*
 * Shows four settings switches backed by the default SharedPreferences. onCreateView builds the
 * views and the biometric prompt, loads each switch from its stored value, and only then adds the
 * fingerprint listener, so loading does not fire it. The fingerprint switch is stored as soon as
 * it changes. Animations, auto-copy and auto-close are written only in onDestroy, which also
 * updates the session settings, exports the profile and uploads xob and sloot.
 */
package app.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.backup.AppState;
import app.backup.DriveSync;

import com.zalrelia.danielrosillo.bookmanager.R;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsFragment extends Fragment {
    private View rootView;
    private Switch fingerprintSwitch, autoCopySwitch, autoCloseSwitch, animationsSwitch;
    /**
     * Its callbacks run on executor, a single background thread created in bindViews and shut down
     * in onDestroy.
     */
    private BiometricPrompt mBiometricPrompt;
    private ExecutorService executor;
    private SharedPreferences sharedPrefs;

    public void setListeners() {
        this.fingerprintSwitch.setOnCheckedChangeListener(
                (switchView, switchState) -> {
                    // Turning the lock off requires a successful fingerprint check
                    if (!switchState) {
                        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                                .setTitle("Highbox Fingerprint")
                                .setSubtitle(AppState.getCurrentSession().getAccount().getDisplayName())
                                .setDescription("The fingerprint is needed to continue.")
                                .setNegativeButtonText("Cancel")
                                .build();
                        // Nothing is saved here; only onAuthenticationSucceeded writes the new
                        // state, so a failed or cancelled check leaves the stored value as it was.
                        this.mBiometricPrompt.authenticate(promptInfo);
                    }

                    // Turning the lock on needs no check and is stored at once, in both the
                    // preferences and the session settings.
                    if (switchState) {
                        boolean isChecked = this.fingerprintSwitch.isChecked();
                        this.sharedPrefs.edit().putBoolean("fingerprint", isChecked).apply();
                        AppState.getCurrentSession().getSettings().setFingerprint(isChecked);
                    }
                }
        );
    }

    public void bindViews () {
        this.fingerprintSwitch = this.rootView.findViewById(R.id.fingerprint);
        this.animationsSwitch = this.rootView.findViewById(R.id.animations_settings);
        this.autoCopySwitch = this.rootView.findViewById(R.id.switch_autocopy);
        this.autoCloseSwitch = this.rootView.findViewById(R.id.switch_autoclose);

        this.executor = Executors.newSingleThreadExecutor();
        FragmentActivity activity = getActivity();

        // requireNonNull makes this throw if the fragment has no activity when the view is built.
        this.mBiometricPrompt = new BiometricPrompt(Objects.requireNonNull(activity), executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                // Reads the switch when authentication succeeds, so after a turn-off prompt this
                // stores false; it runs on the executor thread.
                boolean isChecked = fingerprintSwitch.isChecked();
                sharedPrefs.edit().putBoolean("fingerprint", isChecked).apply();
                AppState.getCurrentSession().getSettings().setFingerprint(isChecked);
            }
        });

        // Set after the prompt is built. The callback reads it only later, and loadPreferences
        // needs it, so bindViews must run before loadPreferences.
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private void savePreferences () {
        boolean animationOption = this.animationsSwitch.isChecked();
        // Each branch writes the value the switch shows; the lottie key holds the animations
        // choice.
        if (animationOption) {
            this.sharedPrefs.edit().putBoolean("lottie", true).apply();
        } else {
            this.sharedPrefs.edit().putBoolean("lottie", false).apply();
        }
        AppState.getCurrentSession().getSettings().setAnimations(animationOption);

        boolean autoCopyOption = this.autoCopySwitch.isChecked();
        if (autoCopyOption) {
            this.sharedPrefs.edit().putBoolean("auto_copy", true).apply();
        } else {
            this.sharedPrefs.edit().putBoolean("auto_copy", false).apply();
        }
        AppState.getCurrentSession().getSettings().setAutoCopy(autoCopyOption);

        boolean autoCloseOption = this.autoCloseSwitch.isChecked();
        if (autoCloseOption) {
            this.sharedPrefs.edit().putBoolean("auto_close", true).apply();
        } else {
            this.sharedPrefs.edit().putBoolean("auto_close", false).apply();
        }

        AppState.getCurrentSession().getSettings().setAutoClose(autoCloseOption);
        AppState.getCurrentSession().getSettings().exportProfile();

        // Both backups are uploaded on every save, even when no setting changed.
        DriveSync.uploadXob(getContext());
        DriveSync.uploadSloot(getContext());
    }

    private void loadPreferences () {
        // Defaults for keys never stored: fingerprint off, animations on, auto-copy on, auto-close
        // off.
        boolean fingerprintOption = this.sharedPrefs.getBoolean("fingerprint", false);
        this.fingerprintSwitch.setChecked(fingerprintOption);

        boolean animationOption = this.sharedPrefs.getBoolean("lottie", true);
        this.animationsSwitch.setChecked(animationOption);

        boolean autoCopyOption = this.sharedPrefs.getBoolean("auto_copy", true);
        this.autoCopySwitch.setChecked(autoCopyOption);

        boolean autoCloseOption = this.sharedPrefs.getBoolean("auto_close", false);
        this.autoCloseSwitch.setChecked(autoCloseOption);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        this.bindViews();
        this.loadPreferences();
        this.setListeners();

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The three non-fingerprint switches reach the preferences and the session only here, when
        // the fragment is destroyed. The executor is shut down after saving.
        this.savePreferences();
        this.executor.shutdown();
    }
}
