package com.melterex.crookcatcher.config;

import android.os.Bundle;

import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.preferences.DisableAppearanceSwitchPreference;

/**
 * Notification settings screen. Only the lock screen option gets the disabled look applied.
 */
public class ConfigFragment_Notifications extends ConfigFragmentSubScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_notifications);

        // customize preferences that are disabled
        DisableAppearanceSwitchPreference hideOnLockScreen = (DisableAppearanceSwitchPreference) findPreference("key_hide_notifications_on_lock_screen");
        // Gives the preference the disabled style used on the sub screens.
        applyAppearance(hideOnLockScreen);
    }

}
