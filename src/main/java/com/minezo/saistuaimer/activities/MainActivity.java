/*
 * Shows one numbered photo loaded with Glide and, each time the activity is created, arms a
 * repeating daily alarm that broadcasts to NotifReceiver. onCreate and onNewIntent both pass their
 * intent to showPhoto, so a fresh launch and a reused instance load photos the same way. The alarm
 * is set only in onCreate, after the layout exists.
 */
package com.minezo.saistuaimer.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.minezo.saistuaimer.R;
import com.minezo.saistuaimer.gcm.NotifReceiver;

/**
 * Shows the photo at the "position" extra, as the daily notification opens it, and schedules that
 * daily notification.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        showPhoto(getIntent());

        // NotifReceiver posts the daily photo, first a day from now. The same PendingIntent each
        // time replaces the earlier alarm rather than adding one.
        PendingIntent dailyPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, NotifReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, dailyPendingIntent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity gets a new intent instead of being recreated, onCreate does not run
        // again, so the photo has to be refreshed here.
        showPhoto(intent);
    }

    private void showPhoto(Intent intent) {
        // Without a "position" extra, as on a plain launcher start, photo 1 is shown; for example,
        // position 42 gives a path ending in stm_42.jpg.
        String urlImageString = "http://photos.example/saistuaimer/upload/stm_" + intent.getIntExtra("position", 1) + ".jpg";
        Glide.with(this).load(urlImageString).into((ImageView) findViewById(R.id.photo));
    }
}
