package com.melterex.crookcatcher.alert;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SHELL: placeholder so that the build compiles; the capture issue writes the real service.
public class RecordingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
