package com.melterex.crookcatcher;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melterex.crookcatcher.receivers.NotificationDismissReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Handles the creation / removal of notifications.
 */
public class NotificationsHandler {

    /**
     * Posts the intruder alert with the photo at imagePath. Returns false and records an analytics
     * exception if the photo cannot be opened or decoded.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean postAlertNotification(Context context, String imagePath) {
        Bitmap pictureBitmap = null;

        /*
         * Creates an intent representing an action to launch MainActivity when the notification is tapped.
		 */
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("openFilePath", imagePath); // send path to find the picture to open in MainActivity
        // Tapping and the notification ID share the value 1234001. FLAG_UPDATE_CURRENT replaces
        // the openFilePath extra, so the notification opens the newest photo.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1234001, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        /*
         * Creates an intent representing an action to handle notification deletion
         */
        Intent deleteIntent = new Intent(context, NotificationDismissReceiver.class);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1234001, deleteIntent, 0);

        /**
         * Generate notification image
         */

        File photo = new File(imagePath);
        // For a missing file, lastModified returns 0, so the timestamp becomes the epoch.
        Date photoCreatedDate = new Date(photo.lastModified());

        try {
            InputStream fis = null;

            try {
                File f = new File(imagePath);
                // When the file does not exist, fis stays null and the null stream is passed to
                // decodeStream.
                if (f.exists()) {
                    fis = new BufferedInputStream(new FileInputStream(f));
                }
            } catch (FileNotFoundException e) {
                Log.e("NotificationsHandler", "NOTIFICATION ABORTED! FileNotFoundException when loading image for notification");
                e.printStackTrace();
                AnalyticsUtils.trackException((MyApplication) context.getApplicationContext(), false,
                        "NOTIFICATION ABORTED! FileNotFoundException when loading image for notification", e);
                return false;
            }

            pictureBitmap = BitmapFactory.decodeStream(fis);
            if (fis != null)
                fis.close();
            // A missing or undecodable photo aborts the notification like a decoding exception.
            if (pictureBitmap == null)
                throw new IOException("Image could not be decoded");
        } catch (Exception e) {
            Log.v("myTag", "NOTIFICATION ABORTED! Exception when decoding input stream");
            e.printStackTrace();
            AnalyticsUtils.trackException((MyApplication) context.getApplicationContext(), false,
                    "NOTIFICATION ABORTED! Exception when decoding input stream", e);
            return false;
        }

        // Get number of pending notifications to display in notification title
        int numberOfPendingNotification = MyApplication.getPendingNotificationsCount();

        // Get notification title
        String text_newCrooks = context.getString(R.string.mult_new_crooks); // new crooks...
        // The title reads like "3 new crooks". The singular string is used only for exactly 1; a
        // count of 0 uses the plural form.
        if (numberOfPendingNotification == 1) {
            text_newCrooks = context.getString(R.string.notification_text_single);// new crook
        }

		/*
		 * Creates the notification builder
		 */
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentTitle(numberOfPendingNotification + " "
                + text_newCrooks).setSmallIcon(R.drawable.icon_notification).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true)
                .setWhen(photoCreatedDate.getTime()).setContentIntent(resultPendingIntent).setDeleteIntent(deletePendingIntent);

        // Build notification with expandable content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The expanded style shows the full photo. Below Jelly Bean it falls back to a large
            // icon.
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(pictureBitmap);
            mBuilder.setStyle(bigPictureStyle);
        } else { // Build normal notification
            mBuilder.setLargeIcon(pictureBitmap);
        }

        // Build and issue the notification.
        Notification notification = mBuilder.build();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID means each new alert replaces the previous one rather than stacking, so the
        // title count is the only record of earlier alerts.
        mNotificationManager.notify(1234001, notification);

        Log.v("NotificationsHandler", "Posted Notification");

        return true;
    }

    /**
     * A notification to show the progress of the processing gallery pictures task.
     *
     * @param context the current context
     * @return true if notification has been posted to manager
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean postProgressNotification(Context context, int progressStatus) {
        String title = "Working";
        String text = "CrookCatcher is processing images";

        // 1 means checking the gallery and 2 means processing found photos. Any other value keeps
        // the hard-coded English "Working" text.
        switch (progressStatus) {
            case 1:
                title = context.getString(R.string.checking_for_missed_photos);
                text = context.getString(R.string.checking_gallery);
                break;
            case 2:
                title = context.getString(R.string.discovered_photos);
                text = context.getString(R.string.processing_photos);
                break;
            default:
                break;
        }

		/*
		 * Creates the notification builder
		 */
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentTitle(title).setContentText(text)
                .setSmallIcon(R.drawable.icon_notification).setPriority(Notification.PRIORITY_DEFAULT);

        // Build and issue the notification.
        Notification notification = mBuilder.build();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Shares ID 1234002 with dismissProgressNotification; the two must stay in step. The
        // notification is not auto-cancelled, so it stays until that dismiss call.
        mNotificationManager.notify(1234002, notification);

        Log.v("NotificationsHandler", "Posted Progress Notification");

        return true;
    }

    public void dismissProgressNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(1234002);
        Log.v("NotificationsHandler", "Dismissed Progress Notification");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean postErrorNotification(Context context, String title, String text) {
        String msg = "";
        Intent dialogIntent = null;
        PendingIntent pendingDialogIntent = null;

        // Reads the app's default preference file. Analytics is treated as on when the key has
        // never been set.
        SharedPreferences prefs = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
        boolean analyticsON = prefs.getBoolean("key_analytics", true);

        if (analyticsON) {
            msg = context.getString(R.string.aborting_know_problem);
        } else {
            msg = context.getString(R.string.aborting_unknown_problem);
        }

        dialogIntent = new Intent(context, DialogActivity.class);
        dialogIntent.putExtra("title", context.getString(R.string.error));
        dialogIntent.putExtra("message", msg);
        dialogIntent.putExtra("buttonText", context.getString(2131230801));

        // Request code 1234003 with FLAG_UPDATE_CURRENT means only one error dialog intent exists
        // at a time; its extras are overwritten by the latest error.
        pendingDialogIntent = PendingIntent.getActivity(context, 1234003, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/*
		 * Creates the notification builder
		 */
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentTitle(title).setContentText(text)
                .setSmallIcon(R.drawable.icon_notification).setPriority(Notification.PRIORITY_DEFAULT).setContentIntent(pendingDialogIntent)
                .setAutoCancel(true);

        // Build and issue the notification.
        Notification notification = mBuilder.build();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(1234003, notification);

        Log.v("NotificationsHandler", "Posted error Notification");

        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean postEmailSettingsNotification(Context context, String title, String text) {

        // The dialog shows the caller's text followed by a blank line and the fix-settings hint,
        // while the notification itself shows only the text.
        String msg = text + "\n\n" + context.getString(R.string.please_fix_email_settings_1);

        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra("title", context.getString(R.string.error));
        intent.putExtra("message", msg);
        intent.putExtra("buttonText", context.getString(R.string.button_email_settings));

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1234004, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		/*
		 * Creates the notification builder
		 */
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentTitle(title).setContentText(text)
                .setSmallIcon(R.drawable.icon_notification).setPriority(Notification.PRIORITY_DEFAULT).setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Build and issue the notification.
        Notification notification = mBuilder.build();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(1234004, notification);

        Log.v("NotificationsHandler", "Posted email settings Notification");

        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean postEmailSendLaterNotification(Context context) {
        String title = context.getString(R.string.send_later);
        String text = context.getString(R.string.no_connection_will_send_later);

		/*
		 * Creates the notification builder
		 */
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentTitle(title).setContentText(text)
                .setSmallIcon(R.drawable.icon_notification).setPriority(Notification.PRIORITY_DEFAULT);

        // Build and issue the notification.
        Notification notification = mBuilder.build();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Shares ID 1234005 with dismissEmailSendLaterNotification, which must be called once the
        // send finishes.
        mNotificationManager.notify(1234005, notification);

        Log.v("NotificationsHandler", "Posted email send later Notification");

        return true;
    }

    public void dismissEmailSendLaterNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(1234005);
        Log.v("NotificationsHandler", "Dismissed email send later Notification");
    }

    /**
     * Static, unlike the other posting methods, so it can be called without an instance. It only
     * opens MainActivity.
     */
    public static boolean postPermissionsErrorNotification(Context context) {

		/*
		 * Creates an intent representing an action
		 */

        Intent resultIntent = new Intent(context, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1234006, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentTitle(context.getString(R.string.error_title))
                .setContentText(context.getString(R.string.missing_permissions_body)).setSmallIcon(R.drawable.icon_notification)
                .setPriority(Notification.PRIORITY_DEFAULT).setAutoCancel(true).setContentIntent(resultPendingIntent);

        // Build and issue the notification.
        Notification notification = mBuilder.build();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(1234006, notification);

        Log.v("NotificationsHandler", "Posted missing permissions Notification");

        return true;
    }


}
