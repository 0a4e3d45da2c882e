/*
 * Calls NotifReceiver.onReceive directly with an empty intent and inspects what reaches the
 * NotificationManager under id 12345. It checks the downloaded photo as big picture, the three
 * buttons and the content intent back to MainActivity at the photo's position. It also checks
 * sound and vibration before Oreo, that nothing is posted when the download fails, and what each
 * button does. Every wait idles the main looper, because the notification is posted only after the
 * photo arrives.
 */
package com.minezo.saistuaimer.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.minezo.saistuaimer.PhotoTestBase;
import com.minezo.saistuaimer.activities.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class NotifReceiverTest extends PhotoTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private Notification postDailyPhoto() throws Exception {
        new NotifReceiver().onReceive(app, new Intent());
        // A null from getNotification means nothing is posted yet, so the loop waits for the
        // download and the post that follows it.
        idleUntil(() -> shadowOf(manager).getNotification(12345) != null);
        return shadowOf(manager).getNotification(12345);
    }

    @Test
    public void postsTheDownloadedPhotoWithItsButtons() throws Exception {
        Notification notification = postDailyPhoto();
        assertEquals(1, photos.requests.size());
        // Stripping non-digits leaves only N, so /saistuaimer/upload/stm_42.jpg gives 42;
        // rebuilding the path on the next line proves that nothing else in it was numeric.
        int position = Integer.parseInt(photos.requests.get(0).replaceAll("\\D", ""));
        assertEquals("/saistuaimer/upload/stm_" + position + ".jpg", photos.requests.get(0));
        // 1 to 7199 is the range PhotoServer serves; any other position would get a 404.
        assertTrue(position >= 1 && position <= 7199);

        assertEquals("Photo du jour", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(3, notification.actions.length);
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), content.getComponent().getClassName());
        assertEquals(position, content.getIntExtra("position", 0));

        // The next photo's content intent opens that photo, though the first was never tapped.
        manager.cancelAll();
        // cancelAll removed id 12345 first; otherwise postDailyPhoto's wait would end at once on
        // the old notification.
        content = shadowOf(postDailyPhoto().contentIntent).getSavedIntent();
        // Compares against the second request, so the check holds whichever position was picked.
        assertEquals(photos.requests.get(1), "/saistuaimer/upload/stm_" + content.getIntExtra("position", 0) + ".jpg");
    }

    @Test
    public void beforeOreoTheSoundAndVibrationFollowTheSettings() throws Exception {
        // From Android O on, the notification channel decides them instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        // No preference is stored yet, so these are NotifReceiver's defaults.
        Notification notification = postDailyPhoto();
        assertArrayEquals(new long[]{1000, 1000, 1000, 1000, 1000}, notification.vibrate);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);

        manager.cancelAll();
        // commit writes synchronously, unlike apply, so the next post is sure to see the new
        // values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notifications_new_message_vibrate", false)
                .putString("notifications_new_message_ringtone", "content://media/internal/audio/media/7")
                .commit();
        notification = postDailyPhoto();
        // Turning vibration off leaves no pattern at all, not an empty one.
        assertNull(notification.vibrate);
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), notification.sound);
    }

    @Test
    public void postsNothingWhenThePhotoCannotBeHad() throws Exception {
        // With the server stopped, the proxy port refuses connections, so the download fails.
        photos.stop();
        new NotifReceiver().onReceive(app, new Intent());
        // A condition that never holds makes idleUntil run its full 10 s, which gives the failed
        // load time to finish before the check that nothing was posted.
        idleUntil(() -> false);
        assertEquals(List.of(), shadowOf(manager).getAllNotifications());
    }

    /**
     * action is the button's index in the notification, 0 for like and 1 for dislike, as the two
     * tests below use it.
     */
    private void press(int action, String toast) throws Exception {
        postDailyPhoto().actions[action].actionIntent.send();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A null under 12345 proves that the button cancelled the notification.
        assertNull(shadowOf(manager).getNotification(12345));
    }

    @Test
    public void likeToastsAndRemovesTheNotification() throws Exception {
        press(0, "J'aime");
    }

    @Test
    public void dislikeToastsAndRemovesTheNotification() throws Exception {
        press(1, "J'aime pas");
    }

    @Test
    public void shareOffersTheSamePhotoThroughAChooser() throws Exception {
        postDailyPhoto().actions[2].actionIntent.send();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Share fetches the same path a second time instead of reusing the notification's bitmap.
        assertEquals(2, photos.requests.size());
        assertEquals(photos.requests.get(0), photos.requests.get(1));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // FLAG_ACTIVITY_NEW_TASK is required because the chooser is started from a context that is
        // not an activity.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", send.getType());
    }
}
