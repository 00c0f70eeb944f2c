package com.melterex.crookcatcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SHELL: placeholder so that the build compiles; its issue writes the real receiver.
public class CancelDriveUploadAllReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
