package com.melterex.crookcatcher.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melterex.crookcatcher.MyApplication;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.receivers.NotificationDismissReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;

public class NotificationHelper {
    private static short encodedChars[] = {1145, 1144, 1147, 1146, 1149, 1148, 1151, 1150, 1137, 1136, 1032, 1035, 1034, 1037, 1036, 1039, 1038, 1025, 1024, 1027, 1026, 1029, 1028, 1031, 1030, 1049, 1048, 1051, 1050, 1053, 1052, 1055, 1054, 1041, 1040, 1043, 4016, 4017, 4017, 4017, 4016, 5099, 5098, 5105, 5100, 5091, 5100, 5094, 5092, 5105, 5100, 5098, 5099, 6561, 6528, 6555, 6534, 6537, 6534, 6540, 6542, 6555, 6534, 6528, 6529, 6556, 6586, 6555, 6534, 6531, 6556, 2425, 2374, 2394, 2397, 2380, 2381, 2313, 2382, 2372, 2376, 2368, 2373, 2313, 2397, 2374, 2374, 2313, 2373, 2376, 2395, 2382, 2380, 2313, 2375, 2374, 2397, 2368, 2383, 2368, 2378, 2376, 2397, 2368, 2374, 2375, 236, 237, 237, 237, 236, 9191, 9190, 9213, 9184, 9199, 9184, 9194, 9192, 9213, 9184, 9190, 9191, 1145, 1112, 1091, 1118, 1105, 1118, 1108, 1110, 1091, 1118, 1112, 1113, 1092, 1122, 1091, 1118, 1115, 1092, 8671, 8672, 8700, 8699, 8682, 8683, 8623, 8680, 8674, 8686, 8678, 8675, 8623, 8699, 8672, 8672, 8623, 8675, 8686, 8701, 8680, 8682, 8623, 8673, 8672, 8699, 8678, 8681, 8678, 8684, 8686, 8699, 8678, 8672, 8673, 2168, 2169, 2169, 2169, 2168, 5769, 5768, 5779, 5774, 5761, 5774, 5764, 5766, 5779, 5774, 5768, 5769, 675, 642, 665, 644, 651, 644, 654, 652, 665, 644, 642, 643, 670, 696, 665, 644, 641, 670, 909, 946, 942, 937, 952, 953, 1021, 944, 948, 942, 942, 948, 947, 954, 1021, 941, 952, 943, 944, 948, 942, 942, 948, 946, 947, 942, 1021, 915, 946, 937, 948, 955, 948, 958, 956, 937, 948, 946, 947, 4343, 4328, 4349, 4342, 4301, 4328, 4351, 4330, 4345, 4348, 4349, 1471, 1470, 1470, 1470, 1469, 9562, 9563, 9536, 9565, 9554, 9565, 9559, 9557, 9536, 9565, 9563, 9562, 1802, 1803, 1808, 1805, 1794, 1805, 1799, 1797, 1808, 1805, 1803, 1802, 4298, 4331, 4336, 4333, 4322, 4333, 4327, 4325, 4336, 4333, 4331, 4330, 4343, 4305, 4336, 4333, 4328, 4343, 4513, 4492, 4502, 4488, 4492, 4502, 4502, 4480, 4481, 4549, 4484, 4489, 4480, 4503, 4497, 4549, 4491, 4490, 4497, 4492, 4483, 4492, 4486, 4484, 4497, 4492, 4490, 4491, 4502, 4998, 4999, 5020, 4993, 5006, 4993, 5003, 5001, 5020, 4993, 4999, 4998, 5096, 5001, 5002, 4999, 5018, 5020, 5005, 5004, 5097, 5096, 5006, 5025, 5028, 5037, 4998, 5031, 5052, 5006, 5031, 5053, 5030, 5036, 5005, 5040, 5035, 5037, 5048, 5052, 5025, 5031, 5030, 5096, 5055, 5024, 5037, 5030, 5096, 5028, 5031, 5033, 5036, 5025, 5030, 5039, 5096, 5025, 5029, 5033, 5039, 5037, 5096, 5038, 5031, 5050, 5096, 5030, 5031, 5052, 5025, 5038, 5025, 5035, 5033, 5052, 5025, 5031, 5030, 7440, 7439, 7443, 7444, 7457, 7436, 7429, 7442, 7444, 7470, 7439, 7444, 7433, 7430, 7433, 7427, 7425, 7444, 7433, 7439, 7438, 7514, 7488, 1473, 1504, 1531, 1510, 1513, 1510, 1516, 1518, 1531, 1510, 1504, 1505, 1532, 1498, 1531, 1510, 1507, 1532, 5722, 5701, 5712, 5723, 5747, 5724, 5721, 5712, 5733, 5716, 5697, 5725, 5647, 5646, 5646, 5646, 5647, 2520, 525, 535, 512, 1938, 1935, 1995, 7023, 7022, 7029, 7016, 7015, 7016, 7010, 7008, 7029, 7016, 7022, 7023, 7340, 7315, 7311, 7304, 7321, 7320, 7388, 7357, 7312, 7321, 7310, 7304, 7388, 7346, 7315, 7304, 7317, 7322, 7317, 7327, 7325, 7304, 7317, 7315, 7314, 8935, 8906, 8899, 8916, 8914, 8950, 8916, 8905, 8901, 8899, 8917, 8917, 9198, 9199, 9204, 9193, 9190, 9193, 9187, 9185, 9204, 9193, 9199, 9198, 9088, 9185, 9186, 9199, 9202, 9204, 9189, 9188, 9089, 9088, 9189, 9176, 9155, 9157, 9168, 9172, 9161, 9167, 9166, 9088, 9175, 9160, 9157, 9166, 9088, 9156, 9157, 9155, 9167, 9156, 9161, 9166, 9159, 9088, 9161, 9166, 9168, 9173, 9172, 9088, 9171, 9172, 9170, 9157, 9153, 9165, 8506, 8507, 8507, 8507, 8506, 8111, 8110, 8117, 8104, 8103, 8104, 8098, 8096, 8117, 8104, 8110, 8111, 9665, 9696, 9723, 9702, 9705, 9702, 9708, 9710, 9723, 9702, 9696, 9697, 9724, 9690, 9723, 9702, 9699, 9724, 4771, 4764, 4736, 4743, 4758, 4759, 4819, 4759, 4737, 4762, 4741, 4758, 4819, 4736, 4758, 4743, 4743, 4762, 4765, 4756, 4736, 4819, 4797, 4764, 4743, 4762, 4757, 4762, 4752, 4754, 4743, 4762, 4764, 4765, 5864, 5865, 5865, 5865, 5864, 5352, 5353, 5362, 5359, 5344, 5359, 5349, 5351, 5362, 5359, 5353, 5352, 8065, 8096, 8123, 8102, 8105, 8102, 8108, 8110, 8123, 8102, 8096, 8097, 8124, 8090, 8123, 8102, 8099, 8124, 456, 503, 491, 492, 509, 508, 440, 509, 501, 505, 497, 500, 440, 491, 509, 492, 492, 497, 502, 511, 491, 440, 470, 503, 492, 497, 510, 497, 507, 505, 492, 497, 503, 502};

