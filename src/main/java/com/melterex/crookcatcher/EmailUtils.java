package com.melterex.crookcatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.melterex.crookcatcher.database.DbOperator;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;

public class EmailUtils {

    private Context context;
    private Application application;

    private Session session;
    private SMTPTransport smtpTransport;

    private boolean javaMailDebug = false;

    private String mRecipient = null;
    private String mAccount, mToken;

    public EmailUtils(Context context, Application application) {
        this.context = context;
        this.application = application;
    }

    /**
     * Tries up to three times to get a connected SMTP transport
     *
     * @return whether the SMTP transport is usable
     */

    private boolean handleConnection() {

        boolean handled = false;

        int maxTries = 3;

        // Try to get a good SMTP connection
        for (int i = 0; i < maxTries; i++) {

            if (isSMTPGood(smtpTransport)) {
                return true;
            }
            try {  // If not try to connect to SMTP
                smtpTransport = connectSMTP("", 587, mAccount, mToken, javaMailDebug);
            } catch (Exception e) {
                Log.e("EmailUtils", "Exception when connecting SMTP in EmailService.prepareEmailSettings");
                e.printStackTrace();
            }
        }

        // Check if the SMTP Transport is usable
        if (!isSMTPGood(smtpTransport)) {
            Log.e("EmailUtils", "SMTP failed to connect, aborting email");
            handled = false;
        } else {
            handled = true;
        }

        return handled;

    }

    public boolean sendEmail(String imagePath, Location location) {

        // Check if we have internet access
        if (!isNetworkConnected(context)) {
            Log.v("EmailUtils", "No network");

            // No internet access, so the email is added to the pending emails
            // to be sent later
            sendEmailLater(imagePath);

        } else {

            if (!handleConnection()) {

                Log.v("EmailUtils", "Can't get a good connection in EmailService.sendEmail");

                // Track issue in Google Analytics
                AnalyticsUtils.trackEvent(application, "Issue", "Failed to connect to SMTP");

                // Tell the user an error occurred
                NotificationsHandler notificationsHandler = new NotificationsHandler();
                notificationsHandler.postErrorNotification(context,
                        "Email aborted", "An error occurred when sending");

                return false;
            }

            try {
                // Create email to be sent
                MimeMessage sendableEmail = constructMessage(imagePath, location);

                sendableEmail.setFrom(new InternetAddress(mAccount));
                Log.v("EmailUtils", "Set sender account");

                if(mRecipient.indexOf(',') > 0) {

                    sendableEmail.setRecipients(Message.RecipientType.TO,
                            InternetAddress.parse(mRecipient));

                } else {

                    sendableEmail.setRecipient(Message.RecipientType.TO, new InternetAddress(mRecipient));
                }

                Log.v("myTag", "Sending email to " + mRecipient);

                smtpTransport.sendMessage(sendableEmail, sendableEmail.getAllRecipients());
                Log.v("EmailUtils", "Email was sent to: " + mRecipient);

                // Track email sending in Google Analytics
                AnalyticsUtils.trackEvent(application, "Default", "Sent an email");


            } catch (IOException e) {
                Log.e("EmailUtils", "Failed to send email");
                e.printStackTrace();

                // Track exception in Google Analytics
                AnalyticsUtils.trackException(application, false,"Failed to send email", e);

                return false;
            } catch (MessagingException e) {
                Log.e("EmailUtils", "Failed to send email");
                e.printStackTrace();

                // Track exception in Google Analytics
                AnalyticsUtils.trackException(application, false, "Failed to send email", e);

                return false;
            }
        }
        return true;
    }

