/*
 * Shows the splash layout for 400 ms, then opens Start and finishes. Before super.onCreate it
 * applies the saved dark_mode choice to the night mode and theme, and the launch action Push or
 * Pop sets Main's matching static flag so Main opens that tab.
 */
package com.zalrelia.danielrosillo.bookmanager.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.zalrelia.danielrosillo.bookmanager.R;

public class Splash extends AppCompatActivity {

    private final int splashDelay = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("dark_mode",false)){

            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            setTheme(R.style.AppTheme);
        }else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The action is matched exactly and is case-sensitive; any other action, or none, leaves
        // both flags as they were.
        if ("Push".equals(getIntent().getAction())) Main.openPush = true;
        if ("Pop".equals(getIntent().getAction()))Main.openPop = true;

        new Handler().postDelayed(() -> {
            Intent intent = new Intent(Splash.this, Start.class);
            startActivity(intent);
            finish();
        },splashDelay);
    }
}
