package com.melterex.crookcatcher.receivers;

import android.app.admin.DeviceAdminReceiver;

// SHELL: placeholder so that the build compiles; the capture issue writes the real receiver.
public class AdminReceiver extends DeviceAdminReceiver {
}
