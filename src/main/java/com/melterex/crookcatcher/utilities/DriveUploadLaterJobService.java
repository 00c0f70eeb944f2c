package com.melterex.crookcatcher.utilities;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import com.melterex.crookcatcher.alert.Alert;

/**
 * Uploads an alert to Google Drive at a later time, once the device has network access.
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
public class DriveUploadLaterJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {

        Log.i(logTag, decode(59,69,-31054));

        // Without a network the job asks to be rescheduled. It returns true, because the
        // scheduler takes jobFinished only from a job that is still at work.
        if (!AppUtils.isNetworkConnected(this)) {
            Log.i(logTag, decode(69,116,-31252));
            jobFinished(params, true);
            return true;
        }

        // The upload runs on its own thread, so the job stays at work (and keeps its wake lock)
        // until that thread calls jobFinished.
        new Thread(() -> runJob(params)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        // Returning false means a stopped job is not rescheduled.
        return false;
    }

    private void runJob(JobParameters params) {
        handleJob(params);
    }

    private void handleJob(JobParameters params) {

        Context context = this;
        DriveUploader uploader = new DriveUploader(context);

        // Upload the object //
        int alertIndex = params.getExtras().getInt(decode(0,10,5761), 0);
        String key = decode(10,22,6648);
        switch(alertIndex) {
            case 1:
                PersistableBundle pb = params.getExtras().getPersistableBundle(key);
                Alert alert = new Alert(pb);
                uploader.uploadFirstFile(alert);
                break;
            case 5:
                pb = params.getExtras().getPersistableBundle(key);
                alert = new Alert(pb);
                uploader.uploadAllFiles(alert);
                break;
        }

        ErrorReporter.INSTANCE.logEvent(context, decode(22,59,2260));
        jobFinished(params, false);
    }

    @Override
    public void onNetworkChanged(JobParameters params) {
        super.onNetworkChanged(params);
    }

    private static short[]jobLaterCodes={5860,5868,5856,5864,5869,5854,5877,5880,5873,5860,6536,6545,6555,6540,6541,6538,6557,6583,6538,6556,6557,6538,2224,2214,2237,2210,2225,2187,2209,2212,2232,2235,2229,2224,2187,2232,2229,2208,2225,2214,2187,2238,2235,2230,2187,2215,2225,2214,2210,2237,2231,2225,2187,2211,2235,2214,2239,2225,2224,-31011,-31012,-31007,-31034,-31021,-31040,-31034,-30984,-31011,-31024,-31320,-31351,-31334,-31355,-31345,-31351,-31284,-31358,-31357,-31336,-31284,-31357,-31358,-31360,-31355,-31358,-31351,-31284,-31295,-31284,-31330,-31351,-31329,-31345,-31356,-31351,-31352,-31335,-31360,-31351,-31284,-31352,-31330,-31355,-31334,-31351,-31284,-31335,-31332,-31360,-31357,-31347,-31352,-31284,-31354,-31357,-31346,4321,4311,4300,4307,4288,4336,4309,4297,4298,4292,4289,4329,4292,4305,4288,4311,4335,4298,4295,4342,4288,4311,4307,4300,4294,4288};private static String decode(int start,int end,int key){char[]result=new char[end-start];for(int i=0;i<end-start;i++){result[i]=(char)(jobLaterCodes[(int)(start+i)]^key);}return new String(result);}

    private static String logTag = decode(116,142,4261);
}
