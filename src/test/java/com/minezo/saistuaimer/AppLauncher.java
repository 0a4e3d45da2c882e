/*
 * Drives the app end to end inside Robolectric and prints what it sees instead of asserting. It
 * starts the launcher activity, fires the daily alarm that activity scheduled and reads the
 * notification that follows. It then replays each button named in the press property, in the order
 * given. Every press acts on that one notification and the same MainActivity, so later presses see
 * the effects of earlier ones.
 */
package com.minezo.saistuaimer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, as its users do, and presses what -Dpress names:
 * mvn -B test -Dtest=AppLauncher -Dpress=like,dislike,share,open,settings
 * Every value printed is read back from the app, the photo stand-in or Robolectric's record of the host.
 */
public class AppLauncher extends PhotoTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Test
    public void launch() throws Exception {
        // The class started is whatever the manifest resolves for the launcher intent, so a change
        // to the intent filters shows here.
        ActivityController<? extends Activity> main = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ImageView photo = main.get().findViewById(R.id.photo);
        printPhoto(main.get(), photo);

        // A day later, the system fires the alarm that MainActivity left.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        // The notification is posted only once its photo has arrived, so this waits instead of
        // reading the list at once.
        idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // Only this first notification is kept; every press below acts on it.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE)
                + " / " + notification.extras.get(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            System.out.println("  button: " + action.title);
        }
        // The position defaults to 0 here, unlike MainActivity's 1, so a missing extra prints as
        // 0.
        System.out.println("  big picture " + picture.getWidth() + "x" + picture.getHeight() + ", opens position "
                + shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("position", 0));

        // With no press property the split yields one empty string, which every branch skips.
        for (String press : System.getProperty("press", "").split(",")) {
            System.out.println("> " + press);
            if (press.equals("open")) {
                // Robolectric only records the start that sending the content intent asks for;
                // handing the recorded intent to the running MainActivity mimics the system
                // reusing it.
                notification.contentIntent.send();
                main.newIntent(shadowOf(app).getNextStartedActivity());
                printPhoto(main.get(), photo);
            } else if (press.equals("settings")) {
                // Opened the way the system's notification settings page opens it, through the
                // notification preferences category.
                PreferenceActivity settings = (PreferenceActivity) start(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)).get();
                PreferenceScreen screen = settings.getPreferenceScreen();
                for (int i = 0; i < screen.getPreferenceCount(); i++) {
                    System.out.println("  " + screen.getPreference(i).getTitle() + " = " + PreferenceManager
                            .getDefaultSharedPreferences(app).getAll().get(screen.getPreference(i).getKey()));
                }
            } else if (!press.isEmpty()) {
                // The order like, dislike, share must match the notification's actions; any other
                // name makes indexOf return -1 and the array access throw.
                notification.actions[List.of("like", "dislike", "share").indexOf(press)].actionIntent.send();
                // The broadcast is handled on the main looper, so idling runs the receiver before
                // its effects are read.
                shadowOf(getMainLooper()).idle();
                if (press.equals("share")) {
                    // Share fetches the photo again before starting the chooser, so it waits with
                    // idleUntil and not a single idle.
                    idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
                    Intent chooser = shadowOf(app).getNextStartedActivity();
                    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("  " + chooser.getStringExtra(Intent.EXTRA_TITLE) + " " + send.getType() + ": "
                            + send.getStringExtra(Intent.EXTRA_TEXT) + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
                } else {
                    // Like and dislike remove the notification, so the count shows whether that
                    // happened.
                    System.out.println("  toast: " + ShadowToast.getTextOfLatestToast() + ", notifications left: "
                            + shadowOf(manager).getAllNotifications().size());
                }
            }
        }
    }

    /**
     * setPackage limits resolution to this app. resolveActivity gives null when nothing matches,
     * and then reading activityInfo throws.
     */
    private ActivityController<? extends Activity> start(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
    }

    private void printPhoto(Activity activity, ImageView photo) throws Exception {
        // The path printed is the latest one PhotoServer logged, taken to be the one behind the
        // drawable just shown.
        idleUntil(() -> photo.getDrawable() != null);
        System.out.println(activity.getClass().getSimpleName() + " shows " + photos.requests.get(photos.requests.size() - 1)
                + " (" + photo.getDrawable().getIntrinsicWidth() + "x" + photo.getDrawable().getIntrinsicHeight() + ")");
    }
}
