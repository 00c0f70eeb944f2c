package com.melterex.crookcatcher.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melterex.crookcatcher.R;

/**
 * The message that the capture service shows over the lock screen after a failed unlock when that
 * action is on: the title, text and button text of the message settings.
 */
public class AlertMessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same window flags as the fake home screen, so the message shows over the lock
        // screen.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        SharedPreferences prefs = CameraService.getPrefs(this);
        // Each text falls back to its string resource while unset. The button has no listener and
        // only dismisses, and any dismissal, back included, finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(prefs.getString("key_lock_dialog_title", getString(R.string.config_message_title_default)))
                .setMessage(prefs.getString("key_lock_dialog_message", getString(R.string.config_message_message_default)))
                .setPositiveButton(prefs.getString("key_lock_dialog_buttontext", getString(R.string.config_message_button_default)), null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
