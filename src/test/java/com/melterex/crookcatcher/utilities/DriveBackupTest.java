package com.melterex.crookcatcher.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.melterex.crookcatcher.alert.Alert;
import com.melterex.crookcatcher.alert.DriveService;
import com.melterex.crookcatcher.receivers.CancelDriveUploadAllReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import standin.google.DriveServer;
import standin.google.DriveServer.DriveFile;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

    private GoogleTestDevice device;

    @Before
    public void setUp() throws Exception {
        device = new GoogleTestDevice();
        device.addGoogleAccount(GoogleTestDevice.OWNER);
    }

    /** Signs in for Drive as the Drive settings screen does, answering the account chooser. */
    private void signIn(String account) throws InterruptedException {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).create();
        Fragment fragment = new Fragment();
        host.get().getSupportFragmentManager().beginTransaction().add(fragment, "drive").commitNow();
        AtomicReference<String> signedIn = new AtomicReference<>();
        GoogleSignInHelper helper = new GoogleSignInHelper(host.get(), fragment, new GoogleSignInHelper.SignInCallback() {
            public void onSignedIn(GoogleSignInAccount a) { signedIn.set(a.getEmail()); }
            public void onCancelled() { signedIn.set("cancelled"); }
            public void onException(Exception e) { signedIn.set("error " + e); }
        });
        host.start().resume();
        helper.startSignIn();
        ShadowActivity shadow = shadowOf(host.get());
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        assertTrue(GoogleTestDevice.await(() -> signedIn.get() != null));
        assertEquals(account, signedIn.get());
    }

    private void startDriveService(Alert alert) {
        DriveService.start(device.app, alert);
        Robolectric.buildService(DriveService.class, shadowOf(device.app).getNextStartedService()).create().startCommand(0, 1);
    }

    private static List<DriveFile> folders() {
        return DriveServer.files().stream().filter(f -> f.mimeType.endsWith("folder")).collect(Collectors.toList());
    }

    /** The uploaded copy of a local file, told by its bytes. */
    private static DriveFile uploadOf(String path) {
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            return DriveServer.files().stream().filter(f -> Arrays.equals(bytes, f.content)).findFirst().orElse(null);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static DriveFile byId(String id) {
        return DriveServer.files().stream().filter(f -> f.id.equals(id)).findFirst().get();
    }

    @Test
    public void captureFileAndMetadataArriveUnderTheFolderChain() throws Exception {
        signIn(GoogleTestDevice.OWNER);
        String photo = device.capturePhoto(GoogleTestDevice.location(48.8584, 2.2945));

        startDriveService(GoogleTestDevice.alert(false, photo));

        assertTrue(GoogleTestDevice.await(() -> DriveServer.files().size() == 6));
        DriveFile upload = uploadOf(photo);
        assertNotNull(upload);
        DriveFile meta = DriveServer.files().stream().filter(f -> f != upload && !f.mimeType.endsWith("folder")).findFirst().get();
        assertTrue(new String(meta.content, "UTF-8").contains("48.8584"));
        // root / model / (files, meta): each folder once, though sign-in and the upload both ask for it.
        assertEquals(4, folders().size());
        DriveFile model = byId(byId(upload.parents.get(0)).parents.get(0));
        assertEquals(Build.MODEL, model.name);
        assertEquals(model.id, byId(meta.parents.get(0)).parents.get(0));
        assertNotEquals(upload.parents, meta.parents);
        assertTrue(byId(model.parents.get(0)).parents.isEmpty());
    }

    @Test
    public void offlineCaptureIsUploadedByTheDeferredJob() throws Exception {
        signIn(GoogleTestDevice.OWNER);
        String photo = device.capturePhoto(null);
        device.setOnline(false);

        startDriveService(GoogleTestDevice.alert(true, photo));
        assertTrue(GoogleTestDevice.await(() -> device.pendingJobs().size() == 1));
        assertEquals(null, uploadOf(photo));

        device.setOnline(true);
        device.runJob(device.pendingJobs().get(0));
        assertTrue(GoogleTestDevice.await(() -> uploadOf(photo) != null));
    }

    @Test
    public void uploadAllUploadsPicturesAndVideosAndCancelStopsIt() throws Exception {
        signIn(GoogleTestDevice.OWNER);
        for (int i = 0; i < 2; i++) {
            GoogleTestDevice.writeFile(AppUtils.getPhotoPath(device.app));
            GoogleTestDevice.writeFile(AppUtils.getNextVideoPath(device.app));
            GoogleTestDevice.writeFile(AppUtils.getNextAudioPath(device.app));
        }
        List<String> expected = new ArrayList<>(new AppUtils().getPhotoFiles(device.app));
        expected.addAll(new AppUtils().getVideoFiles(device.app));

        DriveUploadAllService.start(device.app, true, true);
        Robolectric.buildService(DriveUploadAllService.class, shadowOf(device.app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = device.app.getSystemService(NotificationManager.class);
        assertTrue(GoogleTestDevice.await(() -> shadowOf(nm).getNotification(1009) != null));
        assertEquals(4, expected.size());
        for (String path : expected) assertNotNull(path, uploadOf(path));
        assertEquals(8, DriveServer.files().size());

        DriveServer.clear();
        DriveUploadAllService.start(device.app, true, true);
        ServiceController<DriveUploadAllService> running = Robolectric.buildService(DriveUploadAllService.class, shadowOf(device.app).getNextStartedService());
        running.create().startCommand(0, 2);
        new CancelDriveUploadAllReceiver().onReceive(device.app, new Intent());
        assertEquals(DriveUploadAllService.class.getName(), shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
        running.destroy();
        assertTrue(GoogleTestDevice.await(() -> DriveServer.files().size() > 4));
        Thread.sleep(1000);
        assertEquals(1, expected.stream().filter(p -> uploadOf(p) != null).count());
    }

    @Test
    public void authFailureTurnsBackupOffAndPostsDriveError() throws Exception {
        // Signed in earlier, but the account has left the device: no token, Drive can't be reached.
        signIn(GoogleTestDevice.OWNER);
        shadowOf(AccountManager.get(device.app)).removeAllAccounts();

        startDriveService(GoogleTestDevice.alert(false, device.capturePhoto(null)));

        NotificationManager nm = device.app.getSystemService(NotificationManager.class);
        assertTrue(GoogleTestDevice.await(() -> shadowOf(nm).getNotification(1007) != null));
        assertTrue(DriveUploader.hasUploadFailed(device.app));
        assertEquals(4, DriveServer.files().size());
    }
}
