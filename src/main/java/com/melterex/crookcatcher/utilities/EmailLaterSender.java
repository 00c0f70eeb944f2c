package com.melterex.crookcatcher.utilities;

import android.accounts.Account;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.PersistableBundle;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.alert.Alert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import standin.google.GoogleAccountCredential;

/**
 * Builds the alert e-mail (the captured files attached, the address and location in the body) and
 * sends it through the Gmail API with the sender account authorised in the e-mail settings. When
 * there is no network, scheduleEmail hands the alert to EmailLaterJobService.
 */
public class EmailLaterSender {

    private static final String TAG = "EmailLaterSender";
    private static final String PREFS = "com.melterex.crookcatcher_preferences";

    private final Context context;
    private final SharedPreferences prefs;

    public EmailLaterSender(Context context, Application application) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * E-mail alerts are on, and both a sender account and a recipient are set.
     */
    public boolean isConfigured() {
        // Only a missing key counts as unset. The stored strings are not checked for content.
        return prefs.getBoolean("key_send_email", false)
                && prefs.getString("key_email_sender_account", null) != null
                && prefs.getString("key_email_sender_recipient", null) != null;
    }

    /**
     * Sends the e-mail of the given type for the alert. Returns whether the Gmail API took it. On
     * failure the e-mail issue is flagged and the e-mail error notification posted.
     */
    public boolean send(int type, PersistableBundle extras, Alert alert, int retry) {
        if (alert == null) {
            Log.w(TAG, "No alert to send for " + EmailTypeNames.nameFor(type));
            return false;
        }
        try {
            String account = prefs.getString("key_email_sender_account", null);
            // Building can throw too, for example on a bad address or an unreadable file. It lands
            // in the same catch as a send error and returns false.
            MimeMessage email = buildMessage(account, alert);

            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            email.writeTo(raw);
            // The Gmail API takes the whole MIME message, URL-safe Base64 encoded, as the raw
            // field.
            Message message = new Message().setRaw(Base64.encodeBase64URLSafeString(raw.toByteArray()));

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(GmailScopes.GMAIL_SEND));
            // The type "com.google" marks the stored name as a Google account for the OAuth2
            // credential.
            credential.setSelectedAccount(new Account(account, "com.google"));
            // Without the "key_gmail_root_url" preference the default Gmail endpoint is used.
            Gmail gmail = new Gmail.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                    .setRootUrl(prefs.getString("key_gmail_root_url", Gmail.DEFAULT_ROOT_URL))
                    .setApplicationName(context.getString(R.string.app_name))
                    .build();
            // "me" stands for the account the credential belongs to. execute() blocks on the
            // network, so send must not run on the main thread.
            gmail.users().messages().send("me", message).execute();

            // retry counts from 0, so the first try logs as attempt 1.
            Log.i(TAG, EmailTypeNames.nameFor(type) + " e-mail sent (attempt " + (retry + 1) + ")");
            // Only a successful send clears the home screen's issue flag.
            setEmailFailed(context, false);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to send the " + EmailTypeNames.nameFor(type) + " e-mail", e);
            ErrorReporter.INSTANCE.logException("Failed to send email", e);
            new NotificationHelper().notifyEmailError(context);
            return false;
        }
    }

    /**
     * The message: recipients from the settings (comma separated), the subject from the settings,
     * a text body with the time, address and location (or why there is none), and the alert's
     * files attached while they stay under the size limit.
     */
    private MimeMessage buildMessage(String account, Alert alert) throws Exception {
        // The session only builds and serialises the message. Nothing goes out over SMTP.
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setFrom(new InternetAddress(account));
        // A comma-separated list. A malformed address throws, and the whole send fails.
        msg.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(prefs.getString("key_email_sender_recipient", "")));
        msg.setSubject(prefs.getString("key_email_subject", context.getString(R.string.email_subject)));
        msg.setSentDate(new Date());

        List<String> paths = alert.getPaths();
        // Only the first file supplies the location. An alert with no files gets the no-location
        // reason instead.
        String firstPath = paths.isEmpty() ? null : paths.get(0);

        Location location = null;
        if (firstPath != null) {
            CrooksFileUtils.Meta meta = CrooksFileUtils.readMeta(firstPath);
            if (meta != null) location = meta.getLocation();
            // When the metadata gives no location, the first file's EXIF is tried.
            if (location == null) location = AppUtils.readLocationFromExif(firstPath);
        }

        StringBuilder body = new StringBuilder();
        body.append(context.getString(R.string.mail_moving, AppUtils.getDeviceName()))
                .append(" - ").append(DateFormat.getDateTimeInstance().format(new Date(alert.getTime()))).append("\n\n");
        // Accuracy is rounded to whole metres, e.g. 12.6 becomes "13 m". The map link puts
        // "lat,lng" after q=.
        if (location != null) {
            body.append(context.getString(R.string.mail_approximateAddress)).append(' ')
                    .append(new AppUtils().getAddressLine(context, location)).append('\n')
                    .append(context.getString(R.string.mail_latitude)).append(' ').append(location.getLatitude()).append('\n')
                    .append(context.getString(R.string.mail_longitude)).append(' ').append(location.getLongitude()).append('\n')
                    .append(context.getString(R.string.mail_accuracy)).append(' ').append(Math.round(location.getAccuracy())).append(" m\n")
                    .append(context.getString(R.string.mail_view_on_map)).append(" https://maps.google.com/?q=")
                    .append(location.getLatitude()).append(',').append(location.getLongitude()).append('\n');
        } else {
            body.append(AppUtils.getNoLocationReason(context)).append('\n');
        }

        // The limit is checked over all paths together. Either every existing file is attached or
        // none is, and the body then carries the too-large text in place of the intruder line.
        boolean attach = AppUtils.isUnderSizeLimit(paths);
        if (!attach) NotificationHelper.notifyEmailTooLarge(context);
        body.append('\n').append(context.getString(attach ? R.string.mail_intruder : R.string.notification_email_too_large_message))
                .append("\n\n").append(context.getString(R.string.mail_sent_from_app));

        Multipart multipart = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(body.toString(), "UTF-8");
        multipart.addBodyPart(textPart);
        if (attach) {
            for (String path : paths) {
                // Files deleted since capture are skipped without error.
                if (!new File(path).exists()) continue;
                MimeBodyPart filePart = new MimeBodyPart();
                filePart.attachFile(path);
                filePart.setFileName(new File(path).getName());
                multipart.addBodyPart(filePart);
            }
        }
        msg.setContent(multipart);
        return msg;
    }

    /**
     * Hands the alert to EmailLaterJobService, which runs once a network is available and sends
     * it with send(type, extras, alert, retry).
     */
    public static void scheduleEmail(Context context, int type, Alert alert, PersistableBundle extras, int retry) {
        if (extras == null) extras = new PersistableBundle();
        // type and retry are always stored. The alert is stored only when given.
        if (alert != null) extras.putPersistableBundle(EmailLaterJobService.decode(51, 63, 511), alert.toBundle());
        extras.putInt(EmailLaterJobService.decode(28, 38, 6471), type);
        extras.putInt(EmailLaterJobService.decode(38, 51, 3590), retry);

        // The ID is random, from 0 to Integer.MAX_VALUE - 1. Scheduling with an ID already in use
        // replaces that job. setPersisted needs the boot-completed permission, or the scheduler
        // throws.
        JobInfo job = new JobInfo.Builder(new Random().nextInt(Integer.MAX_VALUE), new ComponentName(context, EmailLaterJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setExtras(extras)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
        Log.i(TAG, "Scheduled the " + EmailTypeNames.nameFor(type) + " e-mail for when the network is back");
    }

    /**
     * The flag behind the home screen's e-mail issue card.
     */
    public static void setEmailFailed(Context context, boolean failed) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("key_email_issue_present", failed).apply();
    }

    public static class EmailTypeNames {
        /**
         * Unknown types still get a readable name for the logs.
         */
        public static String nameFor(int type) {
            switch (type) {
                case 1: return "urgent alert";
                case 5: return "alert";
                default: return "type " + type;
            }
        }
    }
}
