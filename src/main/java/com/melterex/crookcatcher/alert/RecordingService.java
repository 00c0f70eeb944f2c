package com.melterex.crookcatcher.alert;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.ErrorReporter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Foreground (microphone) service that the capture service starts when sound is to be recorded
 * without a video: records the microphone for a while into the file AppUtils names, then writes
 * its metadata sidecar and sends it as an alert of its own, as the e-mail and Drive settings say.
 */
public class RecordingService extends Service {

    private static final String TAG = "RecordingService";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.startAsForeground(this);
        // A start while recording is under way changes nothing; the running recording goes on to
        // its end.
        if (recorder != null) {
            return START_NOT_STICKY;
        }
        // Taken before recording starts, so the alert carries the time recording began, not when
        // it ended.
        long time = System.currentTimeMillis();
        // The sound's name, as AppUtils names its kinds (see CameraService.savePicture).
        String path = AppUtils.getPhotoPath(this);
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Sound could not be recorded", e);
            ErrorReporter.INSTANCE.logException(e);
            // The failed recorder stays in the field until onDestroy releases it; starts before
            // then return at once.
            stopSelf();
            return START_NOT_STICKY;
        }
        // finish runs on the main looper after RECORD_MILLIS. onDestroy removes it if the service
        // is stopped first.
        handler.postDelayed(() -> finish(path, time), CameraService.RECORD_MILLIS);
        return START_NOT_STICKY;
    }

    private void finish(String path, long time) {
        try {
            // stop throws when nothing valid was recorded. The file is then judged by its size
            // below.
            recorder.stop();
        } catch (RuntimeException e) {
            ErrorReporter.INSTANCE.logException(e);
        }
        recorder.release();
        recorder = null;
        // Only a non-empty file becomes an alert; an empty one is deleted and nothing is sent.
        if (new File(path).length() > 0) {
            Alert alert = new Alert(Alert.AlertType.UNLOCK_FAILED, Collections.singletonList(path), time, false);
            // Without a location, the metadata gets the reason AppUtils gives for its absence.
            CameraService.writeMeta(this, alert, null, AppUtils.getNoLocationReason(this));
            CameraService.startSenders(this, alert);
        } else {
            new File(path).delete();
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
