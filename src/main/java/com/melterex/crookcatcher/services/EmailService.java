package com.melterex.crookcatcher.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.melterex.crookcatcher.AnalyticsUtils;
import com.melterex.crookcatcher.EmailUtils;
import com.melterex.crookcatcher.Event;
import com.melterex.crookcatcher.NotificationsHandler;
import com.melterex.crookcatcher.Utilities;

import java.util.ArrayList;

/**
 * Queues alert events and emails them from worker threads. After each send it schedules a stop 15
 * s later, and a new start request cancels that stop.
 */
public class EmailService extends Service {

    public EmailService() {
    }

    private EmailUtils mEmailUtils;

    private ArrayList<Event> eventQueue = new ArrayList<>();

    private Context context;

    private boolean isSending = false;

    private boolean settingsReady = false;
    private boolean isSetupRunning = false;
    private boolean isSetupSuccess = false;

    private Handler waitTimeoutHandler;


    @Override
    public void onCreate() {
        super.onCreate();

        Log.v("EmailService", "EmailService.onCreate()");

        waitTimeoutHandler = new Handler();

        context = this;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        Log.v("EmailService", "EmailService.onStartCommand()");

        // Each start request gets its own thread because setup and sending block. The threads take
        // turns on the service's lock, as the flags and the queue below are plain fields.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (EmailService.this) {

                    // as long as a new request is received early in the timeout period, keep it alive.
                    // otherwise, when timeout reached, runnable will shut it down
                    waitTimeoutHandler.removeCallbacks(waitTimeoutRunnable);

                    // A missing intent or extras only logs and tracks the issue. No event is queued
                    // and no stop is scheduled.
                    if(intent != null) {
                        if(intent.getExtras() != null) {

                            if(mEmailUtils == null)
                                mEmailUtils = new EmailUtils(context, getApplication());

                            String imagePath = intent.getExtras().getString("imagePath");
                            Location location = (Location) intent.getExtras().get("location");
                            Event event = new Event();
                            event.setImagePath(imagePath);
                            event.setLocation(location);

                            // add the new alert to the queue
                            eventQueue.add(event);

                            Log.v("EmailService", "New event added to email queue. Size now " + eventQueue.size());

                            // if first email of session, we must prepare email service
                            if (!settingsReady && !isSetupRunning) {

                                // When offline on first setup, the image path goes to
                                // sendEmailLater. The event leaves the queue, so it is not sent a
                                // second time, and the stop is scheduled as after a send.
                                if (!Utilities.isNetworkAvailable(context)) {
                                    mEmailUtils.sendEmailLater(imagePath);
                                    eventQueue.remove(event);
                                    cleanUp();
                                    return;
                                }

                                // settingsReady becomes true even when setup fails. Setup is therefore
                                // tried once per service instance, and later requests reuse
                                // isSetupSuccess.
                                isSetupRunning = true;
                                isSetupSuccess = mEmailUtils.prepareEmailSettings();
                                isSetupRunning = false;
                                settingsReady = true;

                            }

                            // After a failed setup, cleanUp still schedules the delayed stop.
                            if(!isSetupSuccess) {

                                // if setup is unsuccessful, drop out
                                cleanUp();
                            }

                            else {
                                // Only one thread sends at a time. A request that arrives during a
                                // send waits for it, then sends its own event.
                                if (!isSending && !isSetupRunning) {

                                    // send all events in the queue
                                    isSending = true;

                                    mEmailUtils.sendQueuedEmails(eventQueue); // synchronous

                                    cleanUp();
                                }
                            }
                        }
                        else {
                            Log.e("EmailService", "Email call aborted - no intent extras");
                            AnalyticsUtils.trackEvent(getApplication(), "Issue", "intent.getExtras is null in EmailService.onStartCommand. Email call aborted");
                        }
                    } else {
                        Log.e("EmailService", "Email call aborted - no intent");
                        AnalyticsUtils.trackEvent(getApplication(), "Issue", "intent is null in EmailService.onStartCommand. Email call aborted");
                    }

                }
            }
        });

        th.start();

        return START_NOT_STICKY;
    }

    /**
     * While a send is in progress this re-posts itself every waitTimeout, so the service is not
     * stopped mid-send.
     */
    private Runnable waitTimeoutRunnable = new Runnable() {
        public void run() {
            Log.v("EmailService", "No new alerts, CacheTimeout reached, stop service");

            // if not sending anymore stop, otherwise, try again
            if(!isSending)
                stopSelf();
            else
                waitTimeoutHandler.postDelayed(waitTimeoutRunnable, waitTimeout);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v("EmailService", "onDestroy()");
    }

    /**
     * Clears the sending flag and dismisses the progress notification when that preference is on
     * (default true). Then it schedules the stop.
     */
    private void cleanUp() {
        isSending = false;
        if(getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).getBoolean("key_show_progress_notification", true))
            new NotificationsHandler().dismissProgressNotification(context);

        waitTimeoutHandler.postDelayed(waitTimeoutRunnable, waitTimeout);
    }

    /**
     * 15000 ms is 15 s between the last cleanUp and the stop.
     */
    private final int waitTimeout = 15000; // ms

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
