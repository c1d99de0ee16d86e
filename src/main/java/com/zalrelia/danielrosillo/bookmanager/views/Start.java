/*
 * Entry screen that runs before Main. onCreate sets up Firebase Analytics and OneSignal and
 * initializes AppState. When a session is ready, it either asks for a biometric match or opens
 * Main directly. In every case it then wires Google sign-in, the password-maker button and the
 * policy link. A successful sign-in stores the account, builds a Drive credential, logs the email,
 * saves a backup and opens Main. Configuration changes and back from the maker restart this
 * activity, and back at the root needs two presses within a second to exit.
 */
package com.zalrelia.danielrosillo.bookmanager.views;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.fragments.MakerFragment;
import app.backup.AppState;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.tools.UserLogService;
import com.zalrelia.danielrosillo.bookmanager.tools.NotificationOpenHandler;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;

import it.sephiroth.android.library.tooltip.Tooltip;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Start extends AppCompatActivity {

    /**
     * Built in setupGoogleSignIn from signInOptions; startSignIn relies on it being set.
     */
    private GoogleSignInClient signInClient;
    /**
     * Built in the instance initializer, so it exists before onCreate; only the email is requested
     * on top of the default sign-in.
     */
    private GoogleSignInOptions signInOptions;
    /**
     * Same one-second double-press window as in Main, kept separately here.
     */
    private static long lastBackPressTime;
    /**
     * Created only when a fingerprint prompt is made; onDestroy shuts it down.
     */
    private ExecutorService executor;
    {
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes results on so the EasyPermissions library can handle the requests it started for
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,Start.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        // In landscape, a maker fragment restored from saved state under the "Maker" tag is
        // removed.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("Maker");
            if (fragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
        }
        setupNotifications();

        try {
            // init can throw. Throwable is caught so the sign-in screen below is still set up, and
            // the ready flag decides whether a session already exists.
            AppState.init(this);
            if (AppState.ready) {
                if (AppState.getCurrentSession().getSettings().getFingerprint()) {
                    // The prompt's callbacks run on this executor's single thread, not the main
                    // thread.
                    executor = Executors.newSingleThreadExecutor();
                    Start activity = this;
                    final BiometricPrompt biometricPrompt = new BiometricPrompt(Start.this, executor, new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            // Errors include the user pressing the negative button, and either one
                            // ends the task.
                            activity.finishAndRemoveTask();
                        }

                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            openMain();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            // A finger that does not match leaves the prompt open and posts a
                            // notification whose tap restarts from Splash in a cleared task.
                            Intent intent = new Intent(getApplicationContext(), Splash.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                            AppState.getCurrentSession().getDriveHelper()
                                    .showNotification(pendingIntent, getString(R.string.fingerprint_dont_match), getString(R.string.tap_to_retry));
                        }
                    });
                    BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo
                            .Builder().setTitle(getString(R.string.fingerprint))
                            .setSubtitle(AppState.getCurrentSession().getAccount().getDisplayName())
                            .setDescription(getString(R.string.fingerprint_is_needed))
                            .setNegativeButtonText(getString(R.string.cancel));
                    // Only shows the prompt; the outcome arrives later through the callbacks
                    // above.
                    biometricPrompt.authenticate(builder.build());
                } else {
                    openMain();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        // These run even after openMain, because finish does not stop the rest of onCreate.
        setupGoogleSignIn();
        setupButtons();
    }

    /**
     * Finishing Start means back from Main does not return to the sign-in screen.
     */
    private void openMain() {
        Intent i = new Intent(Start.this, Main.class);
        startActivity(i);
        finish();
    }

    private void setupNotifications() {
        FirebaseAnalytics.getInstance(this);
        // Notifications arriving while the app is in front are shown as system notifications, taps
        // go to NotificationOpenHandler, and the device is unsubscribed when notifications are
        // disabled.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationOpenedHandler(new NotificationOpenHandler(this))
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }

    @Override
    public void onBackPressed() {
        // From the maker fragment, back restarts Start, which rebuilds the sign-in views that the
        // maker button removed.
        Fragment makerFrag = getSupportFragmentManager().findFragmentById(R.id.content_signin);
        if (makerFrag instanceof MakerFragment) {
            Intent i = new Intent(Start.this, Start.class);
            startActivity(i);
            finish();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            if (lastBackPressTime + 1000 > System.currentTimeMillis()) {
                finishAndRemoveTask();
                System.exit(0);
            } else {
                Toast.makeText(this, getString(R.string.press_one), Toast.LENGTH_SHORT).show();
            }
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Builds a Drive credential with the full DRIVE scope for the signed-in account, logs the
     * email, saves the profile backup and opens Main.
     */
    private void onSignedIn() {
        AppState.getCurrentSession().getProfile()
                .setName(AppState.getCurrentSession().getAccount().getDisplayName());
        // The credential is built for the full Drive scope with exponential backoff, and it needs
        // the account selected on the next line before use.
        AppState.getCurrentSession().setCredential(GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(DriveScopes.DRIVE))
                .setBackOff(new ExponentialBackOff()));
        AppState.getCurrentSession().getCredential().setSelectedAccount(AppState.getCurrentSession().getAccount().getAccount());
        UserLogService.saveUserLog(AppState.getCurrentSession().getAccount().getEmail());
        // Saves the backup named "sloot" before Main opens.
        AppState.getCurrentSession().saveBackup("sloot");

        openMain();
        finish();
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires. Result codes other than OK are ignored, and an ApiException is printed
     * while the screen stays as it is.
     */
    ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    Task<GoogleSignInAccount> task =
                            GoogleSignIn.getSignedInAccountFromIntent(data);
                    try {
                        GoogleSignInAccount account =
                                task.getResult(ApiException.class);
                        AppState.getCurrentSession().setAccount(account);
                        onSignedIn();
                    } catch (ApiException e) {
                        e.printStackTrace();
                    }
                }
            });

    /**
     * Any exception while building or launching the sign-in intent is printed and shown as a long
     * toast.
     */
    private void startSignIn() {
        try {
            Intent signInIntent = signInClient.getSignInIntent();
            signInLauncher.launch(signInIntent);


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    "Sign In Failed.Try again Later", Toast.LENGTH_LONG).show();
        }
    }

    public void setupButtons() {

        TextView policy = findViewById(R.id.textView92);
        // Underlines the policy text; tapping it opens the policy page in a browser.
        policy.setPaintFlags(policy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        policy.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/legal/2019/07/03/privacypolicy/"));
            startActivity(intent);
        });
        Button b = findViewById(R.id.button2);
        // Clears the sign-in frame, toggles MakerFragment's static signed-in state, and adds the
        // maker under the tag "Maker", which onCreate looks for in landscape.
        b.setOnClickListener(v -> {
            FrameLayout frameLayout = findViewById(R.id.content_signin);
            frameLayout.removeAllViews();
            MakerFragment.toggleSignedIn();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_signin,
                    new MakerFragment(), "Maker");
            transaction.commit();
        });
        // Long press shows a tooltip above the button that closes on a touch inside or outside, or
        // after 4000 ms. Returning true consumes the press so no click follows.
        b.setOnLongClickListener(view -> {

            Tooltip.Builder builder = new Tooltip.Builder(101);
            builder.anchor(b, Tooltip.Gravity.TOP);
            Tooltip.ClosePolicy config = new Tooltip.ClosePolicy();
            config.insidePolicy(true, false);
            config.outsidePolicy(true, false);
            builder.closePolicy(config, 4000L);
            builder.activateDelay(900L);
            builder.showDelay(400L);
            builder.text("Password Maker");
            builder.maxWidth(600);
            builder.withArrow(true);
            builder.withOverlay(true);
            builder.build();
            Tooltip.make(Start.this,builder).show();
            return true;
        });
    }


    public void setupGoogleSignIn() {

        SignInButton signInButton = findViewById(R.id.google_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(view -> startSignIn());
        // The client must exist before a tap reaches startSignIn.
        signInClient = GoogleSignIn.getClient(this, signInOptions);
        LottieAnimationView lottieAnimationView = findViewById(R.id.start_lottie);
        lottieAnimationView.setAnimation("day_dead.json");
        // The animation loops until the activity goes away.
        lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
        lottieAnimationView.playAnimation();
        ScrollView startScrollView = findViewById(R.id.scroll_start);
        startScrollView.setVerticalScrollBarEnabled(false);
        startScrollView.setHorizontalScrollBarEnabled(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When this callback runs, the activity starts a fresh instance of itself and finishes,
        // instead of adapting its current views.
        Intent i = new Intent(Start.this, Start.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The prompt's executor ends with the screen that made it.
        if (executor != null) {
            executor.shutdown();
        }
    }
}
