/*
 * Shows the introduction pages in a ViewPager. When a session exists and has auto-close enabled,
 * the app closes after three minutes without user interaction, and each interaction restarts that
 * timer. When the timer fires, it posts a notification whose tap opens Splash in a fresh task,
 * then ends the task and exits the process. With no fragment back stack, a second back press
 * within one second opens Main, and the activity finishes itself whenever it stops.
 */
package com.zalrelia.danielrosillo.bookmanager.views;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.backup.AppState;

import com.zalrelia.danielrosillo.bookmanager.R;
import com.zalrelia.danielrosillo.bookmanager.tools.IntroPagerAdapter;

public class Introduction extends AppCompatActivity {
    /**
     * Static, so the double-press window carries across instances of this activity.
     */
    private static long lastBackPressTime;
    /**
     * handler and idleRunnable must already be set, which onCreate does only when auto-close is
     * on.
     */
    private synchronized void startIdleTimer () {

        // Three minutes without user interaction
        handler.postDelayed(idleRunnable, 180000);
    }

    private synchronized void stopIdleTimer() {

        handler.removeCallbacks(idleRunnable);
    }

    @Override
    public void onBackPressed() {

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

            super.onBackPressed();
        }
        else {

            // A second press within one second opens the main screen
            if (lastBackPressTime + 1000 > System.currentTimeMillis()) {

                Toast.makeText(this, getString(R.string.sigin_), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, Main.class));
            }
            else {

                Toast.makeText(this, getString(R.string.press_onece_to_exit), Toast.LENGTH_SHORT).show();
            }
            // Updated on every press, so the window runs from the latest press: presses at 0 ms
            // and 800 ms open Main, while presses at 0 ms and 1200 ms only repeat the toast.
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Static and replaced on each onCreate with auto-close on; the runnable holds the activity
     * that created it.
     */
    private static Handler handler;
    private static Runnable idleRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);

        ViewPager viewPager = findViewById(R.id.viwer);
        IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter(getApplicationContext(),this);
        viewPager.setAdapter(introPagerAdapter);

        if(AppState.hasSessions() && AppState.getCurrentSession().getSettings().getAutoClose()) {

            // The no-argument Handler binds to the current thread's Looper, the main thread in
            // onCreate, so the idle action runs on the UI thread.
            handler = new Handler();
            // On inactivity: notify the user, then close the app
            idleRunnable = () -> {

                Intent intent = new Intent(this, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent finishPendingIntent = PendingIntent.getActivity(this, 0, intent,0);
                AppState.getCurrentSession().getDriveHelper().showNotification(finishPendingIntent, getString(R.string.service_close), getString(R.string.tap_to_continue));

                // finishAndRemoveTask removes the task from recents, and System.exit then ends the
                // whole process.
                finishAndRemoveTask();
                System.exit(0);
            };
            startIdleTimer();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if(AppState.hasSessions() && AppState.getCurrentSession().getSettings().getAutoClose()) {

            // Cancels the pending idle close so it does not fire after this activity is destroyed.
            stopIdleTimer();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Finishing on every stop means that leaving this screen, e.g. via Home, drops it instead
        // of keeping it in the back stack.
        finish();
    }

    @Override
    public void onUserInteraction() {

        super.onUserInteraction();

        if(AppState.hasSessions() && AppState.getCurrentSession().getSettings().getAutoClose()) {

            // Removing and then re-posting moves the deadline to three minutes after this
            // interaction.
            stopIdleTimer();
            startIdleTimer();
        }
    }
}
