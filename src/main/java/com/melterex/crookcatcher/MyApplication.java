package com.melterex.crookcatcher;

import android.app.Application;

/**
 * The application: holds the count of new captures that the user has not looked at yet (shown in
 * the new-captures notification, reset when the captures are viewed or the notification is
 * dismissed).
 */
public class MyApplication extends Application {

    /**
     * Static, so the count lives only as long as the process and starts again at 0 in a new one.
     */
    private static int newCrooksCount = 0;

    public static synchronized int getNewCrooksCount() {
        return newCrooksCount;
    }

    public static synchronized void setNewCrooksCount(int count) {
        newCrooksCount = count;
    }
}
