package com.melterex.crookcatcher.config;

import android.os.Bundle;

import com.melterex.crookcatcher.R;

/**
 * Picture settings screen, loaded only from the XML resource.
 */
public class ConfigFragment_Picture extends ConfigFragmentSubScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_picture);
    }

}
