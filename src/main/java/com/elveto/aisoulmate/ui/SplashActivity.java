/*
 * Launcher screen: 800 ms after creation it starts login when App has no token, gender selection
 * when no gender is chosen yet, or else the main screen, and then finishes itself.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.R;

/**
 * The launcher: shows the logo briefly, then opens login (no token), gender selection (token but
 * no gender chosen yet) or the main screen.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so route() runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler.postDelayed(this::route, 800);
    }

    private void route() {
        App app = App.getInstance();
        Class<?> next;
        if (!app.isLoggedIn()) {
            next = LoginActivity.class;
        } else if (!app.hasSelectedGender()) {
            next = GenderSelectActivity.class;
        } else {
            next = MainActivity.class;
        }
        startActivity(new Intent(this, next));
        // Finishing removes the splash from the back stack, so Back from the next screen leaves
        // the app.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending route() so that a splash destroyed within 800 ms starts no screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
