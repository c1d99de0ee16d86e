/*
 * Hosts the signed-in screen: a toolbar with a side drawer, a bottom bar, and one content frame
 * (flcontent) whose fragment is swapped with replace on each navigation. Drawer items, bottom tabs
 * and the back key each pick a fragment or an action, and a second back press within one second at
 * the root ends the process. onCreate applies the saved dark_mode value before inflating, builds
 * views and listeners, then creates the shared inactivity handler and runnable that the timer
 * methods post and remove. The static openPush and openPop flags, set by Splash from the launch
 * action, choose the first tab once and are then cleared.
 */
package com.zalrelia.danielrosillo.bookmanager.views;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.fragments.FeedbackFragment;
import app.fragments.SettingsFragment;
import app.fragments.BoxDetailFragment;
import app.fragments.CreditsFragment;
import app.fragments.HomeFragment;
import app.fragments.LicensesFragment;
import app.fragments.MakerFragment;
import app.fragments.PopFragment;
import app.fragments.PolicyFragment;
import app.fragments.PushFragment;
import app.backup.DriveSync;
import app.backup.AppState;
import app.backup.BackupManager;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public class Main extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Default shared preferences: onCreate reads dark_mode from them before inflating, and the
     * theme switch writes it back.
     */
    private SharedPreferences prefs;
    /**
     * Static, so it outlives one instance; each onCreate replaces the handler and the runnable,
     * and the timer methods post and remove that current runnable.
     */
    private static Handler handler;
    private static Runnable inactivityRunnable;
    /**
     * Splash sets these from the launch action; onCreate clears whichever one it acts on, so the
     * tab choice applies to one creation only.
     */
    public static boolean openPush,openPop;
    private Switch themeSwitch;
    private BottomNavigationView bottomNavigation;
    /**
     * Time of the last root back press. The window is 1000 ms: a press at 5000 followed by one at
     * 5800 passes 5000 + 1000 > 5800 and exits, while a press at 6200 only shows the toast and
     * starts a new window.
     */
    private static long lastBackPressTime;

    /**
     * Asks for confirmation. On yes, a background task resets preferences; then, whether or not
     * that step failed, three backup files are deleted and Google sign-out runs. When sign-out
     * completes, the launch activity restarts in a cleared task and the process exits. Any error
     * while building or showing the dialog is printed and ignored.
     */
    private void logout() {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
            builder.setTitle(getString(R.string.confirmation));
            builder.setIcon(R.drawable.warning2);
            builder.setMessage(getString(R.string.exit_sesion));
            builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> CompletableFuture.runAsync(() -> {
                try {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getApplicationContext()));
                    // Each write uses commit, so it reaches storage synchronously before the chain
                    // goes on to exit the process.
                    sharedPrefs.edit().putBoolean("first_launch",true).commit();
                    sharedPrefs.edit().putBoolean("auto_close",true).commit();
                    sharedPrefs.edit().putString("bookmarks","").commit();
                    sharedPrefs.edit().putBoolean("lottie", true).commit();
                    sharedPrefs.edit().putBoolean("dark_mode",false).commit();
                    sharedPrefs.edit().putBoolean("auto_copy",true).commit();
                    sharedPrefs.edit().putBoolean("fingerprint",false).commit();
                }catch (Exception ex){ex.printStackTrace();}
            }).whenComplete((unused, throwable) -> {
                // The files sit under filesDir/dir, named by the first three entries of
                // BackupManager.fileNames. The delete results are ignored, so a file that is
                // already missing changes nothing.
                File folder = new File(getApplicationContext().getFilesDir(), "dir");
                File slootFile = new File(folder, BackupManager.fileNames[0]);
                File xobFile = new File(folder, BackupManager.fileNames[1]);
                File profileFile = new File(folder, BackupManager.fileNames[2]);
                slootFile.delete();
                xobFile.delete();
                profileFile.delete();

                final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();

                GoogleSignIn.getClient(getApplicationContext(),gso)
                        .signOut()
                        .addOnCompleteListener(task -> {
                            // makeRestartActivityTask clears the task and starts the package's
                            // launch activity as its root; requireNonNull throws if the package
                            // declares no launch intent.
                            Intent i = Intent.makeRestartActivityTask(Objects.requireNonNull(getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()))
                                    .getComponent());
                            getApplicationContext().startActivity(i);
                            // Exiting after the restart intent is sent means the new start gets
                            // fresh static state: AppState, the open flags, and the back-press
                            // time.
                            Runtime.getRuntime().exit(0);

                        });
            }));
            builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
            builder.show();
        }catch (Exception e){e.printStackTrace();}
    }

    // Three minutes without user interaction end the session
    private synchronized void startInactivityTimer() {
        // postDelayed queues one more copy on each call; onUserInteraction calls stop first, so
        // only one close stays pending.
        handler.postDelayed(inactivityRunnable, 180000);
    }

    private synchronized void stopInactivityTimer() {
        // Removes every pending copy of the runnable from this handler.
        handler.removeCallbacks(inactivityRunnable);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu gets no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each drawer id either replaces the content fragment, starts another activity, or runs
        // logout; an unmatched id just falls through to closing the drawer.
        int id = item.getItemId();

        if (id == R.id.home) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new HomeFragment());
            transaction.commit();
            // Keeps the bottom bar on the home tab, so it matches the content shown from the
            // drawer.
            bottomNavigation.setSelectedItemId(R.id.navigation_home);

        } else if (id == R.id.nav_share) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new CreditsFragment());
            transaction.commit();
        } else if (id == R.id.nav_send) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new PolicyFragment());
            transaction.commit();
        } else if (id == R.id.licences) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new LicensesFragment());
            transaction.commit();
        } else if (id == R.id.introduction) {
            Intent i = new Intent(Main.this, Introduction.class);
            startActivity(i);
            // Finishing Main here means back from Introduction does not return to this screen.
            finish();
        } else if (id == R.id.settings) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new SettingsFragment());
            transaction.commit();
        } else if (id == R.id.close) {
            logout();
        } else if (id == R.id.share) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The shared text carries a store link built from this package's name.
            i.putExtra(Intent.EXTRA_TEXT, "HIGHBOX, Don't save your passwords! : http://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(i, "INSTALL NOW"));
            // Returning here skips the drawer close below, so the drawer stays open behind the
            // chooser.
            return true;
        } else if (id == R.id.rateme) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // Opens the store page as its own document task and keeps it out of history.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // If no app handles the market scheme, the store web page opens in a browser
                // instead.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        } else if (id == R.id.sendfeedback) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new FeedbackFragment());
            transaction.commit();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // False tells the NavigationView not to mark the tapped item as selected.
        return false;
    }

    @Override
    public void onBackPressed() {
        // The fragment now in flcontent decides what back does: a box detail returns to the Pop
        // list, and the drawer pages and the maker return to Home. Anything else pops the back
        // stack or, at the root, takes two presses to exit.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.flcontent);
        if (f instanceof BoxDetailFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new PopFragment());
            transaction.commit();
        } else if (f instanceof CreditsFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new HomeFragment());
            transaction.commit();
        } else if (f instanceof LicensesFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new HomeFragment());
            transaction.commit();
        } else if (f instanceof PolicyFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new HomeFragment());
            transaction.commit();
        } else if (f instanceof MakerFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new HomeFragment());
            transaction.commit();
        } else if (f instanceof SettingsFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new HomeFragment());
            transaction.commit();
        } else if (f instanceof FeedbackFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new HomeFragment());
            transaction.commit();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            if (lastBackPressTime + 1000 > System.currentTimeMillis()) {
                finishAndRemoveTask();
                // Removing the task and then exiting ends the process, not just this activity.
                System.exit(0);
            } else {
                Toast.makeText(this, getString(R.string.press_one), Toast.LENGTH_SHORT).show();
            }
            // Updated on both branches, so each press opens a new one-second window.
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every interaction removes the pending close, so one left from before auto-close was
        // turned off does not fire. The guard skips the timer while AppState has no session.
        // Stopping before starting keeps one pending close.
        stopInactivityTimer();
        if (AppState.hasSessions() && AppState.getCurrentSession().getSettings().getAutoClose()) {
            startInactivityTimer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs =  PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is chosen before setContentView so the layout inflates in the right mode; only
        // the dark branch calls setTheme.
        if (prefs.getBoolean("dark_mode",false)){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            setTheme(R.style.AppTheme);
        }else {

            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        setContentView(R.layout.activity_main);
        setupViews();

        // Created on the main thread, so the close runs there. It posts a notification whose tap
        // reopens Splash in a cleared task, then ends the task and the process.
        handler = new Handler();
        inactivityRunnable = () -> {

            Intent intent = new Intent(Main.this, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 and flags 0. The intent's NEW_TASK and CLEAR_TASK flags make the tap
            // start over from Splash.
            PendingIntent pendingIntent = PendingIntent.getActivity(Main.this, 0, intent, 0);
            AppState.getCurrentSession().getDriveHelper()
                    .showNotification(pendingIntent, getString(R.string.service_close), getString(R.string.tap_to_continue));
            finishAndRemoveTask();
            System.exit(0);
        };

        // The first timer starts here because onUserInteraction runs only after a touch. Unlike
        // that method, this check does not call hasSessions first, so it expects AppState to hold
        // a current session.
        if (AppState.getCurrentSession().getSettings().getAutoClose()) {
            startInactivityTimer();
        }
        // Push is checked before Pop. If both flags are set, only openPush is cleared, so the next
        // creation opens Pop.
        if (openPush){
            openPush = false;
            bottomNavigation.setSelectedItemId(R.id.navigation_push);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new PushFragment());
            transaction.commit();
        }else if (openPop){
            openPop = false;
            bottomNavigation.setSelectedItemId(R.id.navigation_pop);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new PopFragment());
            transaction.commit();
        }else{
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flcontent, new HomeFragment());
            transaction.commit();
        }

    }


    /**
     * Sets up the toolbar and drawer toggle, fills the drawer header from the current session
     * (name, dark mode switch, and photo if any), then the bottom bar. A failure while filling the
     * header is printed and setup goes on. This must run before setupListeners, which uses
     * bottomNavigation and themeSwitch.
     */
    public void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the toggle icon match the drawer's current open or closed state.
        toggle.syncState();
        // A transparent scrim leaves the content undimmed while the drawer is open.
        drawer.setScrimColor(Color.TRANSPARENT);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps each icon's own colors.
        navigationView.setItemIconTintList(null);
        View header = null;
        try {
            header = navigationView.getHeaderView(0);
            TextView textName = header.findViewById(R.id.nameburguer);
            textName.setText(AppState.getCurrentSession().getAccount().getDisplayName());
            textName.setSelected(true);
            themeSwitch = header.findViewById(R.id.theme_switch);
            themeSwitch.setChecked(AppState.getCurrentSession().getSettings().getDarkMode());
            // Glide loads the account photo cropped to a circle, and only when the account has a
            // photo URL.
            if (AppState.getCurrentSession().getAccount().getPhotoUrl() != null) {
                ImageView photo = header.findViewById(R.id.imageView);
                Glide.with(this).load(AppState.getCurrentSession().getAccount().getPhotoUrl())
                        .apply(RequestOptions.circleCropTransform())
                        .into(photo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bottomNavigation = findViewById(R.id.navigation);
        bottomNavigation.setItemIconTintList(null);
        setupListeners();
    }

    /**
     * Expects setupViews to have assigned bottomNavigation and themeSwitch first.
     */
    public void setupListeners() {

        bottomNavigation.setOnNavigationItemSelectedListener(bottomNavListener);
        // The theme switch writes dark_mode to preferences and to the session settings, then
        // exports the profile and uploads it. Changing the default night mode makes AppCompat
        // recreate started activities, and onCreate then reads the saved value.
        themeSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                prefs.edit().putBoolean("dark_mode", true).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeDefault);
                AppState.getCurrentSession().getSettings().setDarkMode(true);
            } else {
                prefs.edit().putBoolean("dark_mode", false).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                AppState.getCurrentSession().getSettings().setDarkMode(false);
            }
            AppState.getCurrentSession().getSettings().exportProfile();
            DriveSync.uploadProfile(getApplicationContext());
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // hasSessions is checked before getCurrentSession. The pending close is removed only when
        // auto-close is on.
        if (AppState.hasSessions() && AppState.getCurrentSession().getSettings().getAutoClose()) {
            stopInactivityTimer();
        }
    }
    /**
     * Maps the three tab ids to new fragments in flcontent and returns true so the tab shows as
     * selected. Any other id returns false, leaving the selection unchanged.
     */
    private  final  BottomNavigationView.OnNavigationItemSelectedListener bottomNavListener =
            item -> {
                FragmentTransaction transaction;
                Fragment destination;
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        transaction = getSupportFragmentManager().beginTransaction();
                        destination = new HomeFragment();
                        break;
                    case R.id.navigation_pop:
                        transaction = getSupportFragmentManager().beginTransaction();
                        destination = new PopFragment();
                        break;
                    case R.id.navigation_push:
                        transaction = getSupportFragmentManager().beginTransaction();
                        destination = new PushFragment();
                        break;
                    default:
                        return false;
                }
                transaction.replace(R.id.flcontent, destination);
                transaction.commit();
                return true;
            };
}
