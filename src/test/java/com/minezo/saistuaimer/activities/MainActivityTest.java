/*
 * Checks MainActivity against the local PhotoServer. The requested path must carry the position
 * extra, and exactly one daily repeating alarm must target NotifReceiver. A new intent to the live
 * activity must load the new position.
 */
package com.minezo.saistuaimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.widget.ImageView;

import com.minezo.saistuaimer.PhotoTestBase;
import com.minezo.saistuaimer.R;
import com.minezo.saistuaimer.gcm.NotifReceiver;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class MainActivityTest extends PhotoTestBase {

    @Test
    public void showsTheNotifiedPhotoAndSchedulesTheDailyOne() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("position", 42)).setup();
        ImageView photo = controller.get().findViewById(R.id.photo);
        idleUntil(() -> photo.getDrawable() != null);
        // Comparing the whole list also proves that no other photo, such as the default position
        // 1, was fetched.
        assertEquals(List.of("/saistuaimer/upload/stm_42.jpg"), photos.requests);
        assertNotNull(photo.getDrawable());

        List<ScheduledAlarm> alarms = shadowOf(controller.get().getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly one alarm, since setup runs onCreate once.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
        assertEquals(NotifReceiver.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());

        // A MainActivity already on top is reused with the new position.
        photo.setImageDrawable(null);
        // The drawable was cleared first so that the wait below ends only when the new photo
        // arrives, not on the old one.
        controller.newIntent(new Intent().putExtra("position", 7));
        idleUntil(() -> photo.getDrawable() != null);
        // Index 1, because request 0 was position 42.
        assertEquals("/saistuaimer/upload/stm_7.jpg", photos.requests.get(1));
        assertNotNull(photo.getDrawable());
    }
}
