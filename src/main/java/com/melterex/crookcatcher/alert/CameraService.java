package com.melterex.crookcatcher.alert;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melterex.crookcatcher.CameraUtils;
import com.melterex.crookcatcher.MyApplication;
import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.CrooksFileUtils;
import com.melterex.crookcatcher.utilities.ErrorReporter;
import com.melterex.crookcatcher.utilities.NotificationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.data2.EventDatabase;
import permissions.LocationPermissions;
import standin.device.CameraSensor;

/**
 * Foreground (camera) service that AdminReceiver starts on a failed unlock. It takes the pictures
 * that the picture settings ask for with the front camera, and the video when that is on, saves
 * each under the name AppUtils gives with its metadata sidecar, records the event and posts the
 * new-captures notification. With geotagging on, the alert waits in the geo queue for the fix of
 * LocationService, which then goes into the files' EXIF and sidecars; after that the e-mail and
 * Drive services get the alert as their settings say. MainActivity binds it to read the geo queue.
 */
public class CameraService extends Service {

    private static final String TAG = "CameraService";

    /** How long a video (or a sound recording) runs. */
    static final int RECORD_MILLIS = 10000;

    private final IBinder binder = new CameraBinder();
    /** The alerts whose location is still being looked up. */
    private final List<Alert> geoQueue = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean capturing = false;
    private BroadcastReceiver locationReceiver;

    public class CameraBinder extends Binder {
        public CameraService getService() {
            return CameraService.this;
        }
    }

    public List<Alert> getGeoQueue() {
        return geoQueue;
    }

