package com.melterex.crookcatcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melterex.crookcatcher.utilities.DriveUploadAllService;

/**
 * The cancel action of the upload-all notification: stops DriveUploadAllService, whose upload
 * loop ends after the file in progress.
 */
public class CancelDriveUploadAllReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Has no effect when the upload has already ended and the service is not running.
        context.stopService(new Intent(context, DriveUploadAllService.class));
    }
}
