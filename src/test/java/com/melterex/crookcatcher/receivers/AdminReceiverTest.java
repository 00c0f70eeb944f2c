package com.melterex.crookcatcher.receivers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.MyApplication;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.alert.Alert;
import com.melterex.crookcatcher.alert.AlertFakeHomeScreenActivity;
import com.melterex.crookcatcher.alert.AlertMessageActivity;
import com.melterex.crookcatcher.alert.CameraService;
import com.melterex.crookcatcher.alert.EmailService;
import com.melterex.crookcatcher.alert.LocationService;
import com.melterex.crookcatcher.alert.SoundService;
import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.CrooksFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import app.belrimex.BelriMexFragment;
import app.data2.EventDatabase;
import app.ui.subscription.CrooksAdapter;
import standin.device.CameraSensor;

/**
 * A failed unlock told to the device admin as the system tells it, through the capture service
 * and the location service that it starts, to the saved capture, its event and its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminReceiverTest {

    private Application app;
    private final List<String> started = new ArrayList<>();
    private boolean runServices = true;
    private AppUtils.ServiceStarter defaultStarter;

    @Before
    public void setUp() throws IOException {
        app = ApplicationProvider.getApplicationContext();
        // The services run as the system would run them once started.
        defaultStarter = AppUtils.serviceStarter;
        AppUtils.serviceStarter = (context, intent) -> {
            // Every start is recorded, including those not run when runServices is false.
            started.add(intent.getComponent().getClassName());
            if (!runServices) return;
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Started services are not run on their own here, so each is created and started
                // on the spot, with start id 1.
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // An intent naming a class that does not exist fails the test.
                throw new AssertionError(e);
            }
        };
        // One front camera, at id 0.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        CameraSensor.setFrame(jpeg.toByteArray());
        // GPS is on, so the location service has a provider to ask.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs().edit()
                .putBoolean("key_detect_break_in", true)
                .putString("key_failsnum", "2")
                .putBoolean("key_show_alert_notification", true)
                .putBoolean("key_geotag", true)
                .commit();
    }

    @After
    public void tearDown() {
        // All static state set in the test is reset, so tests do not depend on their order.
        AppUtils.serviceStarter = defaultStarter;
        CameraSensor.setFrame(null);
        ShadowCamera.clearCameraInfo();
        MyApplication.setNewCrooksCount(0);
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
    }

    private void failUnlock() {
        unlock(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
    }

    private void unlock(String action) {
        // The explicit component delivers the broadcast to AdminReceiver only.
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, AdminReceiver.class)));
        shadowOf(getMainLooper()).idle();
    }

    private List<String> captures() {
        return AppUtils.getAllFiles(app, true, true, true, true, true);
    }

    private Notification posted(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void failedUnlockAtTheLimitSavesThePictureWithItsLocationEventAndNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);

        failUnlock();
        // The first failure is below the limit, so nothing is saved yet.
        assertTrue(captures().isEmpty());
        failUnlock();

        // Two pictures (the default), saved while the location is still looked up.
        List<String> files = captures();
        assertEquals(2, files.size());
        assertTrue(new File(files.get(0)).length() > 0);
        Notification notification = posted(1001);
        assertNotNull(notification);
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(1, MyApplication.getNewCrooksCount());
        // The location service is started, but it has no fix yet when the pictures are saved.
        assertTrue(started.contains(LocationService.class.getName()));

        // The fix arrives only after the capture, so the saved files must be updated afterwards.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();

        for (String path : files) {
            CrooksFileUtils.Meta meta = CrooksFileUtils.readMeta(path);
            assertNotNull(meta);
            assertEquals(Alert.AlertType.UNLOCK_FAILED, meta.alertType);
            assertEquals(48.8584, meta.getLocation().getLatitude(), 1e-6);
            // EXIF stores coordinates coarser than the metadata does, hence the wider tolerance.
            assertEquals(2.2945, AppUtils.readLocationFromExif(path).getLongitude(), 1e-4);
        }
        // One event for the whole capture, not one per picture.
        assertEquals(1, EventDatabase.Companion.readEvents(app).stream()
                .filter(e -> e.getFirst() == EventDatabase.EventType.UNLOCK_FAILED).count());

        // A tap on the notification opens the app on the capture, over the captures list.
        prefs().edit().putBoolean("key_setup_complete", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BelriMexFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertTrue(((CrooksAdapter) list.getAdapter()).indexOfPath(files.get(0)) > 0);

        // Swiping the notification away: no new captures any more.
        app.sendBroadcast(shadowOf(notification.deleteIntent).getSavedIntent());
        shadowOf(getMainLooper()).idle();
        // The delete intent resets the count of new captures.
        assertEquals(0, MyApplication.getNewCrooksCount());
    }

    @Test
    public void belowTheLimitNothingIsCaptured() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        failUnlock();

        // Below the limit not even the capture service is started.
        assertTrue(started.isEmpty());
        assertTrue(captures().isEmpty());
    }

    @Test
    public void withoutCameraPermissionThePermissionsErrorIsPosted() {
        failUnlock();
        failUnlock();

        // Without the camera permission no service starts; the error notification replaces the
        // capture notification.
        assertTrue(started.isEmpty());
        assertNotNull(posted(1005));
        assertNull(posted(1001));
    }

    @Test
    public void recurringAlertsCaptureAgainPastTheLimitUntilTheOwnerUnlocks() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Starts are only counted, so these failures take no pictures.
        runServices = false;

        failUnlock();
        failUnlock();
        failUnlock();
        // The third failure is past the limit and starts nothing without recurring alerts.
        assertEquals(1, started.size());

        prefs().edit().putBoolean("key_recurring_alerts", true).commit();
        // With recurring alerts, each failure past the limit starts a capture.
        failUnlock();
        assertEquals(2, started.size());

        // A successful unlock resets the count, so two failures are needed again.
        unlock(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED);
        failUnlock();
        assertEquals(2, started.size());
        failUnlock();
        assertEquals(3, started.size());
    }

    @Test
    public void withoutAFrontCameraTheCameraFailureIsPosted() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // No camera info at all, so no front camera.
        ShadowCamera.clearCameraInfo();

        failUnlock();
        failUnlock();

        assertTrue(captures().isEmpty());
        assertNotNull(posted(1010));
    }

    @Test
    public void withTwoFrontCamerasOnlyTheFirstIsOpened() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo second = new Camera.CameraInfo();
        second.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, second);

        failUnlock();
        failUnlock();

        // Camera 0 is the last one opened, so the second front camera at id 1 is never used.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(2, captures().size());
    }

    @Test
    public void geotagWithoutLocationPermissionSavesThePictureWithTheReasonAndSendsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        prefs().edit().putBoolean("key_send_email", true).commit();
        // The capture service runs; what it starts is only noted.
        AppUtils.serviceStarter = (context, intent) -> {
            started.add(intent.getComponent().getClassName());
            if (intent.getComponent().getClassName().equals(CameraService.class.getName())) {
                Robolectric.buildService(CameraService.class, intent).create().startCommand(0, 1);
            }
        };

        failUnlock();
        failUnlock();

        List<String> files = captures();
        assertEquals(2, files.size());
        CrooksFileUtils.Meta meta = CrooksFileUtils.readMeta(files.get(0));
        // Without the location permission the picture is saved without a location, with the reason
        // stored instead.
        assertNull(meta.getLocation());
        assertEquals(AppUtils.getNoLocationReason(app), meta.locationComment);
        assertTrue(started.contains(EmailService.class.getName()));
        // The location service is never started without its permission.
        assertFalse(started.contains(LocationService.class.getName()));
    }

    @Test
    public void theAlarmTheFakeHomeScreenAndTheMessageRunUntilTheOwnerUnlocks() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Geotagging is off, so no location service runs beside the alarm.
        prefs().edit().putBoolean("key_geotag", false)
                .putBoolean("key_alarm_sound_enabled", true)
                .putBoolean("key_fake_home_screen_enabled", true)
                .putBoolean("key_show_alert_dialog", true)
                .putString("key_lock_dialog_title", "Stolen phone").commit();

        failUnlock();
        failUnlock();

        assertTrue(started.contains(SoundService.class.getName()));
        // The message screen is started before the fake home screen.
        Intent message = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertMessageActivity.class.getName(), message.getComponent().getClassName());
        Robolectric.buildActivity(AlertMessageActivity.class, message).setup();
        assertEquals("Stolen phone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertFakeHomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // The fake home screen stays open instead of finishing itself.
        assertFalse(Robolectric.buildActivity(AlertFakeHomeScreenActivity.class, home).setup().get().isFinishing());

        unlock(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED);
        // A successful unlock stops the alarm sound.
        assertEquals(SoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
