/*
 * Builds its screen from R.xml.pref_general in default shared preferences. A change takes effect
 * on an open MainActivity, as MainActivityTest checks for keep_screen_on.
 */
package com.brasalia.fochica;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's settings: keep_screen_on and ble_conn_sound_mode.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
