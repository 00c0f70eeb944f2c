package com.melterex.crookcatcher.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Looper;

import com.melterex.crookcatcher.alert.Alert;
import com.melterex.crookcatcher.alert.EmailService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import standin.google.GmailServer;

/**
 * Alert e-mails end to end: one send after a failed unlock, a second alert arriving during a send,
 * an offline alert held in a job, and a send that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAlertTest {

    private GoogleTestDevice device;

    @Before
    public void setUp() throws Exception {
        device = new GoogleTestDevice();
        device.prefs.edit().putBoolean("key_send_email", true).putBoolean("key_geotag", true)
                .putString("key_email_sender_account", GoogleTestDevice.OWNER)
                .putString("key_email_sender_recipient", "me@example.com").commit();
    }

    /**
     * Checks that EmailService.start targets EmailService, then runs that intent, because
     * Robolectric records started services but does not run them.
     */
    private void startEmailService(Alert alert) {
        EmailService.start(device.app, alert);
        Intent started = shadowOf(device.app).getNextStartedService();
        assertEquals(EmailService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(EmailService.class, started).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        device.tearDown();
    }

    @Test
    public void failedUnlockEndsInOneEmailWithThePicturesAndLocation() throws Exception {
        device.addGoogleAccount(GoogleTestDevice.OWNER);

        List<String> captured = device.captureByFailedUnlock(GoogleTestDevice.location(52.3731, 4.8922));

        assertTrue(GoogleTestDevice.await(() -> GmailServer.messages().size() == 1));
        // The wait ends at the first message; the pause and recount catch a second send that comes
        // just after it.
        Thread.sleep(500);
        assertEquals(1, GmailServer.messages().size());
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(GmailServer.messages().get(0)));
        assertEquals("me@example.com", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
        assertEquals(device.app.getString(com.melterex.crookcatcher.R.string.email_subject), mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        String body = (String) parts.getBodyPart(0).getContent();
        assertTrue(body, body.contains("52.3731") && body.contains("4.8922"));
        // One text part followed by one attachment for each captured file.
        assertEquals(captured.size() + 1, parts.getCount());
        for (int i = 1; i < parts.getCount(); i++) {
            String name = parts.getBodyPart(i).getFileName();
            // Attachments are matched by file name, not order; get() throws if no capture has that
            // name.
            String path = captured.stream().filter(p -> new File(p).getName().equals(name)).findFirst().get();
            assertTrue(Arrays.equals(Files.readAllBytes(new File(path).toPath()), parts.getBodyPart(i).getInputStream().readAllBytes()));
        }
        // A send made online leaves no job behind.
        assertTrue(device.pendingJobs().isEmpty());
    }

    @Test
    public void alertStartedAsTheFirstSendEndsIsSentToo() throws Exception {
        device.addGoogleAccount(GoogleTestDevice.OWNER);
        String photo = device.capturePhoto(null);
        // Both starts are queued before either runs, so the second intent can be delivered to the
        // same service while the first is sending.
        EmailService.start(device.app, GoogleTestDevice.alert(false, photo));
        EmailService.start(device.app, GoogleTestDevice.alert(true, photo));
        Intent first = shadowOf(device.app).getNextStartedService();
        Intent second = shadowOf(device.app).getNextStartedService();
        // The first worker is held at its next log line after its e-mail went out, while the
        // second start command comes in.
        CountDownLatch sent = new CountDownLatch(1), go = new CountDownLatch(1);
        PrintStream log = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(System.out) {
            private Thread sender;

            @Override
            public void println(String line) {
                // The hold is on the sender thread's first line after "e-mail sent", because
                // sender is set only after this check. It waits at most 5 s.
                if (Thread.currentThread() == sender && sent.getCount() > 0) {
                    sent.countDown();
                    try { go.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                }
                if (line.contains("e-mail sent")) sender = Thread.currentThread();
                super.println(line);
            }
        };
        try {
            ServiceController<EmailService> service = Robolectric.buildService(EmailService.class, first).create().startCommand(0, 1);
            assertTrue(sent.await(15, TimeUnit.SECONDS));
            // Same service instance, new startId 2, while the first worker is still held.
            service.withIntent(second).startCommand(0, 2);
            // Gives the second command time to act before the first worker goes on.
            Thread.sleep(500);
            go.countDown();
            assertTrue(GoogleTestDevice.await(() -> GmailServer.messages().size() == 2));
        } finally {
            // Restored even on failure, so later tests log to the usual stream.
            ShadowLog.stream = log;
        }
    }

    @Test
    public void offlineAlertIsScheduledAndSentOnceWhenNetworkIsBack() throws Exception {
        device.addGoogleAccount(GoogleTestDevice.OWNER);
        String photo = device.capturePhoto(null);
        device.setOnline(false);

        startEmailService(GoogleTestDevice.alert(false, photo));
        // Offline, the service schedules one job instead of sending.
        assertTrue(GoogleTestDevice.await(() -> device.pendingJobs().size() == 1));
        // The service's own progress check comes 15 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // Lets the service's threads act on that check before the network comes back.
        Thread.sleep(500);

        device.setOnline(true);
        device.runJob(device.pendingJobs().get(0));
        assertTrue(GoogleTestDevice.await(() -> GmailServer.messages().size() >= 1));
        Thread.sleep(500);
        // Exactly one: the job's send and the service's own check must not both send.
        assertEquals(1, GmailServer.messages().size());
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(GmailServer.messages().get(0)));
        String body = (String) ((Multipart) mail.getContent()).getBodyPart(0).getContent();
        // The photo has no location, so the body carries the no-location reason instead.
        assertTrue(body, body.contains(AppUtils.getNoLocationReason(device.app)));
    }

    @Test
    public void deferredJobAsksAgainOfflineAndEndsWhenTheSendEnds() throws Exception {
        device.addGoogleAccount(GoogleTestDevice.OWNER);
        EmailLaterSender.scheduleEmail(device.app, 5, GoogleTestDevice.alert(false, device.capturePhoto(null)), null, 0);
        JobInfo job = device.pendingJobs().get(0);

        JobService online = device.runJobOfflineThenOnline(job);
        // The online run ended its job without asking to be run again.
        assertFalse(shadowOf(online).getIsRescheduleNeeded());
        assertEquals(1, GmailServer.messages().size());
    }

    @Test
    public void sendErrorPostsEmailErrorNotification() throws Exception {
        // The sender account is no longer on the device: no token, so Gmail can't be reached.
        String photo = device.capturePhoto(null);

        startEmailService(GoogleTestDevice.alert(true, photo));

        NotificationManager nm = device.app.getSystemService(NotificationManager.class);
        // The notification with id 1003 appears, the issue flag is stored, and nothing reaches
        // Gmail.
        assertTrue(GoogleTestDevice.await(() -> shadowOf(nm).getNotification(1003) != null));
        assertNotNull(shadowOf(nm).getNotification(1003));
        assertTrue(device.prefs.getBoolean("key_email_issue_present", false));
        assertTrue(GmailServer.messages().isEmpty());
    }
}
