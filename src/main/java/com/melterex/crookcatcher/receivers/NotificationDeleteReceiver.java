package com.melterex.crookcatcher.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.melterex.crookcatcher.MyApplication;
import com.melterex.crookcatcher.R;

import java.io.File;

/**
 * The intent action carries the file path of the photo to delete.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("AlertService", "onReceive: ");
        if (intent != null && intent.getAction() != null) {
            final File photoFile = new File(intent.getAction());
            // Notifications 1001 and 1002 and the new-crooks count are cleared only when the file
            // was actually removed. A failed delete still shows a notification, with the
            // unknown-error title.
            boolean wasDeleted = photoFile.delete();

            if (wasDeleted) {
                Log.i("NotificationsDeleteRec", "Crook was deleted from notification");
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1001);
                notificationManager.cancel(1002);
                MyApplication.setNewCrooksCount(0);
            }

            showDeleteNotification(context, wasDeleted);
        }
    }

    private void showDeleteNotification(Context context, boolean wasDeleted) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.gp_launcher).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true);
        if (wasDeleted) {
            builder.setContentTitle("Crook " + context.getString(R.string.deleted));
        } else {
            builder.setContentTitle(context.getString(R.string.error_unknown));
        }

        final Notification notification = builder.build();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing id 1006 means repeated deletions replace one confirmation instead of stacking.
        notificationManager.notify(1006, notification);

        // Remove the confirmation notification after two seconds
        Handler handler = new Handler();
        // new Handler() uses the looper of the calling thread, which is the main thread inside
        // onReceive.
        handler.postDelayed(new Runnable() {

            public void run() {

                notificationManager.cancel(1006);
            }

        }, 2000);

    }
}
