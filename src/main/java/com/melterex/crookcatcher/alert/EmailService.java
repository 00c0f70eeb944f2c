package com.melterex.crookcatcher.alert;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.EmailLaterSender;
import com.melterex.crookcatcher.utilities.ErrorReporter;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Foreground service that takes alerts from start intents, queues them and sends them by email,
 * while a check repeated every timeoutMillis decides when the service may stop.
 */
public class EmailService extends Service {

    /**
     * Shared between the worker thread from onStartCommand and the threads started by retryTask,
     * so it needs a concurrent queue.
     */
    private final ConcurrentLinkedQueue<Alert> pendingAlerts = new ConcurrentLinkedQueue<>();

    private EmailLaterSender emailSender;
    private Context context;
    private Handler handler;
    /**
     * Set once a send pass starts. Only shutdown sets it back to false.
     */
    private boolean busy = false;
    /**
     * -1 means no start command has arrived yet. The time limit in checkProgress is skipped while
     * it holds this value.
     */
    private long startTime = -1;
    /**
     * Period of the progress check. Twelve periods, 12 * 15000 = 180000 ms, is the longest the
     * service waits while busy is left set; a running pass holds the lock, so a check waits for
     * it to end first.
     */
    private final int timeoutMillis = 15000;


    private void sendAlert(final Alert alert) {
        if (alert == null) return;
        // Urgent alerts get priority 1, others 5. The last argument is 1 here, while the
        // no-network path in queueAlert passes 0.
        int priority = alert.isUrgent() ? 1 : 5;
        EmailLaterSender.scheduleEmail(context, priority, alert, null, 1);
    }



    /**
     * Clears busy and the pending check before emptying the queue, so a late check finds nothing
     * left to send.
     */
    private void shutdown() {
        busy = false;
        handler.removeCallbacks(retryTask);
        pendingAlerts.clear();
        stopSelf();
    }


    /**
     * Validates the intent, queues its alert, then sends straight away only when there is a
     * network, the sender is authenticated and no send pass is running. Workers and progress
     * checks take turns on the service's lock, so an alert is never queued between a pass's last
     * send and its shutdown.
     */
    private synchronized void queueAlert(final Intent intent) {
        final String tag = decode(0, 12, 6688);

        if (intent == null || intent.getExtras() == null) {
            String message = decode(94, 124, 1423);
            Log.e(tag, message);
            ErrorReporter.INSTANCE.logException(new Exception(message));
            return;
        }

        // Created lazily on the first valid intent and reused for later ones in this service
        // instance.
        if (emailSender == null) emailSender = new EmailLaterSender(context, getApplication());

        Alert alert = (Alert) intent.getExtras().getSerializable(decode(12, 24, 3777));
        if (alert == null) {
            String message = decode(24, 53, 891);
            Log.e(tag, message);
            ErrorReporter.INSTANCE.logException(new Exception(message));
            return;
        }
        // Queued before the network check, so the logged size includes this alert.
        pendingAlerts.add(alert);
        String message = decode(53, 94, 7834);
        Log.i(tag, message + pendingAlerts.size());

        boolean alertHasNetworkConnection = AppUtils.isNetworkConnected(context);
        // Without a network the alert is handed to the scheduler and leaves the queue, so the
        // progress check does not send it a second time. The service is not stopped here.
        if (!alertHasNetworkConnection) {
            int priority = (alert.isUrgent()) ? 1 : 5;
            pendingAlerts.remove(alert);
            EmailLaterSender.scheduleEmail(context, priority, alert, null, 0);
            return;
        }

        boolean isAuthenticated = emailSender.isConfigured();
        // Not authenticated: shutdown clears the whole queue, including this alert.
        if (!isAuthenticated) {
            shutdown();
            return;
        }


        // Only the first caller that finds busy false drains the queue. A later intent waits for
        // that pass and its shutdown, then drains its own alert.
        if (!busy) {
            busy = true;
            sendQueued();
            shutdown();
        }

    }

