package com.melterex.crookcatcher.config;

import android.os.Bundle;

import com.melterex.crookcatcher.R;

/**
 * SMS settings screen, loaded only from the XML resource.
 */
public class ConfigFragment_SMS extends ConfigFragmentSubScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_sms);
    }

}
