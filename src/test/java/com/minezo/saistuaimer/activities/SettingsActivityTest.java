/*
 * Checks that the intent the system sends for an app's notification settings resolves to
 * SettingsActivity and that its screen comes from the notification XML. It also checks that
 * toggling vibration writes false to the default shared preferences, the store that
 * NotifReceiverTest shows controls the notification.
 */
package com.minezo.saistuaimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Notification;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theSystemsNotificationLinkOpensTheSettingsNotifReceiverReads() {
        // setPackage confines resolution to this app, so no other app's settings activity can
        // match.
        Intent link = new Intent(Intent.ACTION_MAIN).addCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SettingsActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, link).setup().get();
        assertEquals("Sonnerie", settings.findPreference("notifications_new_message_ringtone").getTitle());
        CheckBoxPreference vibrate = (CheckBoxPreference) settings.findPreference("notifications_new_message_vibrate");
        // performClick toggles the checkbox. Because getBoolean defaults to true below, the
        // assertion fails if nothing was written.
        vibrate.performClick(settings.getPreferenceScreen());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean("notifications_new_message_vibrate", true));
    }
}