    /**
     * forEach does not remove entries. Callers rely on shutdown to clear the queue afterwards.
     */
    private void dispatchPending() {
        pendingAlerts.forEach(alert -> sendAlert(alert));
    }


    /**
     * Starts the service for one alert, under the extra that queueAlert reads.
     */
    public static void start(Context context, Alert alert) {
        Intent intent = new Intent(context, EmailService.class);
        intent.putExtra(decode(12, 24, 3777), alert);
        AppUtils.startServiceSafely(context, intent);
    }

    private void handleIntent(Intent intent) {
        queueAlert(intent);
    }

    private static short[] charTable = {6757, 6733, 6721, 6729, 6732, 6771, 6725, 6738, 6742, 6729, 6723, 6725, 3761, 3752, 3746, 3765, 3764, 3763, 3748, 3726, 3763, 3749, 3748, 3763, 821, 782, 791, 791, 859, 792, 794, 790, 798, 777, 794, 859, 788, 777, 799, 798, 777, 859, 797, 777, 788, 790, 859, 786, 789, 783, 798, 789, 783, 7892, 7935, 7917, 7866, 7925, 7912, 7934, 7935, 7912, 7866, 7931, 7934, 7934, 7935, 7934, 7866, 7918, 7925, 7866, 7935, 7927, 7931, 7923, 7926, 7866, 7915, 7919, 7935, 7919, 7935, 7860, 7866, 7881, 7923, 7904, 7935, 7866, 7924, 7925, 7917, 7866, 1482, 1506, 1518, 1510, 1507, 1455, 1516, 1518, 1507, 1507, 1455, 1518, 1517, 1504, 1533, 1531, 1514, 1515, 1455, 1442, 1455, 1505, 1504, 1455, 1510, 1505, 1531, 1514, 1505, 1531, 4606, 4566, 4570, 4562, 4567, 4584, 4574, 4553, 4557, 4562, 4568, 4574, 1466, 1409, 1432, 1432, 1492, 1431, 1429, 1433, 1425, 1414, 1429, 1492, 1435, 1414, 1424, 1425, 1414, 1492, 1437, 1434, 1492, 1413, 1409, 1425, 1409, 1425, 5497, 5442, 5467, 5467, 5399, 5460, 5462, 5466, 5458, 5445, 5462, 5399, 5464, 5445, 5459, 5458, 5445, 5399, 5470, 5465, 5399, 5446, 5442, 5458, 5442, 5458, 5399, 5462, 5443, 5399, 5447, 5464, 5444, 5470, 5443, 5470, 5464, 5465, 4594, 4563, 4508, 4561, 4563, 4558, 4569, 4508, 4569, 4561, 4573, 4565, 4560, 4559, 4508, 4565, 4562, 4508, 4557, 4553, 4569, 4553, 4569, 4496, 4508, 4557, 4553, 4569, 4553, 4569, 4508, 4575, 4560, 4569, 4573, 4558, 4569, 4568, 19573, 19549, 19537, 19545, 19548, 19555, 19541, 19522, 19526, 19545, 19539, 19541, 23074, 23051, 23062, 23041, 23043, 23062, 23051, 23057, 23050, 23040, 23108, 23063, 23041, 23062, 23058, 23053, 23047, 23041, 23108, 23056, 23053, 23049, 23041, 23040, 23108, 23051, 23057, 23056, 23112, 23108, 23063, 23056, 23051, 23060, 23060, 23053, 23050, 23043, 17344, 17384, 17380, 17388, 17385, 17366, 17376, 17399, 17395, 17388, 17382, 17376, 17317, 17386, 17387, 17361, 17388, 17384, 17376, 17386, 17392, 17393};

    /**
     * XORs each entry in [start, end) with key, giving end - start chars. end must not exceed the
     * table length.
     */
    private static String decode(int start, int end, int key) {
        char ac[] = new char[end - start];
        for (int i = 0; i < end - start; i++)
            ac[i] = (char) (charTable[start + i] ^ key);
        return new String(ac);
    }