    /** Whether this service may use the microphone: the video then has sound. */
    protected boolean usesMic() {
        return false;
    }

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the capturing check, so every start puts the service in the foreground, even
        // one that adds no capture.
        AppUtils.startAsForeground(this);
        // A failed unlock during a capture adds nothing: the camera is busy with it.
        if (!capturing) {
            capturing = true;
            capture();
        }
        // A killed service is not restarted, and a capture in progress is lost.
        return START_NOT_STICKY;
    }

    private void capture() {
        SharedPreferences prefs = getPrefs(this);
        long time = System.currentTimeMillis();
        int pictures = 0;
        if (prefs.getBoolean("key_picture_enabled", true)) {
            // The count is stored as a string; the default "2" means two pictures, and a
            // non-numeric value throws NumberFormatException.
            pictures = Integer.parseInt(prefs.getString("key_picture_config", "2"));
        }
        boolean video = prefs.getBoolean("key_record_video", false);

        // This class's usesMic() is false, so only a subclass returning true starts
        // RecordingService. That happens only without video, which would carry the sound itself.
        if (!video && prefs.getBoolean("key_record_sound", false) && usesMic()) {
            AppUtils.startServiceSafely(this, new Intent(this, RecordingService.class));
        }
        // With nothing to capture, onCaptured still runs the alarm, fake home screen and message,
        // and stops the service. No event is recorded because there are no paths.
        if (pictures == 0 && !video) {
            onCaptured(new ArrayList<>(), time);
            return;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera camera = CameraUtils.openFrontFacingCamera(info, (MyApplication) getApplication());
        if (camera == null) {
            NotificationHelper.notifyCameraFailed(this);
            onCaptured(new ArrayList<>(), time);
            return;
        }
        try {
            camera.setParameters(CameraUtils.getCameraParameters(this, prefs, camera, info));
            // The old Camera API takes pictures only with a preview running. A texture that
            // nothing shows serves as its target.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Camera could not be set up", e);
            ErrorReporter.INSTANCE.logException(e);
            camera.release();
            NotificationHelper.notifyCameraFailed(this);
            onCaptured(new ArrayList<>(), time);
            return;
        }
        List<String> paths = new ArrayList<>();
        // With pictures, the video follows the last one through the picture callback; otherwise it
        // starts straight away.
        if (pictures > 0) {
            takePicture(camera, info, pictures, paths, time);
        } else {
            recordVideo(camera, info, paths, time);
        }
    }

    /** Takes the pictures one after the other, each saved as it comes. */
    private void takePicture(Camera camera, Camera.CameraInfo info, int left, List<String> paths, long time) {
        // Each callback takes the next picture with left counted down: left 2 saves one picture
        // and then takes one more.
        camera.takePicture(null, null, (data, cam) -> {
            String path = savePicture(CameraSensor.picture(data));
            if (path != null) {
                paths.add(path);
            }
            if (left > 1) {
                // The preview stops after takePicture and must run again before the next picture
                // or the recorder.
                cam.startPreview();
                takePicture(cam, info, left - 1, paths, time);
            } else if (getPrefs(this).getBoolean("key_record_video", false)) {
                cam.startPreview();
                recordVideo(cam, info, paths, time);
            } else {
                cam.release();
                // Only the last picture's branch without video lands here. An empty list means
                // every picture failed.
                if (paths.isEmpty()) {
                    NotificationHelper.notifyCameraFailed(this);
                }
                onCaptured(paths, time);
            }
        });
    }

    private String savePicture(byte[] data) {
        if (data == null || data.length == 0) {
            Log.e(TAG, "The camera gave no picture");
            return null;
        }
        // AppUtils' path helpers are named against what they hold: the picture's name is the one
        // that getNextVideoPath gives (an image, as isVideoFile tells), the video's the one of
        // getNextAudioPath, the sound's the one of getPhotoPath.
        String path = AppUtils.getNextVideoPath(this);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return path;
        } catch (IOException e) {
            Log.e(TAG, "Picture could not be saved", e);
            ErrorReporter.INSTANCE.logException("IOException when saving image", e);
            return null;
        }
    }

    private void recordVideo(Camera camera, Camera.CameraInfo info, List<String> paths, long time) {
        String path = AppUtils.getNextAudioPath(this);
        MediaRecorder recorder = new MediaRecorder();
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The camera must be unlocked for MediaRecorder. The setters keep MediaRecorder's
            // required order: sources, then format, then encoders, then size and file before
            // prepare.
            camera.unlock();
            recorder.setCamera(camera);
            if (usesMic()) {
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (usesMic()) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setVideoSize(size.width, size.height);
            recorder.setOrientationHint(CameraUtils.getCorrectRotation(this, getPrefs(this), info));
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Video could not be recorded", e);
            ErrorReporter.INSTANCE.logException(e);
            // Pictures already saved stay in paths, so the alert is still made from them.
            recorder.release();
            camera.release();
            onCaptured(paths, time);
            return;
        }
        // The recorder is stopped on the main looper after RECORD_MILLIS, 10 seconds.
        handler.postDelayed(() -> {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any frame came: there is no video.
                ErrorReporter.INSTANCE.logException(e);
            }
            recorder.release();
            camera.release();
            // A zero-length file is deleted, not kept as a capture.
            if (new File(path).length() > 0) {
                paths.add(path);
            } else {
                new File(path).delete();
            }
            onCaptured(paths, time);
        }, RECORD_MILLIS);
    }

    /** The capture is done: the files become an alert that is recorded, shown and sent. */
    private void onCaptured(List<String> paths, long time) {
        // Cleared first, so stopIfDone can stop the service and the next start can capture again.
        capturing = false;
        SharedPreferences prefs = getPrefs(this);

        if (prefs.getBoolean("key_alarm_sound_enabled", false)) {
            AppUtils.startServiceSafely(this, new Intent(this, SoundService.class));
        }
        if (prefs.getBoolean("key_fake_home_screen_enabled", false)) {
            startActivity(new Intent(this, AlertFakeHomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if (prefs.getBoolean("key_show_alert_dialog", false)) {
            startActivity(new Intent(this, AlertMessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        if (!paths.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.UNLOCK_FAILED, paths, time, false);
            EventDatabase.Companion.insertEvent(EventDatabase.EventType.UNLOCK_FAILED, this);

            boolean geotag = prefs.getBoolean("key_geotag", false);
            // The location comment is written once the location is in.
            writeMeta(this, alert, null, geotag ? null : AppUtils.getNoLocationReason(this));

            // Counted once per alert, not per file.
            MyApplication.setNewCrooksCount(MyApplication.getNewCrooksCount() + 1);
            if (prefs.getBoolean("key_show_alert_notification", false)) {
                // The notification carries the first file's path, which
                // MainActivity.openNotifiedCapture looks for among the captures.
                new NotificationHelper().notifyNewCrooks(this, paths.get(0));
            }

            if (geotag) {
                // Sending waits for the location; the queued alert keeps the service running until
                // onLocation.
                geoQueue.add(alert);
                requestLocation();
            } else {
                startSenders(this, alert);
            }
        }
        stopIfDone();
    }

    private void requestLocation() {
        // Without the permission the location service looks up nothing.
        if (!LocationPermissions.hasLocationPermission(this)) {
            // Without the permission, onLocation(null) runs at once: it writes the no-location
            // reason and sends straight away.
            onLocation(null);
            return;
        }
        // The receiver is registered once; one broadcast handles every alert queued by then.
        if (locationReceiver == null) {
            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onLocation(intent.getParcelableExtra(LocationService.getLocationExtra()));
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter(LocationService.getLocationAction()));
        }
        AppUtils.startServiceSafely(this, new Intent(this, LocationService.class));
    }

    /** The fix (or null: none could be had) for every alert in the geo queue. */
    private void onLocation(Location location) {
        Log.i(TAG, "Location for " + geoQueue.size() + " alerts: " + location);
        String comment = location == null ? AppUtils.getNoLocationReason(this) : null;
        // CopyOnWriteArrayList iterates over a snapshot, so removing during the loop is allowed
        // and each alert is handled once.
        for (Alert alert : geoQueue) {
            for (String path : alert.getPaths()) {
                AppUtils.writeLocationToExif(location, path);
            }
            writeMeta(this, alert, location, comment);
            geoQueue.remove(alert);
            startSenders(this, alert);
        }
        stopIfDone();
    }

    private void stopIfDone() {
        // The service stops only when no capture is running and no alert waits for a location.
        if (!capturing && geoQueue.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        }
        // This drops a pending video stop and everything it would have done.
        handler.removeCallbacksAndMessages(null);
    }

    /** Writes the metadata sidecar of each of the alert's files. */
    static void writeMeta(Context context, Alert alert, Location location, String locationComment) {
        String captureTime = AppUtils.formatDateTime(context, alert.getTime());
        for (String path : alert.getPaths()) {
            // Every file of the alert gets the same capture time.
            CrooksFileUtils.writeMeta(new CrooksFileUtils.Meta(location, alert.getType(), path, captureTime, locationComment, alert.getTime()), path);
        }
    }

    /** Hands the alert to the e-mail and the Drive services, as their settings say. */
    static void startSenders(Context context, Alert alert) {
        SharedPreferences prefs = getPrefs(context);
        // Each sender is independent; with both off, the alert is only stored.
        if (prefs.getBoolean("key_send_email", false)) {
            EmailService.start(context, alert);
        }
        if (prefs.getBoolean("key_drive_upload", false)) {
            DriveService.start(context, alert);
        }
    }
}
