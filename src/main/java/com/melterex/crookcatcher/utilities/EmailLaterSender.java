package com.melterex.crookcatcher.utilities;

import android.app.Application;
import android.content.Context;
import android.os.PersistableBundle;

import com.melterex.crookcatcher.alert.Alert;

// SHELL: placeholder so that the build compiles; the e-mail issue writes the real sender.
public class EmailLaterSender {
    public EmailLaterSender(Context context, Application application) {
    }

    public boolean isAuthenticated() {
        return false;
    }

    public void sendEmail(int type, PersistableBundle extras, Alert alert) {
    }

    public static void scheduleEmail(Context context, int type, Alert alert, PersistableBundle extras, int retry) {
    }

    public static class EmailTypeNames {
        public static String nameFor(int type) {
            return String.valueOf(type);
        }
    }

    public static void setEmailFailed(Context context, boolean failed) {
    }
}