    /**
     * Drains until empty, so alerts added during the loop are sent as well. A null poll is
     * reported and skipped.
     */
    public void sendQueued() {
        final String tag = decode(124, 136, 4539);
        while (!pendingAlerts.isEmpty()) {
            Alert alert = pendingAlerts.poll();
            if (alert == null) {
                String message = decode(136, 162, 1524);
                Log.e(tag, message);
                ErrorReporter.INSTANCE.logException(decode(162, 200, 5431),(new Exception(message)));
                continue;
            }
            int priority = (alert.isUrgent()) ? 1 : 5;
            emailSender.send(priority, null, alert, 0);
        }
        Log.i(tag, decode(200, 238, 4540));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppUtils.startAsForeground(this);
        context = this;

        handler = new Handler();
        // First progress check runs timeoutMillis (15000 ms) after creation.
        handler.postDelayed(retryTask, timeoutMillis);

    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        AppUtils.startAsForeground(this);
        // Every new start command restarts the 180000 ms limit used by checkProgress.
        startTime = System.currentTimeMillis();

        // Handle the intent off the main thread
        final Thread workerThread = new Thread(() -> handleIntent(intent));
        workerThread.start();

        // Not recreated by the system if killed. Undelivered intents are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.w(decode(238, 250, 19504), decode(250, 288, 23140));
        ErrorReporter.INSTANCE.logException(new Exception(decode(288, 310, 17285)));
        shutdown();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }




