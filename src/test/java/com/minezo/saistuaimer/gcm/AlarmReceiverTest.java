package com.minezo.saistuaimer.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    private void press(String action, String toast) {
        manager.notify(12345, new Notification());
        new AlarmReceiver().onReceive(context, new Intent(action).putExtra("notificationId", 12345));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(manager).getNotification(12345));
    }

    @Test
    public void likeToastsAndCancelsTheNotification() {
        press("0", "J'aime");
    }

    @Test
    public void dislikeToastsAndCancelsTheNotification() {
        press("1", "J'aime pas");
    }
}