    public boolean prepareEmailSettings() {
        Log.v("EmailUtils", "Preparing Email settings");

        // Set sender and recipient and generate a token to be used when authenticating
        mAccount = Utilities.getEmailSenderAccount(context);

        if (mAccount == null) {
            Log.e("EmailUtils", "Email SenderAccount is null");

            NotificationsHandler notificationsHandler = new NotificationsHandler();
            notificationsHandler.postEmailSettingsNotification(context,
                    context.getString(R.string.notification_emailSettings),
                    context.getString(R.string.notification_emailSettings_secondary));

            // Track issue in Google Analytics
            AnalyticsUtils.trackEvent(application, "Issue", "Email Sender Account is null in EmailService");

            return false;
        }

        try {
            mToken = getToken(mAccount);
            if (mToken == null) {
                Log.e("EmailUtils", "Email token is null");

                // Track issue in Google Analytics
                AnalyticsUtils.trackEvent(application, "Issue", "Email token is null");

                NotificationsHandler notificationsHandler = new NotificationsHandler();
                notificationsHandler.postEmailSettingsNotification(context,
                        context.getString(R.string.notification_emailSettings),
                        context.getString(R.string.notification_emailSettings_secondary));
                return false;
            }

        } catch (IOException e) {
            Log.e("EmailUtils", "IOException while getting token");
            e.printStackTrace();

            // Track issue in Google Analytics
            AnalyticsUtils.trackException(application, false, "IOException while getting token", e);

            return false;
        }

        mRecipient = Utilities.getEmailSenderRecipient(context);
        if (mRecipient == null) {
            Log.e("EmailUtils", "Recipient is null");

            // Track issue in Google Analytics
            AnalyticsUtils.trackEvent(application, "Issue", "Recipient is null in Email Service");

            NotificationsHandler notificationsHandler = new NotificationsHandler();
            notificationsHandler.postEmailSettingsNotification(context,
                    context.getString(R.string.notification_emailSettings),
                    context.getString(R.string.notification_emailSettings_secondary));
            return false;
        }

        try {  // Try to connect to SMTP
            smtpTransport = connectSMTP("", 587, mAccount, mToken, javaMailDebug);
        } catch (Exception e) {
            if (application != null) {
                AnalyticsUtils.trackException(application, false,
                        "Exception when connecting SMTP in EmailService.prepareEmailSettings", e);
                Log.e("EmailUtils", "Exception when connecting SMTP in EmailService.prepareEmailSettings");
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }
    public SMTPTransport connectSMTP(String host,
                                     int port,
                                     String userEmail,
                                     String oauthToken,
                                     boolean debug)
            throws Exception {

        Properties props = new Properties();
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", "true");
        props.put("mail.smtp.sasl.enable", "false");

        session = Session.getInstance(props);
        session.setDebug(debug);

        final URLName unusedUrlName = null;
        SMTPTransport transport = new SMTPTransport(session, unusedUrlName);

        // If the password is non-null, SMTP tries to do AUTH LOGIN.
        final String emptyPassword = null;
        transport.connect(host, port, userEmail, emptyPassword);

        byte[] response = String.format("", userEmail, oauthToken).getBytes();
        response = BASE64EncoderStream.encode(response);
        transport.issueCommand("" + new String(response), 235);

        return transport;
    }
    public boolean isSMTPGood(SMTPTransport smtpTransport) {

        boolean good = false;

        if (smtpTransport == null) {
            Log.e("EmailUtils", "SMTPTransport is null");

        } else if (smtpTransport.isConnected()) {
            Log.v("EmailUtils", "SMTPTransport is connected");
            good = true;
        } else {
            Log.e("EmailUtils", "SMTPTransport is not connected");
        }
        return good;
    }
    private String getToken(String account) throws IOException {
        String token = null;
        try {
            token = GoogleAuthUtil.getToken(context, account, "oauth2:https://mail.google.com/");
        } catch (UserRecoverableAuthException userRecoverableException) {
            Log.v("EmailUtils", "userRecoverableException getToken()");
            userRecoverableException.printStackTrace();

            // Track issue in Google Analytics
            AnalyticsUtils.trackException(application, false,"userRecoverableException getToken()", userRecoverableException);

        } catch (GoogleAuthException e) {
            Log.v("EmailUtils", "FatalException when getting token");
            e.printStackTrace();

            // Track issue in Google Analytics
            AnalyticsUtils.trackException(application, false,"FatalException when getting token", e);

        }
        return token;
    }

    /**
     * Send all emails in the queue, removing each one that was sent
     */
    public void sendQueuedEmails(ArrayList<Event> emailQueue) {
        SharedPreferences mPrefs = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
        if (mPrefs.getBoolean("key_show_progress_notification", true)) {
            NotificationsHandler notificationsHandler = new NotificationsHandler();
            notificationsHandler.postProgressNotification(context, 2);
        }

        if (!handleConnection()) {

            // Log issue

            Log.v("EmailUtils", "Can't get a good connection in EmailService.sendQueuedEmails");

            // Track issue in Google Analytics
            AnalyticsUtils.trackEvent(application, "Issue", "Failed to connect to SMTP");

            // Tell the user an error occurred
            NotificationsHandler notificationsHandler = new NotificationsHandler();
            notificationsHandler.postErrorNotification(context,
                    "Email aborted", "An error occurred when sending");

        } else {

            // Try to send each email in the emails queue
            for (int i = 0; i < emailQueue.size(); i++) {

                // Get the saved event
                Event e = emailQueue.get(i);

                // Send email with this image; a sent one leaves the queue
                if (sendEmail(e.getImagePath(), e.getLocation()))
                    emailQueue.remove(i--);
            }

            Log.v("EmailUtils", "Sent emails removed from queue, unsent ones kept");
        }
    }

    /**
     * Add this image to the pending emails queue
     *
     * @param imagePath The path to the image to be sent when internet access is restored
     */

    public void sendEmailLater(String imagePath) {

        DbOperator dbOperator = new DbOperator(context);

        dbOperator.open();
        dbOperator.addEvent(imagePath);
        dbOperator.close();

        // Show notification (if not turned off by the user) saying that the email
        // was not sent because no network was available
        SharedPreferences mPrefs = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
        if (mPrefs.getBoolean("key_show_progress_notification", true)) {

            NotificationsHandler notificationsHandler = new NotificationsHandler();
            notificationsHandler.postEmailSendLaterNotification(context);
        }

        Log.v("EmailUtils", "Email added to PendingEmailsDatabase");
    }

    /**
     * Constructs the sendableEmail using inputted values
     */

    private MimeMessage constructMessage(String imagePath, Location location) throws IOException, MessagingException {

        Log.v("EmailUtils", "Constructing email body");

        // Create new email
        MimeMessage msg = new MimeMessage(session);

        // Add subject
        msg.setSubject(context.getString(R.string.email_motionDetected));

        // Add sentDate
        msg.setSentDate(new Date());

        // Add email content
        Multipart multipart = new MimeMultipart();

        // Create html message
        StringBuilder htmlBuilder;

        if (location != null) {

            // Get resource
            InputStream htmlInputStream = context.getResources().openRawResource(R.raw.mail_body);
            htmlBuilder = new StringBuilder(IOUtils.toString(htmlInputStream));
            IOUtils.closeQuietly(htmlInputStream);

            String latitude = String.valueOf(location.getLatitude());
            String longitude = String.valueOf(location.getLongitude());
            String accuracy = String.valueOf(location.getAccuracy());

            // Hotmail and Live recipients get a protocol-relative map URL
            String protocol = "http://";
            if (mRecipient.contains("@hotmail") || mRecipient.contains("@live")) {
                protocol = "//";
            }
            String staticMapUrl = protocol + "maps.googleapis.com/maps/api/staticmap?zoom=14&size=550x350&maptype=roadmap&markers=color:0x0f9d58%7C"
                    + latitude + ","
                    + longitude
                    + "&sensor=false&visual_refresh=true";
            String mapLink = "" + latitude + "" + longitude;

            // Reverse-geocode address
            String address = "Could not be determined";

            String returnAddress = new Utilities().getAddress(context, location);

            if (returnAddress != null) {
                returnAddress = returnAddress.replace("null, ", "");
                address = returnAddress;
            }

            // Apply to mail
            setTextOfId(htmlBuilder, "contentMapUrl", staticMapUrl);
            setTextOfId(htmlBuilder, "contentMapLink", mapLink);
            setTextOfId(htmlBuilder, "contentMapLink", mapLink);
            setTextOfId(htmlBuilder, "contentMapButton", context.getString(R.string.mail_view_on_map));
            setTextOfId(htmlBuilder, "contentAddress",
                    "" + context.getString(R.string.mail_approximateAddress) + ""
                            + address);
            setTextOfId(htmlBuilder, "contentAccuracy",
                    "" + context.getString(R.string.mail_accuracy) + ""
                            + accuracy + "");
            setTextOfId(htmlBuilder, "contentLatitude",
                    "" + context.getString(R.string.mail_latitude) + ""
                            + latitude);
            setTextOfId(htmlBuilder, "contentLongitude",
                    "" + context.getString(R.string.mail_longitude) + ""
                            + longitude);

        } else {
            // Get resource
            InputStream htmlInputStream = context.getResources().openRawResource(R.raw.mail_body_nolocation);
            htmlBuilder = new StringBuilder(IOUtils.toString(htmlInputStream));
            IOUtils.closeQuietly(htmlInputStream);

            // Check if this was due to geotagging being disabled
            SharedPreferences mPrefs = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
            if (mPrefs.getBoolean("key_geotag", true)) {
                setTextOfId(htmlBuilder, "contentNoLocationMessage", context.getString(R.string.mail_no_location));
            } else {
                setTextOfId(htmlBuilder, "contentNoLocationMessage", context.getString(R.string.mail_no_location_turnedoff));
            }

        }

        // Set date in title
        String dateCreated = DateFormat.getDateTimeInstance().format(new Date(new File(imagePath).lastModified()));

        setTextOfId(htmlBuilder, "contentTitle", context.getString(R.string.mail_moving)
                + " " + Utilities.getDeviceName() + " - " + dateCreated);

        // Apply to mail
        setTextOfId(htmlBuilder, "contentImageTitle", context.getString(R.string.mail_intruder));

        // Apply to mail
        setTextOfId(htmlBuilder, "contentImageCaptureTime",
                context.getString(R.string.mail_image_captured)
                        + " " + new Date(new File(imagePath).lastModified()).toString());

        // Apply to mail
        setTextOfId(htmlBuilder, "footerText", context.getString(R.string.mail_sent_from_app));

        // Create image bodypart
        MimeBodyPart jpgBodyPart = new MimeBodyPart();
        jpgBodyPart.attachFile(imagePath);
        jpgBodyPart.setContentID("<image_main>");
        jpgBodyPart.setFileName("Intruder image");
        jpgBodyPart.setDisposition("inline");

        // Add image to mail
        multipart.addBodyPart(jpgBodyPart);

        // Create text bodypart
        MimeBodyPart htmlBodyPart = new MimeBodyPart();
        htmlBodyPart.setContent(htmlBuilder.toString(), "text/html");

        // Add html bodypart
        multipart.addBodyPart(htmlBodyPart);

        // Set content of email
        msg.setContent(multipart);

        Log.v("EmailUtils", "Email body constructed");

        return msg;
    }

    /**
     * Find the first occurrence of replaceMe in the builder and replace it with replaceMeWith
     */

    private void setTextOfId(StringBuilder stringBuilder, String replaceMe, String replaceMeWith) {
        replaceMe = "" + replaceMe;

        int start = stringBuilder.indexOf(replaceMe);
        if (start != -1) {
            int end = start + replaceMe.length();
            stringBuilder.replace(start, end, replaceMeWith);
        }
    }

    /**
     * Check if the device is connected to a network
     *
     * @return isConnected
     */

    private boolean isNetworkConnected(Context context) {

        return Utilities.isNetworkAvailable(context);
    }
}
