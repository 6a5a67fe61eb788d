/*
 * Shows the preference screen from the settings XML; KEY_PREF_DEMO is the demo-mode key read by
 * SeresApplication.inDemoMode.
 */
package com.alterix.monitor_ble;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/* Application Settings */
public final class SettingsActivity extends PreferenceActivity {

    public static final String KEY_PREF_DEMO = "pref_demo";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
    }
}
