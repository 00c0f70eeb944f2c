package com.melterex.crookcatcher.config;

import android.os.Bundle;

import com.melterex.crookcatcher.R;

/**
 * Location settings screen. Everything comes from the XML, with no custom handling.
 */
public class ConfigFragment_Location extends ConfigFragmentSubScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_location);

    }

}
