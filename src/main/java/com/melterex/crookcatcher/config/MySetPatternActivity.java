package com.melterex.crookcatcher.config;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melterex.crookcatcher.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Sets the app-lock pattern: the user taps at least 4 of the 9 dots in order, then the same
 * pattern again to confirm. A confirmed pattern is stored as its SHA-256 digest
 * ("key_app_lock_pattern") with the lock on ("key_app_lock"); leaving without one turns the lock
 * off, so the settings switch shows what was really set. Started with EXTRA_CHECK (by the start,
 * while the lock is on), it asks for the stored pattern instead: the right one answers RESULT_OK.
 */
public class MySetPatternActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "com.melterex.crookcatcher_preferences";
    private static final int MIN_CELLS = 4;
    public static final String EXTRA_CHECK = "check";

    /**
     * One digit per dot in tap order, which holds while the grid has at most ten dots. For
     * example, taps on dots 0, 1, 2, 5 give "0125".
     */
    private final StringBuilder pattern = new StringBuilder();
    private String firstPattern;
    private boolean saved = false;
    private boolean checking;

    private TextView message;
    private GridLayout grid;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pattern);

        message = findViewById(R.id.pattern_message);
        grid = findViewById(R.id.pattern_grid);
        next = findViewById(R.id.pattern_next);
        checking = getIntent().getBooleanExtra(EXTRA_CHECK, false);
        if (checking) message.setText(R.string.pattern_enter);

        for (int i = 0; i < grid.getChildCount(); i++) {
            final int cell = i;
            grid.getChildAt(i).setOnClickListener(v -> onCellTapped(cell, v));
        }
        findViewById(R.id.pattern_retry).setOnClickListener(v -> clearPattern());
        next.setOnClickListener(v -> onNext());
    }

    private void onCellTapped(int cell, View view) {
        // Each dot counts once, as on a drawn pattern.
        if (pattern.indexOf(String.valueOf(cell)) != -1) return;
        pattern.append(cell);
        view.setEnabled(false);
    }

    private void clearPattern() {
        pattern.setLength(0);
        for (int i = 0; i < grid.getChildCount(); i++) grid.getChildAt(i).setEnabled(true);
    }

    private void onNext() {
        // Checking skips the length rule: whatever was entered is compared with the stored digest.
        if (checking) {
            String stored = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("key_app_lock_pattern", null);
            // With no stored pattern, stored is null and equals is false, so the check can never
            // pass.
            if (digest(pattern.toString()).equals(stored)) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            message.setText(R.string.pattern_wrong);
            clearPattern();
            return;
        }
        // Too short counts as no pattern. In confirm mode firstPattern is kept, so the user
        // retries the confirmation.
        if (pattern.length() < MIN_CELLS) {
            message.setText(R.string.pattern_too_short);
            clearPattern();
            return;
        }
        if (firstPattern == null) {
            firstPattern = pattern.toString();
            message.setText(R.string.pattern_confirm);
            next.setText(R.string.pattern_confirm_button);
        } else if (firstPattern.equals(pattern.toString())) {
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("key_app_lock_pattern", digest(firstPattern))
                    .putBoolean("key_app_lock", true)
                    .apply();
            // Tells onPause that this finish leaves the lock on.
            saved = true;
            Toast.makeText(this, R.string.pattern_saved, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
            return;
        } else {
            // A wrong confirmation starts over with a new pattern.
            firstPattern = null;
            message.setText(R.string.pattern_mismatch);
            next.setText(R.string.pattern_continue);
        }
        clearPattern();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a real finish without a saved pattern turns the lock off; pausing for another app
        // keeps it. Checking never changes the setting.
        if (isFinishing() && !saved && !checking) {
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("key_app_lock", false).apply();
        }
    }

    static String digest(String pattern) {
        try {
            // The 32-byte digest as 64 lowercase hex characters, the form stored and compared in
            // onNext.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(pattern.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
