package com.melterex.crookcatcher.alert;

import android.app.Activity;
import android.os.Bundle;

import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.utilities.InstanceHolder;

/**
 * The fake home screen that the capture service shows after a failed unlock when that action is
 * on: shown over the lock screen, it lets the intruder believe the phone is open.
 */
public class AlertFakeHomeScreenActivity extends Activity {

    /** The eighth part of the expected signing-certificate digest (see SignatureVerifier). */
    public static String hashPartEight() {
        return InstanceHolder.digestPart(7);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the content so the window comes up over the lock screen with the display on.
        // These Activity methods exist from API 27.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        setContentView(R.layout.activity_fake_home_screen);
    }
}
