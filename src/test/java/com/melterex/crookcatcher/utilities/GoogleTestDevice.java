package com.melterex.crookcatcher.utilities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.melterex.crookcatcher.alert.Alert;
import com.melterex.crookcatcher.receivers.AdminReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.device.CameraSensor;
import standin.google.DriveServer;
import standin.google.GmailServer;
import standin.google.GoogleStandIns;

/** The device and Google's side for the e-mail and Drive tests: accounts, network, captures, jobs. */
final class GoogleTestDevice {

    /**
     * The Google account the tests add and set as the e-mail sender.
     */
    static final String OWNER = "owner@gmail.com";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file name Android gives the default preferences of package com.melterex.crookcatcher.
     */
    final SharedPreferences prefs = app.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
    /**
     * Kept so that tearDown can restore the starter after captureByFailedUnlock replaces it.
     */
    private final AppUtils.ServiceStarter defaultStarter = AppUtils.serviceStarter;

    /**
     * Gmail and Drive are cleared, so each test counts only its own messages and uploads.
     * Notifications are allowed so that services can post them.
     */
    GoogleTestDevice() throws IOException {
        GoogleStandIns.start(app);
        GmailServer.clear();
        DriveServer.clear();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    void addGoogleAccount(String name) {
        // Type com.google, the account type Android uses for Google accounts.
        shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
    }

    void setOnline(boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A null active network is what the app sees as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Failed unlocks up to the limit, told to the device admin as the system tells it: the capture
     * service takes the pictures and, once the location is in, hands the alert on. The services
     * run as the system would run them. Returns the captured files.
     */
    List<String> captureByFailedUnlock(Location fix) throws IOException {
        // Every service started through the app's starter is created and run at once, on the
        // calling thread. The class comes from the intent's component, so only explicit intents
        // work here.
        AppUtils.serviceStarter = (context, intent) -> {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        };
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64×48 JPEG is the frame the camera returns.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        CameraSensor.setFrame(jpeg.toByteArray());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // A limit of "2" failed attempts matches the two broadcasts below. The limit is stored as
        // a string.
        prefs.edit().putBoolean("key_detect_break_in", true).putString("key_failsnum", "2").putBoolean("key_geotag", true).commit();

        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED).setComponent(new ComponentName(app, AdminReceiver.class)));
            // Each failure is handled before the next one is sent.
            ShadowLooper.idleMainLooper();
        }
        // Stamped with the current time just before delivery, so the fix is new when the capture
        // gets it.
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // Every capture file now on disk, for checking the e-mail's attachments against.
        return AppUtils.getAllFiles(app, true, true, true, true, false);
    }

    void tearDown() {
        AppUtils.serviceStarter = defaultStarter;
        CameraSensor.setFrame(null);
        ShadowCamera.clearCameraInfo();
    }

    /** A captured photo on disk with its metadata sidecar, as the capture writes them. */
    String capturePhoto(Location location) throws IOException {
        String path = writeFile(AppUtils.getPhotoPath(app));
        // The sidecar is written for the same path the photo was written to.
        CrooksFileUtils.writeMeta(new CrooksFileUtils.Meta(location, Alert.AlertType.UNLOCK_FAILED, path, "now", null, 1), path);
        return path;
    }

    /** A file whose bytes are its own (so that an upload can be told by its content). */
    static String writeFile(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8});
            // Each file's bytes hold its own path, so no two files have the same content.
            out.write(path.getBytes("UTF-8"));
        }
        return path;
    }

    static Location location(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        // 5 m accuracy.
        l.setAccuracy(5);
        return l;
    }

    static Alert alert(boolean urgent, String... paths) {
        // Timestamped now, with the given files in order.
        return new Alert(Alert.AlertType.UNLOCK_FAILED, List.of(paths), System.currentTimeMillis(), urgent);
    }

    List<JobInfo> pendingJobs() {
        return app.getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    /** Whether the last job run said, from onStartJob, that it is still at work (else it counts as done). */
    private boolean jobOngoing;

    /** Runs a pending job as the scheduler does once its network constraint is met. */
    JobService runJob(JobInfo job) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends JobService> cls = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
        JobService service = Robolectric.buildService(cls).create().get();
        // JobParameters has no public constructor, so it is built by reflection. The argument list
        // must match the constructor in the SDK Robolectric runs. Only the job id and extras come
        // from the job.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        // Kept for runJobOfflineThenOnline, which asserts on it after each run.
        jobOngoing = service.onStartJob(params);
        // Removed from the pending list as the scheduler would remove it. The same JobInfo can
        // still be run again.
        app.getSystemService(JobScheduler.class).cancel(job.getId());
        return service;
    }

    /**
     * Runs a deferred job offline, where it must ask to be rescheduled, then online, where it must
     * stay at work until its thread finishes it. The scheduler takes jobFinished only from a job
     * that onStartJob left at work. Returns the online run.
     */
    JobService runJobOfflineThenOnline(JobInfo job) throws Exception {
        setOnline(false);
        JobService offline = runJob(job);
        // Offline, the job must stay at work and also ask to be run again.
        assertTrue(jobOngoing && shadowOf(offline).getIsRescheduleNeeded());

        setOnline(true);
        JobService online = runJob(job);
        assertTrue(jobOngoing);
        // Online, the job's thread must call jobFinished within 15 s.
        assertTrue(await(() -> shadowOf(online).getIsJobFinished()));
        return online;
    }

    /** Waits (main looper kept running) until the condition holds or 15 s have passed. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms gives 15 s.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return true;
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last check after the final sleep.
        return condition.getAsBoolean();
    }
}
