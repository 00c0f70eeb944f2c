package com.melterex.crookcatcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melterex.crookcatcher.MyApplication;

/**
 * Gets the new-captures notification's delete intent: once the user has swiped it away, the count
 * of new captures starts again from zero.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the count is reset here; no capture is removed.
        MyApplication.setNewCrooksCount(0);
    }
}