    private final Runnable retryTask = new Runnable() {

        private static short[] retryCharTable = {5776, 5816, 5812, 5820, 5817, 5766, 5808, 5799, 5795, 5820, 5814, 5808, 3632,
                3597, 3593, 3585, 3595, 3601, 3600, 3678, 3652, 3626, 3595, 3600, 3652, 3607, 3585, 3594, 3584,
                3597, 3594, 3587, 3652, 3589, 3594, 3584, 3652, 3605, 3601, 3585, 3601, 3585, 3652, 3597, 3607,
                3652, 3585, 3593, 3604, 3600, 3613, 3652, 3657, 3657, 3674, 3652, 3639, 3600, 3595, 3604, 3652,
                3607, 3585, 3606, 3602, 3597, 3591, 3585, 3173, 3160, 3164, 3156, 3166, 3140, 3141, 3083, 3089,
                3199, 3166, 3141, 3089, 3138, 3156, 3167, 3157, 3160, 3167, 3158, 3101, 3089, 3155, 3140, 3141,
                3089, 3136, 3140, 3156, 3140, 3156, 3089, 3167, 3166, 3141, 3089, 3156, 3164, 3137, 3141, 3144,
                3089, 3100, 3100, 3087, 3089, 3154, 3152, 3165, 3165, 3160, 3167, 3158, 3089, 3138, 3156, 3167,
                3157, 3168, 3140, 3156, 3140, 3156, 3157, 3188, 3164, 3152, 3160, 3165, 3138, 3097, 3096, 8463,
                8498, 8502, 8510, 8500, 8494, 8495, 8545, 8571, 8471, 8506, 8488, 8495, 8571, 8510, 8502, 8506,
                8498, 8503, 8571, 8504, 8506, 8503, 8503, 8571, 8492, 8506, 8488, 8571, 8502, 8500, 8489, 8510,
                8571, 8495, 8499, 8506, 8501, 8571, 8552, 8571, 8502, 8498, 8501, 8494, 8495, 8510, 8488, 8571,
                8506, 8508, 8500, 8567, 8571, 8498, 8501, 8495, 8510, 8489, 8501, 8510, 8495, 8571, 8498, 8488,
                8571, 8491, 8489, 8500, 8505, 8506, 8505, 8503, 8482, 8571, 8495, 8500, 8500, 8571, 8491, 8500,
                8500, 8489, 8571, 8495, 8500, 8571, 8488, 8510, 8501, 8511, 8565, 8571, 8505, 8494, 8495, 8571,
                8490, 8494, 8510, 8494, 8510, 8571, 8498, 8488, 8571, 8501, 8500, 8495, 8571, 8510, 8502, 8491,
                8495, 8482, 8571, 8566, 8566, 8549, 8571, 8504, 8506, 8503, 8503, 8498, 8501, 8508, 8571, 8488,
                8510, 8501, 8511, 8458, 8494, 8510, 8494, 8510, 8511, 8478, 8502, 8506, 8498, 8503, 8488, 8471,
                8506, 8495, 8510, 8489, 8563, 8562, 8048, 8013, 8009, 8001, 8011, 8017, 8016, 7966, 7940, 8040,
                8005, 8023, 8016, 7940, 8001, 8009, 8005, 8013, 8008, 7940, 8007, 8005, 8008, 8008, 7940, 8019,
                8005, 8023, 7940, 8009, 8011, 8022, 8001, 7940, 8016, 8012, 8005, 8010, 7940, 7959, 7940, 8009,
                8013, 8010, 8017, 8016, 8001, 8023, 7940, 8005, 8003, 8011, 7940, 8005, 8010, 8000, 7940, 8021,
                8017, 8001, 8017, 8001, 7940, 8013, 8023, 7940, 8001, 8009, 8020, 8016, 8029, 7940, 7945, 7945,
                7962, 7940, 8023, 8016, 8011, 8020, 7940, 8023, 8001, 8022, 8018, 8013, 8007, 8001, 3592, 3637,
                3633, 3641, 3635, 3625, 3624, 3686, 3708, 3600, 3645, 3631, 3624, 3708, 3641, 3633, 3645, 3637,
                3632, 3708, 3647, 3645, 3632, 3632, 3708, 3627, 3645, 3631, 3708, 7855, 7857, 7906, 7843, 7845,
                7853, 7906, 7919, 7919, 7932, 7906, 7847, 7866, 7862, 7847, 7852, 7846, 7906, 7862, 7851, 7855,
                7847, 7853, 7863, 7862};

        private static String decodeRetry(int start, int end, int key) {
            char ac[] = new char[end - start];
            for (int i = 0; i < end - start; i++)
                ac[i] = (char) (retryCharTable[start + i] ^ key);
            return new String(ac);
        }

        // Idle with an empty queue stops. Idle with a non-empty queue sends, then stops. Busy
        // waits until more than 180000 ms have passed since the last start command.
        private void checkProgress() {

            final String tag = decodeRetry(0, 12, 5845);
            if (!busy && pendingAlerts.isEmpty()) {

                Log.i(tag, decodeRetry(12, 68, 3684));
                shutdown();

            } else if (!busy && !pendingAlerts.isEmpty()) {

                Log.i(tag, decodeRetry(68, 140, 3121));
                sendQueued();
                shutdown();

            } else if (busy) {

                // For example, startTime = 1000 means giving up once the current time exceeds
                // 181000. The -1 check keeps the service waiting until a start command has been
                // seen.
                if ((System.currentTimeMillis() - startTime) > (timeoutMillis * 12)  && startTime != -1) {

                    if (!pendingAlerts.isEmpty()) {
                        Log.i(tag, decodeRetry(140, 291, 8539));
                        dispatchPending();
                        shutdown();
                    } else {
                        Log.i(tag, decodeRetry(291, 379, 7972));
                        shutdown();
                    }

                } else  {
                    Log.i(tag, decodeRetry(379, 408, 3676) + (System.currentTimeMillis() - startTime) + decodeRetry(408, 433, 7874));
                    // Still within the limit, so the check is scheduled again one period later.
                    handler.postDelayed(retryTask, timeoutMillis);
                }

            }

        }
        @Override
        public void run() {
            // The check runs on its own thread because sendQueued may block the handler's looper.
            new Thread(() -> { synchronized (EmailService.this) { checkProgress(); } }).start();
        }
    };




}
