package com.melterex.crookcatcher.utilities;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.receivers.CancelDriveUploadAllReceiver;

import java.util.List;

/**
 * This service uploads a list of files to Google Drive in the background and shows a progress notification
 * while running.
 */

public class DriveUploadAllService extends Service {

    private Context context;
    private DriveUploader uploader;
    private FirebaseAnalytics analytics;
    private volatile boolean cancelled = false;

    /**
     * Starts the upload of every captured picture and/or video, under the extras that
     * onStartCommand reads.
     */
    public static void start(Context context, boolean uploadPictures, boolean uploadVideos) {
        Intent intent = new Intent(context, DriveUploadAllService.class);
        intent.putExtra(decode(344, 354, -12404), uploadPictures);
        intent.putExtra(decode(354, 364, -1434), uploadVideos);
        AppUtils.startServiceSafely(context, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is promoted to the foreground in both onCreate and onStartCommand, using the
        // same id as the progress notification, so that updates reuse that one notification.
        AppUtils.promoteToForeground(this,1008);
        context = this;
        analytics = FirebaseAnalytics.getInstance(getApplication());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // This flag is only checked between files by the worker loop. An upload already in
        // progress runs to completion before the loop exits.
        cancelled = true;
        super.onDestroy();
        Log.i(decode(312, 333, -23418), decode(333, 344, -23846));
    }

    private void finishService() {
        Log.i(decode(0, 21, 9194), decode(21, 50, 8994));
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.promoteToForeground(this,1008);
        // The uploadPictures and uploadVideos values default to false, so an intent without extras
        // finds no files and the service stops.
        boolean uploadPictures = intent.getBooleanExtra(decode(344, 354, -12404), false);
        boolean uploadVideos = intent.getBooleanExtra(decode(354, 364, -1434), false);
        // File discovery and uploading run off the main thread. Each start launches its own
        // thread, so repeated starts can run uploads at the same time on the shared uploader.
        new Thread(() -> uploadAll(uploadPictures, uploadVideos)).start();

        // The service is not restarted after being killed, so an interrupted batch is not resumed.
        return (START_NOT_STICKY);
    }

    private void uploadAll(boolean uploadPictures, boolean uploadVideos) {

        // Get all files for the provided file types
        List<String> files = AppUtils.getAllFiles(context, uploadPictures, uploadVideos, false, true, false);
        for (String file : files) Log.i(decode(199, 220, 3290), decode(220, 226, 7910) + file);
        ErrorReporter.INSTANCE.logEvent(context, decode(226, 250, 8343));

        // Stop service if there are no files to upload
        if (files.isEmpty()) {
            Log.e(decode(199, 220, 3290), decode(250, 268, 6159));
            // Toasts must be posted to the main looper because this method runs on a worker
            // thread.
            new Handler(getMainLooper()).post(() -> Toast.makeText(context, decode(50, 68, 11), Toast.LENGTH_SHORT).show());
            finishService();
            return;
        }

        // Make sure the uploader is ready
        if (uploader == null) uploader = new DriveUploader(context);
        if (!uploader.isInitialized()) {
            new Handler(getMainLooper()).post(() -> Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show());
            finishService();
            return;
        }

        new Handler(getMainLooper()).post(() -> Toast.makeText(context, getString(R.string.uploading_d_files, files.size()), Toast.LENGTH_SHORT).show());

        String NOTIFICATION_CHANNEL_ID = decode(268, 273, 5912);
        Intent cancelIntent = new Intent(this, CancelDriveUploadAllReceiver.class);
        // FLAG_IMMUTABLE is required for pending intents on recent Android versions. Request code
        // 0 together with FLAG_UPDATE_CURRENT means all cancel taps resolve to the same pending
        // intent.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.uploading_all_crookcatcher_files))
                .setContentText(decode(273, 275, 9199) + files.size())
                .setSmallIcon(R.drawable.gp_launcher)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(files.size(), 0, false)
                .addAction(R.drawable.gp_launcher, getString(R.string.action_cancel), cancelPendingIntent);
        // The notification is posted only if the permission is granted. Uploading goes ahead
        // without it.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, decode(275, 312, 2781)) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(1008, builder.build());
        }

        // Upload files
        new Thread(() -> uploadFiles(files, builder, notificationManager)).start();

    }

