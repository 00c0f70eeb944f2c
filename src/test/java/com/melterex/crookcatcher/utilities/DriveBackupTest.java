package com.melterex.crookcatcher.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Intent;
import android.os.Build;

import androidx.preference.PreferenceFragmentCompat;

import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.alert.Alert;
import com.melterex.crookcatcher.alert.DriveService;
import com.melterex.crookcatcher.receivers.CancelDriveUploadAllReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.settings.ConfigFragment;
import standin.google.DriveServer;
import standin.google.DriveServer.DriveFile;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

    private GoogleTestDevice device;

    @Before
    public void setUp() throws Exception {
        // A fresh device per test, with the owner's account present before sign-in.
        device = new GoogleTestDevice();
        device.addGoogleAccount(GoogleTestDevice.OWNER);
    }

    /**
     * Turns the backup on in the Drive settings screen: the switch signs in first, the account
     * chooser is answered, and the switch is on once the Drive folders are made. Returns the screen.
     */
    private PreferenceFragmentCompat turnOnBackup(String account) throws InterruptedException {
        // Both flags are committed before MainActivity is built.
        device.prefs.edit().putBoolean("key_setup_complete", true).putBoolean("key_pro", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConfigFragment.showDriveNotification(activity);
        // Puts the Drive screen into content_frame at once.
        activity.getSupportFragmentManager().executePendingTransactions();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        screen.findPreference("key_drive_upload").performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // Answers the account chooser as the system picker would, with the chosen account name.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // The folders are made off the main thread, so the switch turns on only later.
        assertTrue(GoogleTestDevice.await(() -> device.prefs.getBoolean("key_drive_upload", false)));
        return screen;
    }

    private void startDriveService(Alert alert) {
        DriveService.start(device.app, alert);
        // start only records the intent; the service is built and run from it here.
        Robolectric.buildService(DriveService.class, shadowOf(device.app).getNextStartedService()).create().startCommand(0, 1);
    }

    private static List<DriveFile> folders() {
        // Drive folders carry a MIME type that ends in "folder".
        return DriveServer.files().stream().filter(f -> f.mimeType.endsWith("folder")).collect(Collectors.toList());
    }

    /** The uploaded copy of a local file, told by its bytes. */
    private static DriveFile uploadOf(String path) {
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            // Null when no upload has these bytes. Matching is by content, not name; identical
            // files match the first one found.
            return DriveServer.files().stream().filter(f -> Arrays.equals(bytes, f.content)).findFirst().orElse(null);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static DriveFile byId(String id) {
        // get() throws if no file has this id.
        return DriveServer.files().stream().filter(f -> f.id.equals(id)).findFirst().get();
    }

    @After
    public void tearDown() {
        device.tearDown();
    }

    @Test
    public void failedUnlockEndsInItsFilesAndMetadataUnderTheFolderChain() throws Exception {
        turnOnBackup(GoogleTestDevice.OWNER);

        List<String> captured = device.captureByFailedUnlock(GoogleTestDevice.location(48.8584, 2.2945));

        // 4 folders, plus a picture and a metadata file per capture.
        assertTrue(GoogleTestDevice.await(() -> DriveServer.files().size() == 4 + 2 * captured.size()));
        // root / model / (files, meta): each folder once, though sign-in and every upload ask for it.
        assertEquals(4, folders().size());
        for (String path : captured) {
            DriveFile upload = uploadOf(path);
            assertNotNull(path, upload);
            // The upload's parent is its folder, and that folder's parent is the model folder.
            DriveFile model = byId(byId(upload.parents.get(0)).parents.get(0));
            assertEquals(Build.MODEL, model.name);
            // The model folder's parent is the root, which has no parent.
            assertTrue(byId(model.parents.get(0)).parents.isEmpty());
        }
        // The metadata is text; the pictures begin with the JPEG marker.
        List<DriveFile> metas = DriveServer.files().stream().filter(f -> !f.mimeType.endsWith("folder") && f.content[0] != (byte) 0xFF).collect(Collectors.toList());
        assertEquals(captured.size(), metas.size());
        for (DriveFile meta : metas) {
            assertTrue(new String(meta.content, "UTF-8").contains("48.8584"));
            // Metadata files sit in a different folder from the pictures.
            assertNotEquals(uploadOf(captured.get(0)).parents, meta.parents);
        }
    }

    @Test
    public void offlineCaptureIsUploadedByTheDeferredJob() throws Exception {
        turnOnBackup(GoogleTestDevice.OWNER);
        String first = device.capturePhoto(null);
        String second = device.capturePhoto(null);
        // The device goes offline only after capturing, so the files exist but cannot be sent.
        device.setOnline(false);

        startDriveService(GoogleTestDevice.alert(false, first, second));
        // Offline, the service queues exactly one job instead of uploading.
        assertTrue(GoogleTestDevice.await(() -> device.pendingJobs().size() == 1));
        assertEquals(null, uploadOf(first));

        device.setOnline(true);
        device.runJob(device.pendingJobs().get(0));
        // The single job uploads both files.
        assertTrue(GoogleTestDevice.await(() -> uploadOf(first) != null && uploadOf(second) != null));
    }

    @Test
    public void deferredJobAsksAgainOfflineAndEndsWhenTheUploadEnds() throws Exception {
        turnOnBackup(GoogleTestDevice.OWNER);
        String photo = device.capturePhoto(null);
        DriveUploader.scheduleUpload(device.app, 1, GoogleTestDevice.alert(false, photo), null);
        JobInfo job = device.pendingJobs().get(0);

        // Offline, the job asks to run again; online, it ends once the upload has finished.
        device.runJobOfflineThenOnline(job);
        assertNotNull(uploadOf(photo));
    }

    @Test
    public void uploadAllUploadsPicturesAndVideosAndCancelStopsIt() throws Exception {
        PreferenceFragmentCompat driveSettings = turnOnBackup(GoogleTestDevice.OWNER);
        List<String> written = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Two files each of photo, video and audio; audio is not part of upload-all.
            written.add(GoogleTestDevice.writeFile(AppUtils.getPhotoPath(device.app)));
            written.add(GoogleTestDevice.writeFile(AppUtils.getNextVideoPath(device.app)));
            written.add(GoogleTestDevice.writeFile(AppUtils.getNextAudioPath(device.app)));
        }
        List<String> expected = new ArrayList<>(new AppUtils().getPhotoFiles(device.app));
        expected.addAll(new AppUtils().getVideoFiles(device.app));

        driveSettings.findPreference("drive_upload_all").performClick();
        Robolectric.buildService(DriveUploadAllService.class, shadowOf(device.app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = device.app.getSystemService(NotificationManager.class);
        assertTrue(GoogleTestDevice.await(() -> shadowOf(nm).getNotification(1009) != null));
        // 2 photos and 2 videos.
        assertEquals(4, expected.size());
        // Each file is uploaded exactly when it is a photo or a video.
        for (String path : written) assertEquals(path, expected.contains(path), uploadOf(path) != null);

        // The server is emptied so that only the second run's uploads are counted.
        DriveServer.clear();
        DriveUploadAllService.start(device.app, true, true);
        ServiceController<DriveUploadAllService> running = Robolectric.buildService(DriveUploadAllService.class, shadowOf(device.app).getNextStartedService());
        // Start id 2, as the second start of the service.
        running.create().startCommand(0, 2);
        // Cancelling must stop the service.
        new CancelDriveUploadAllReceiver().onReceive(device.app, new Intent());
        assertEquals(DriveUploadAllService.class.getName(), shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
        running.destroy();
        // The upload already under way still finishes: more than the 4 folders appear.
        assertTrue(GoogleTestDevice.await(() -> DriveServer.files().size() > 4));
        // Allows 1 s for any upload that should not have begun after the cancel.
        Thread.sleep(1000);
        // Only one file gets through before the cancel takes hold.
        assertEquals(1, expected.stream().filter(p -> uploadOf(p) != null).count());
    }

    @Test
    public void authFailureTurnsBackupOffAndPostsDriveError() throws Exception {
        // Signed in earlier, but the account has left the device: no token, Drive can't be reached.
        turnOnBackup(GoogleTestDevice.OWNER);
        // The account is removed after sign-in, so no token can be obtained.
        shadowOf(AccountManager.get(device.app)).removeAllAccounts();

        startDriveService(GoogleTestDevice.alert(false, device.capturePhoto(null)));

        NotificationManager nm = device.app.getSystemService(NotificationManager.class);
        assertTrue(GoogleTestDevice.await(() -> shadowOf(nm).getNotification(1007) != null));
        assertTrue(DriveUploader.hasUploadFailed(device.app));
        // Only the 4 folders from sign-in exist; nothing was uploaded.
        assertEquals(4, DriveServer.files().size());
    }
}
