/*
 * Builds its screen from the pref_notification XML, which stores its values in the default shared
 * preferences that NotifReceiver reads.
 */
package com.minezo.saistuaimer.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.minezo.saistuaimer.R;

/** The notification settings that NotifReceiver reads, reached from the system's notification page. */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_notification);
    }
}
