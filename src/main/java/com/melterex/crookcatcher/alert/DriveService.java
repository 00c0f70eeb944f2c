package com.melterex.crookcatcher.alert;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.DriveUploader;

/**
 * Foreground (dataSync) service that backs up an alert's files to Google Drive. Urgent alerts
 * upload their first file, others all their files; without a network the upload is handed to
 * DriveUploadLaterJobService with the same type (1 or 5).
 */
public class DriveService extends Service {

    private static final String EXTRA_ALERT = "alert";

    public static void start(Context context, Alert alert) {
        Intent intent = new Intent(context, DriveService.class);
        intent.putExtra(EXTRA_ALERT, alert);
        AppUtils.startServiceSafely(context, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.startAsForeground(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called again for every start command, not only on the first creation in onCreate.
        AppUtils.startAsForeground(this);
        Alert alert = intent == null ? null : (Alert) intent.getSerializableExtra(EXTRA_ALERT);
        if (alert == null) {
            Log.e("DriveService", "Started without an alert");
            // With the start id, the service stops only if no later start has come in since.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Type 1 is used for urgent alerts and uploads only the first file; 5 uploads them all. A
        // later upload gets the same type.
        int type = alert.isUrgent() ? 1 : 5;
        // Each start gets its own thread, so the network check and upload stay off the main
        // thread. Uploads of several alerts can overlap.
        new Thread(() -> {
            if (!AppUtils.isNetworkConnected(this)) {
                DriveUploader.scheduleUpload(this, type, alert, null);
            } else if (type == 1) {
                new DriveUploader(this).uploadFirstFile(alert);
            } else {
                new DriveUploader(this).uploadAllFiles(alert);
            }
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
