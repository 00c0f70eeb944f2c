package com.melterex.crookcatcher.utilities;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.melterex.crookcatcher.MyApplication;
import com.melterex.crookcatcher.alert.Alert;

/**
 * Job service that sends a deferred email once the job runs, choosing the email kind from the job
 * extras and handing the work to EmailLaterSender on a separate thread.
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
public class EmailLaterJobService extends JobService {

    // Encoded string data, read through decode()
    private static short[] encoded = {9556, 9596, 9584, 9592, 9597, 9563, 9598, 9587, 9538, 9588, 9571, 9575, 9592, 9586,
            9588, 9521, 9591, 9584, 9592, 9597, 9588, 9589, 9521, 9570, 9588, 9573, 9572, 9569, 6434, 6442, 6438, 6446,
            6443, 6424, 6451, 6462, 6455, 6434, 3687, 3698, 3698, 3683, 3691, 3702, 3698, 3656, 3699, 3691, 3684, 3683,
            3700, 399, 406, 412, 395, 394, 397, 410, 432, 397, 411, 410, 397, 1056, 1125, 1133, 1121, 1129, 1132, 1056,
            1143, 1121, 1139, 1056, 1139, 1125, 1134, 1140, 1056, 1135, 1138, 1056, 1139, 1123, 1128, 1125, 1124, 1141,
            1132, 1125, 1124, 1056, 1126, 1135, 1138, 1056, 1132, 1121, 1140, 1125, 1138, 8946, 8887, 8895, 8883, 8891,
            8894, 8946, 8884, 8883, 8891, 8894, 8887, 8886, 8946, 8870, 8893, 8946, 8865, 8887, 8892, 8886, -29594,
            -29593, -29606, -29571, -29592, -29573, -29571, -29629, -29594, -29589, -28830, -28861, -28848, -28849,
            -28859, -28861, -28922, -28856, -28855, -28846, -28922, -28855, -28856, -28854, -28849, -28856, -28861,
            -28922, -28917, -28922, -28844, -28861, -28843, -28859, -28850, -28861, -28862, -28845, -28854, -28861,
            -28922, -28861, -28853, -28857, -28849, -28854, -28922, -28852, -28855, -28860, 3255, 3231, 3219, 3227,
            3230, 3262, 3219, 3206, 3223, 3200, 3256, 3229, 3216, 3233, 3223, 3200, 3204, 3227, 3217, 3223};

    private final static String logTag = decode(172, 192, 3314);

    // Decodes the characters encoded[start..end) with the given key
    static String decode(int start, int end, int key) {
        // The result has end - start characters, and each one is encoded[i] XOR key, truncated to
        // char. With start equal to end the result is an empty string.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

    private void runProcessInBackground(final JobParameters params) {
        processJob(params);
    }

    /**
     * Runs off the main thread. It returns without sending when the sender is not configured, and
     * in that case it reports an exception. Either way the job is finished here, and a failed send
     * asks to be rescheduled.
     */
    private void processJob(final JobParameters params) {
        MyApplication app = (MyApplication) getApplicationContext();

        EmailLaterSender sender = new EmailLaterSender(this, app);

        if (!sender.isConfigured()) {
            ErrorReporter.INSTANCE.logException(new Exception(decode(0, 28, 9489)));
            jobFinished(params, false);
            return;
        }

        boolean success = false;
        // The type and retry count are read from the job extras, and getInt gives 0 when a key is
        // absent, so a missing type matches no case and success stays false.
        int emailType = params.getExtras().getInt(decode(28, 38, 6471));
        int retryCount = params.getExtras().getInt(decode(38, 51, 3590));

        // Types 1, 3 and 5 carry an Alert rebuilt from a nested PersistableBundle, and the whole
        // extras bundle goes with it. Type 4 sends with no extras and no alert. Any other value
        // sends nothing, and it is logged as a failure.
        switch (emailType) {
            case 1: {
                Alert alert = new Alert(params.getExtras().getPersistableBundle(decode(51, 63, 511)));
                success = sender.send(1, params.getExtras(), alert, retryCount);
                break;
            }

            case 4:
                success = sender.send(4, null, null, retryCount);
                break;

            case 3: {
                Alert alert = new Alert(params.getExtras().getPersistableBundle(decode(51, 63, 511)));
                success = sender.send(3, params.getExtras(), alert, retryCount);
                break;
            }

            case 5: {
                Alert alert = new Alert(params.getExtras().getPersistableBundle(decode(51, 63, 511)));
                success = sender.send(5, params.getExtras(), alert, retryCount);
                break;
            }
        }

        String emailTypeName = EmailLaterSender.EmailTypeNames.nameFor(emailType);
        if (success) {
            Log.i(logTag, emailTypeName + decode(63, 101, 1024));
        } else {
            Log.i(logTag, emailTypeName + decode(101, 122, 8914));
        }
        jobFinished(params, !success);
    }

    @Override
    public void onNetworkChanged(JobParameters params) {
        super.onNetworkChanged(params);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i(logTag, decode(122, 132, -29687));
        // Without a network the job is finished at once with needsReschedule set to true, so the
        // scheduler retries it later. Both paths return true: the scheduler takes jobFinished only
        // from a job that is still at work.
        if (!AppUtils.isNetworkConnected(this)) {
            // no network: ask for the job to be rescheduled
            Log.i(logTag, decode(132, 172, -28890));
            jobFinished(params, true);
        } else {
            // The send runs on its own thread, which calls jobFinished when it is done.
            new Thread(() -> runProcessInBackground(params)).start();
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means an interrupted job is not rescheduled.
        return false;
    }
}
