package com.melterex.crookcatcher.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.UserHandle;
import android.util.Log;

import com.melterex.crookcatcher.alert.SoundService;
import com.melterex.crookcatcher.utilities.AppUtils;

import app.data2.EventDatabase;

/**
 * The device admin: the system tells it of every failed and successful unlock. It counts the
 * failed attempts since the last successful unlock and starts the capture service when the count
 * reaches the limit: the number of attempts set with break-in detection on, else the first one;
 * with recurring alerts on, every further attempt captures again.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    private static final String TAG = "AdminReceiver";

    /**
     * The app's settings; before the first unlock after a boot they can't be read, and the
     * device-protected ones (holding only the count) stand in.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (AppUtils.isPrefsUnavailable(context)) {
            return AppUtils.getDeviceProtectedPrefs(context);
        }
        return context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        EventDatabase.Companion.insertEvent(EventDatabase.EventType.APP_ACTIVATED, context);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        EventDatabase.Companion.insertEvent(EventDatabase.EventType.APP_DEACTIVATED, context);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent, UserHandle user) {
        SharedPreferences prefs = getPrefs(context);

        // The count goes up before the limit is read, so with a limit of 3 the third failure is
        // the one that captures.
        int attempts = prefs.getInt("key_failed_unlock_count", 0) + 1;
        prefs.edit().putInt("key_failed_unlock_count", attempts).apply();

        int limit = 1;
        // Before the first unlock after a boot, the device-protected prefs hold no settings. This
        // then reads false and the first failure captures.
        if (prefs.getBoolean("key_detect_break_in", false)) {
            // The setting is stored as a string; the default "1" makes the first failure capture.
            limit = Integer.parseInt(prefs.getString("key_failsnum", "1"));
        }
        Log.i(TAG, "Failed unlock " + attempts + " of " + limit);

        // With limit 3: attempt 3 captures, and 4, 5 and later capture only with recurring alerts
        // on. Without them nothing more happens until a successful unlock resets the count.
        if (attempts == limit || (attempts > limit && prefs.getBoolean("key_recurring_alerts", false))) {
            // Null without the camera permission: the user has been told.
            Class service = AppUtils.getCameraServiceClass(context);
            if (service != null) {
                AppUtils.startServiceSafely(context, new Intent(context, service));
            }
        }
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent, UserHandle user) {
        // Back to zero, so the next failed attempt starts a new count toward the limit.
        getPrefs(context).edit().putInt("key_failed_unlock_count", 0).apply();
        // The owner is back: the alarm stops.
        context.stopService(new Intent(context, SoundService.class));
    }
}