    private void uploadFiles(List<String> files, NotificationCompat.Builder builder, NotificationManagerCompat notificationManager) {
        for (int i = 0; i < files.size(); i++) {
            // The progress bar is advanced before each upload starts, so it shows the file being
            // worked on. For example, with 3 files the second pass shows 2/3 while the second file
            // uploads.
            builder.setProgress(files.size(), i + 1, false);
            int n = i + 1;
            builder.setContentText(n + decode(68, 69, 2036) + files.size());
            builder.setOnlyAlertOnce(true);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);

            notificationManager.notify(1008, builder.build());

            String file = files.get(i);
            uploader.uploadFile(file);

            // The cancel check happens after each upload, so at least one file is always uploaded
            // once the loop starts. Cancelling skips the completion notification and toast.
            if(cancelled) {
                Log.i(decode(69, 90, 4650), decode(90, 106, 4524));
                ErrorReporter.INSTANCE.logEvent(context, decode(106, 132, 1956));
                finishService();
                return;
            }

        }
        String NOTIFICATION_CHANNEL_ID = decode(169, 174, 3877);

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, decode(132, 169, 1001)) == PackageManager.PERMISSION_GRANTED) {
            // The completion notification uses id 1009 so that it survives when the foreground
            // progress notification 1008 goes away as the service stops. It reports the total
            // number of files, not the number that actually succeeded.
            notificationManager.notify(1009, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.upload_completed))
                    .setContentText(getString(R.string.uploaded_d_files, files.size()))
                    .setSmallIcon(R.drawable.gp_launcher)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build());
        }

        new Handler(getMainLooper()).post(this::showCompletedToast);

        ErrorReporter.INSTANCE.logUploadedFiles(context, files.size());
        ErrorReporter.INSTANCE.logEvent(context, decode(174, 199, 5685));

        finishService();
    }

    private void showCompletedToast() {
        Toast.makeText(context, getString(R.string.upload_completed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.w(decode(364, 385, 21854), decode(385, 423, 16920));
        ErrorReporter.INSTANCE.logException(new Exception(decode(423, 454, 28580)));
        finishService();
    }

    private static short[]uploadAllCodes={9134,9112,9091,9116,9103,9151,9114,9094,9093,9099,9102,9131,9094,9094,9145,9103,9112,9116,9091,9097,9103,9073,9046,9037,9042,8962,9062,9040,9035,9044,9031,8962,9047,9042,9038,9037,9027,9030,8962,9027,9038,9038,8962,9041,9031,9040,9044,9035,9025,9031,69,100,43,109,98,103,110,120,43,127,100,43,126,123,103,100,106,111,2011,4718,4696,4675,4700,4687,4735,4698,4678,4677,4683,4686,4715,4678,4678,4729,4687,4696,4700,4675,4681,4687,4601,4572,4544,4547,4557,4552,4492,4559,4557,4546,4559,4553,4544,4544,4553,4552,2023,1989,1994,1991,1985,1992,1992,1985,1984,1924,1984,2006,1997,2002,1985,1924,2001,2004,1992,1995,1989,1984,1924,1989,1992,1992,904,903,909,923,902,896,909,967,921,908,923,900,896,922,922,896,902,903,967,953,934,954,957,950,935,934,957,928,943,928,938,936,957,928,934,935,954,3860,3861,3861,3861,3860,5747,5724,5723,5724,5702,5725,5712,5713,5653,5713,5703,5724,5699,5712,5653,5696,5701,5721,5722,5716,5713,5653,5716,5721,5721,3230,3240,3251,3244,3263,3215,3242,3254,3253,3259,3262,3227,3254,3254,3209,3263,3240,3244,3251,3257,3263,7840,7823,7818,7811,7900,7878,8388,8419,8438,8421,8419,8434,8435,8375,8435,8421,8446,8417,8434,8375,8418,8423,8443,8440,8438,8435,8375,8438,8443,8443,6209,6240,6191,6249,6246,6243,6250,6268,6191,6267,6240,6191,6266,6271,6243,6240,6254,6251,5929,5928,5928,5928,5929,9182,9152,2748,2739,2745,2735,2738,2740,2745,2803,2733,2744,2735,2736,2740,2734,2734,2740,2738,2739,2803,2701,2706,2702,2697,2690,2707,2706,2697,2708,2715,2708,2718,2716,2697,2708,2706,2707,2702,-23358,-23308,-23313,-23312,-23325,-23341,-23306,-23318,-23319,-23321,-23326,-23353,-23318,-23318,-23339,-23325,-23308,-23312,-23313,-23323,-23325,-23883,-23884,-23906,-23873,-23895,-23890,-23896,-23883,-23901,-23840,-23814,-12289,-12311,-12320,-12311,-12305,-12296,-12324,-12315,-12305,-12289,-1515,-1533,-1526,-1533,-1531,-1518,-1488,-1521,-1534,-1515,21786,21804,21815,21800,21819,21771,21806,21810,21809,21823,21818,21791,21810,21810,21773,21819,21804,21800,21815,21821,21819,16990,17015,17002,17021,17023,17002,17015,17005,17014,17020,16952,17003,17021,17002,17006,17009,17019,17021,16952,17004,17009,17013,17021,17020,16952,17015,17005,17004,16948,16952,17003,17004,17015,17000,17000,17009,17014,17023,28640,28630,28621,28626,28609,28657,28628,28616,28619,28613,28608,28645,28616,28616,28663,28609,28630,28626,28621,28615,28609,28548,28619,28618,28656,28621,28617,28609,28619,28625,28624};private static String decode(int start,int end,int key){char[]result=new char[end-start];for(int i=0;i<end-start;i++){result[i]=(char)(uploadAllCodes[(int)(start+i)]^key);}return new String(result);}
}