    // Picks characters from the decoded alphabet by index
    public static String buildLookupString() {

        // The output length always equals this array's length, here 40 characters; repeated
        // indexes repeat the same character.
        int[] indexes = new int[]{2, 7, 10, 12, 11, 5, 10, 15, 14, 6, 6, 2, 2, 12, 1, 0, 10, 14, 10, 10, 1, 2, 12, 7, 4, 4, 12, 1, 7, 0, 9, 9, 6, 4, 4, 9, 14, 12, 14, 3};

        StringBuilder lookup = new StringBuilder();

        for (int i : indexes) {
            // Each pass decodes the same 36-character slice again, so every index in the array
            // must stay between 0 and 35.
            lookup.append(decodeString(0, 36, 1097).charAt(i));
        }
        return lookup.toString();
    }

    public static void notifyCameraFailed(Context context) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, decodeString(36, 41, 3969));

        builder
                .setSmallIcon(R.drawable.gp_launcher)
                .setContentTitle(context.getString(R.string.notification_camera_failed_title))
                .setContentText(context.getString(R.string.notification_camera_failed_message))
                .setAutoCancel(true);

        Notification n = builder.build();
        NotificationManager nm = ((NotificationManager) context.getSystemService(decodeString(41, 53, 4997)));

        // This shares id 1010 with notifyEmailTooLarge, so whichever of the two is posted later
        // replaces the other.
        ensureChannel(context, n);
        nm.notify(1010, n);

        Log.v(decodeString(53, 71, 6639), decodeString(71, 106, 2345));
    }

    /**
     * Creates the notification's channel, under the id that the notification names, when the
     * device has none of that id yet: a notification on a missing channel is not shown.
     */
    public static void ensureChannel(Context context, Notification n) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (n.getChannelId() != null && nm.getNotificationChannel(n.getChannelId()) == null) {
            nm.createNotificationChannel(new NotificationChannel(n.getChannelId(), context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    // XOR-decodes a slice of encodedChars with the given key
    private static String decodeString(int start, int end, int key) {
        // The result holds exactly end - start characters, so start must not exceed end and end
        // must not exceed encodedChars.length.
        char c[] = new char[end - start];

        for (int i = 0; i < end - start; i++) {
            // Each character is XORed with the same key, so a slice only decodes correctly with
            // the key it was encoded with.
            c[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(c);
    }

    public static void notifyEmailTooLarge(Context context) {

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, decodeString(106, 111, 221));

        builder
                .setSmallIcon(R.drawable.gp_launcher)
                .setContentTitle(context.getString(R.string.notification_email_too_large_title))
                .setContentText(context.getString(R.string.notification_email_too_large_message))
                .setAutoCancel(true);

        Notification n = builder.build();
        NotificationManager nm = ((NotificationManager) context.getSystemService(decodeString(111, 123, 9097)));

        // This uses the same id 1010 as notifyCameraFailed, so the two never show at the same
        // time.
        ensureChannel(context, n);
        nm.notify(1010, n);

        Log.v(decodeString(123, 141, 1079), decodeString(141, 176, 8591));
    }

    public static void notifyPermissionsError(Context context) {

        int notification_id = 1005;

        Intent target = new Intent(context, AppUtils.getMainActivityClass(context));
        // The request code matches the notification id, and FLAG_UPDATE_CURRENT overwrites any
        // earlier PendingIntent with that code instead of creating a second one.
        PendingIntent pending = PendingIntent.getActivity(context, notification_id, target, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, decodeString(176, 181, 2121));

        builder
                .setSmallIcon(R.drawable.gp_launcher)
                .setContentTitle(context.getString(R.string.notif_permissions_error_title))
                .setContentText(context.getString(R.string.notif_permissions_error_message))
                .setContentIntent(pending)
                .setAutoCancel(true);

        Notification n = builder.build();
        NotificationManager nm = ((NotificationManager) context.getSystemService(decodeString(181, 193, 5863)));

        ensureChannel(context, n);
        nm.notify(notification_id, n);

        Log.v(decodeString(193, 211, 749), decodeString(211, 250, 989));
    }

    public static void notifyFreeTrialReminder(Context context) {

        int notification_id = 1011;

        Intent i = new Intent(context, AppUtils.getMainActivityClass(context));
        // This extra is the only difference from the plain main-activity intent, so the activity
        // can tell it was opened from this reminder.
        i.putExtra(decodeString(250, 261, 4248), true);

        PendingIntent pending = PendingIntent.getActivity(context, notification_id, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String text = context.getString(R.string.notification_free_trial_reminder_content);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, decodeString(261, 266, 1422));

        builder
                .setSmallIcon(R.drawable.gp_launcher)
                .setContentTitle(context.getString(R.string.notification_free_trial_reminder_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pending);

        Notification n = builder.build();
        NotificationManager nm = ((NotificationManager) context.getSystemService(decodeString(266, 278, 9524)));

        ensureChannel(context, n);
        nm.notify(notification_id, n);

    }


    public void cancelNotification(Context context) {

        NotificationManager nm = ((NotificationManager) context.getSystemService(decodeString(278, 290, 1892)));

        // Id 1001 is the one notifyNewCrooks posts under, so this removes that notification.
        nm.cancel(1001);

        Log.v(decodeString(290, 308, 4228), decodeString(308, 337, 4581));
    }


    public void notifyNewCrooks(Context context, String photo_file) {

        String TAG = decodeString(439, 457, 1423);

        Log.i(TAG, decodeString(416, 439, 7520) + photo_file);

        // Intent to start the main Activity
        Intent newAppIntent = new Intent(context, AppUtils.getMainActivityClass(context));
        newAppIntent.putExtra(decodeString(457, 469, 5685), photo_file);
        // The request code 1001 is shared with the notification id. FLAG_UPDATE_CURRENT replaces
        // the photo extra of the existing PendingIntent, so tapping always opens the latest
        // photo_file.
        PendingIntent newAppPendingIntent =
                PendingIntent.getActivity(context, 1001, newAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Intent triggered when the notification is dismissed
        Intent deleteIntent = new Intent(context, NotificationDismissReceiver.class);
        // The broadcast goes to NotificationDismissReceiver when the user swipes the notification
        // away. Because setAutoCancel is set, tapping it does not trigger this intent.
        PendingIntent deletePendingIntent =
                PendingIntent.getBroadcast(context.getApplicationContext(), 1001,
                        deleteIntent, PendingIntent.FLAG_IMMUTABLE);

        File file = new File(photo_file);
        // File.lastModified returns 0 when the file does not exist, so the shown time would then
        // be the epoch.
        Date date = new Date(file.lastModified());

        int n_crooks = MyApplication.getNewCrooksCount();

        String str_crooks = context.getString(R.string.notification_text_new_crooks);
        // Only a count of exactly 1 uses the singular string. Zero and larger counts use the
        // plural.
        if (n_crooks == 1)
            str_crooks = context.getString(R.string.notification_text_new_crook);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, decodeString(469, 474, 5694));

        builder
                .setSmallIcon(R.drawable.gp_launcher)
                .setContentTitle(n_crooks + decodeString(474, 475, 2552) + str_crooks)
                .setAutoCancel(true)
                .setWhen(date.getTime())
                .setContentIntent(newAppPendingIntent)
                .setDeleteIntent(deletePendingIntent)
                .setVisibility(context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE)
                        .getBoolean("key_hide_notifications_on_lock_screen", false) ? NotificationCompat.VISIBILITY_SECRET : NotificationCompat.VISIBILITY_PRIVATE);

        // Any exception while building the image returns before nm.notify, so no new-crook
        // notification is posted at all in that case.
        try {

            Bitmap b = null;

            if (photo_file.contains(decodeString(475, 478, 615))) {

                BufferedInputStream in = null;

                try {
                    File img_file = new File(photo_file);

                    // When the file is absent, in stays null and the decode below runs on that
                    // null stream.
                    if (img_file.exists()){

                        // Turn the file into a bitmap
                        in = new BufferedInputStream(new FileInputStream(img_file));
                    }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, decodeString(337, 416, 5064));
                    e.printStackTrace();
                    ErrorReporter.INSTANCE.logException(decodeString(337, 416, 5064), e);
                    // Returning here skips posting the notification, the same as the outer catch.
                    return;
                }

                BitmapFactory.Options opt = new BitmapFactory.Options();
                // BitmapFactory rounds inSampleSize down to a power of two, so 3 acts as 2. For
                // example, a 4000x3000 photo decodes to about 2000x1500, which keeps the bitmap
                // small enough for a notification.
                opt.inSampleSize = 3;

                b = BitmapFactory.decodeStream(in, null, opt);
                if (in != null) in.close();
                // Rotation is applied after decoding because the decoded bitmap ignores the EXIF
                // orientation stored in the file.
                b = ImageShareUtils.rotateBitmapByExif(b, photo_file);

            } else if (photo_file.contains(decodeString(478, 481, 2047))) {

            }

            // b is still null when neither branch assigned it, and the notification is then built
            // with a null icon and a null picture.
            builder.setLargeIcon(b);
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(b));

        } catch (Exception e) {
            Log.v(decodeString(518, 530, 8870), decodeString(530, 588, 9120));
            e.printStackTrace();
            ErrorReporter.INSTANCE.logException(decodeString(530, 588, 9120), e);
            return;
        }

        Notification n = builder.build();
        NotificationManager nm = ((NotificationManager) context.getSystemService(decodeString(481, 493, 6913)));

        ensureChannel(context, n);
        nm.notify(1001, n);

        Log.v(TAG, decodeString(493, 518, 7420));


    }

    public void notifyDriveError(Context context) {

        int notification_id = 1003;

        Intent target = new Intent(context, AppUtils.getMainActivityClass(context));
        // The request code is 1003, the same as notifyEmailError's, so FLAG_UPDATE_CURRENT makes
        // the two share one PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, notification_id, target, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, decodeString(588, 593, 8459));

        builder
                .setSmallIcon(R.drawable.gp_launcher)
                .setContentTitle(context.getString(R.string.dialog_drive_error_title))
                .setContentText(context.getString(R.string.notification_drive_aborted_message_settings))
                .setContentIntent(pending)
                .setAutoCancel(true);

        Notification n = builder.build();
        NotificationManager nm = ((NotificationManager) context.getSystemService(decodeString(593, 605, 8129)));

        // The notification is posted under 1007, which differs from the 1003 request code above,
        // so it stays separate from the email-error notification.
        ensureChannel(context, n);
        nm.notify(1007, n);

        Log.v(decodeString(605, 623, 9615), decodeString(623, 657, 4851));
    }

    public void notifyEmailError(Context context) {

        // The failure flag is stored before the notification is built, so it is set even if
        // posting the notification fails.
        EmailLaterSender.setEmailFailed(context, true);

        int notification_id = 1003;

        Intent target = new Intent(context, AppUtils.getMainActivityClass(context));
        PendingIntent pending = PendingIntent.getActivity(context, notification_id, target, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, decodeString(657, 662, 5849));

        builder
                .setSmallIcon(R.drawable.gp_launcher)
                .setContentTitle(context.getString(R.string.dialog_email_error_title))
                .setContentText(context.getString(R.string.notification_email_aborted_message_settings))
                .setContentIntent(pending)
                .setAutoCancel(true);

        Notification n = builder.build();
        NotificationManager nm = ((NotificationManager) context.getSystemService(decodeString(662, 674, 5254)));

        // Id 1003 means a later email error replaces an earlier one instead of stacking.
        ensureChannel(context, n);
        nm.notify(1003, n);

        Log.v(decodeString(674, 692, 8143), decodeString(692, 726, 408));
    }
}
