package com.melterex.crookcatcher.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melterex.crookcatcher.Defaults;
import com.melterex.crookcatcher.MyApplication;
import com.melterex.crookcatcher.alert.CrookAlert;
import com.melterex.crookcatcher.alert.EmailService;
import com.melterex.crookcatcher.database.PendingEmail;
import com.melterex.crookcatcher.database.PendingEmailDatabase;
import com.melterex.crookcatcher.utils.CrookCleaner;
import com.melterex.crookcatcher.utils.DeviceUtils;
import com.melterex.crookcatcher.utils.PermissionChecker;

import java.util.List;

/**
 * On each connectivity change that reports a network connected or connecting, it optionally checks
 * for a SIM change and then resends queued emails.
 */
public class MainReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    /**
     * Set for the whole of handleConnectivity. A call that arrives while it is set does nothing.
     */
    private static boolean sending = false;


    @Override
    public void onReceive(Context context, Intent intent) {

        // Is triggered every time network data changes

        // Only handle events where there is an actual connection
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.d(TAG, "Network connectivity change");
            // Broadcasts without extras are ignored.
            if (intent.getExtras() != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // A network that is still connecting counts as connected.
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    Log.d(TAG, "CONNECTED TO INTERNET");
                    handleConnectivity(context);
                } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d(TAG, "There's no network connectivity");
                }
            }
        }


    }

    private void handleConnectivity(Context context) {

        if (sending) {
            Log.v(TAG, "Already sending");
        } else {
            sending = true;

            SharedPreferences sharedPref = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
            if (sharedPref.getBoolean("key_detect_sim_card_change", false)) {
                checkSimCardChange(context);
            }

            sendPendingEmails(context);

            sending = false;
        }
    }

    private void checkSimCardChange(Context context) {

        // Without READ_PHONE_STATE on runtime-permission devices, the feature switches itself off
        // instead of asking. The user must turn it on again.
        if (DeviceUtils.usesRuntimePermissions() && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences sharedPref = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
            sharedPref.edit().putBoolean("key_detect_sim_card_change", false).apply();
        } else {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String currentSubscriberId = telephonyManager.getSubscriberId();

            // A null subscriber id skips the check and leaves the stored id unchanged.
            if (currentSubscriberId != null) {

                SharedPreferences sharedPref = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
                String oldSubscriberId = sharedPref.getString("key_subscriber_id", Defaults.DEFAULT_SUBSCRIBER_ID);
                // On first run the stored value is Defaults.DEFAULT_SUBSCRIBER_ID. The new id is
                // stored right after the email thread starts, not after the send succeeds, so a
                // failed send is not repeated for the same SIM.
                if (!currentSubscriberId.equals(oldSubscriberId)) {
                    sendSimChangeEmail(context);
                    sharedPref.edit().putString("key_subscriber_id", currentSubscriberId).apply();
                }
            }
        }
    }

    private void sendSimChangeEmail(final Context context) {


        // Sending runs on its own thread, and the result is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PermissionChecker checker = new PermissionChecker(context, (MyApplication) context.getApplicationContext());
                boolean canSend = checker.canSend();
                if (canSend) {
                    Log.i(TAG, "Was sim email sent: " + checker.send());
                }
            }
        }).start();
    }


    private void sendPendingEmails(Context context) {

        SharedPreferences sharedPref = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
        boolean emailsEnabled = sharedPref.getBoolean("key_send_email", false);
        boolean enablePendingEmail = sharedPref.getBoolean("key_enable_retry_email", false);

        // Both settings must be on, otherwise the queue is left untouched.
        if (emailsEnabled && enablePendingEmail) {
            PendingEmailDatabase database = new PendingEmailDatabase(context);
            database.open();
            Log.v(TAG, "Opened database");

            List<PendingEmail> pendingEmails = database.getPendingEmails();
            Log.v(TAG, "Got list of pendingEmails - size = " + pendingEmails.size());
            for (PendingEmail pendingEmail : pendingEmails) {
                Log.v(TAG, "Handling " + pendingEmail.getImagePath());

                String imagePath = pendingEmail.getImagePath();

                Location location = null;
                CrookAlert crookAlert = DeviceUtils.loadCrookAlert(context, imagePath);
                if (crookAlert != null) {
                    location = crookAlert.getLocation();
                }

                // Location stays null when no alert can be loaded for the image.
                android.content.Intent intent = new android.content.Intent(context, EmailService.class);
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("location", location);
                intent.putExtra("alertType", pendingEmail.getAlertType());

                context.startService(intent);

                // The entry is removed as soon as the service is started, without waiting for the
                // email result.
                database.removePendingEmail(pendingEmail);
                Log.v(TAG, "Email removed from Database");

                CrookCleaner cleaner = new CrookCleaner();
                cleaner.cleanUp(context);
            }
            database.close();
        } else {
            Log.v(TAG, "Not sending pending emails because feature is turned off");
        }
    }

}
