/*
 * Posts a daily photo notification: it picks a random photo number, downloads that image and shows
 * it in a big-picture notification with like, dislike and share buttons that broadcast to
 * AlarmReceiver. The three button PendingIntents are built first. The Glide callback then builds
 * and posts the notification once the bitmap arrives, reading the preferences, builder and
 * imagePosition fields set on this instance. Tapping the notification body opens MainActivity with
 * the same position. The id 12345 is used both for posting and in the like and dislike extras, so
 * those buttons can cancel it.
 */
package com.minezo.saistuaimer.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.minezo.saistuaimer.R;
import com.minezo.saistuaimer.activities.MainActivity;

import java.util.Random;

public class NotifReceiver extends BroadcastReceiver {

    /**
     * Must equal AlarmReceiver's action strings, because the action alone selects the branch
     * there.
     */
    private static final String LIKE_ACTION = "0";
    private static final String DISLIKE_ACTION = "1";
    private static final String PARTAGER_ACTION = "2";

    /**
     * Read later inside the Glide callback, so it must be assigned before the load starts.
     */
    private SharedPreferences preferences;

    /**
     * Both are assigned during onReceive or its callback and read again inside the asynchronous
     * callback.
     */
    NotificationCompat.Builder builder;
    int imagePosition;

    @Override
    public void onReceive(final Context context, Intent intent) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        /* Intent for the LIKE ACTION */
        Intent likeIntent = new Intent(context, AlarmReceiver.class);
        likeIntent.setAction(LIKE_ACTION);
        // 12345 is the id passed to manager.notify below, which lets AlarmReceiver cancel this
        // notification.
        likeIntent.putExtra("notificationId", 12345);
        // All three PendingIntents share request code 12345 with FLAG_CANCEL_CURRENT. They still
        // stay separate because PendingIntent matching compares the action but not the extras. A
        // new notification cancels the buttons of the earlier one, which it replaces under the
        // same id anyway.
        PendingIntent likePendingIntent = PendingIntent.getBroadcast(context, 12345, likeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        /* Intent for the DISLIKE ACTION */
        Intent dislikeIntent = new Intent(context,AlarmReceiver.class);
        dislikeIntent.setAction(DISLIKE_ACTION);
        dislikeIntent.putExtra("notificationId", 12345);
        PendingIntent dislikePendingIntent = PendingIntent.getBroadcast(context, 12345, dislikeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        /* Intent for the PARTAGER ACTION */
        Intent partagerIntent = new Intent(context,AlarmReceiver.class);
        partagerIntent.setAction(PARTAGER_ACTION);
        // nextInt(7199) yields 0 to 7198, so positions run from 1 to 7199; for example 0 becomes
        // photo 1 and 7198 becomes photo 7199.
        imagePosition = new Random().nextInt(7199) + 1;
        // Only the share button needs the position; AlarmReceiver rebuilds the same URL from it.
        partagerIntent.putExtra("position", imagePosition);
        PendingIntent partagerPendingIntent = PendingIntent.getBroadcast(context, 12345, partagerIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Final so the anonymous Glide target can capture it.
        final NotificationManager manager;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String urlImageString = "http://photos.example/saistuaimer/upload/stm_"+ imagePosition +".jpg";
        // Asynchronous download into an 800x800 target; the notification is posted only from
        // onResourceReady, so a failed load posts nothing.
        Glide.with(context)
                .load(urlImageString)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(800, 800) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                        /* Build the Notification Object */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String name = context.getResources().getString(R.string.app_name);
                            String CHANNEL_ID = "mobilios_saistuaimer_channel";

                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                            manager.createNotificationChannel(mChannel);
                            // Notification channel should only be created once
                            // with unique ID.

                            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource))
                                    .setChannelId(CHANNEL_ID)
                                    .setContentTitle("Photo du jour")
                                    .setContentText("N'hesitez pas à partager avec vos ami(e)s et vos proches !")
                                    .setOngoing(false)
                                    .setNumber(2)
                                    .addAction(R.drawable.ic_like, "J'aime", likePendingIntent)
                                    .addAction(R.drawable.ic_dislike, "J'aime pas", dislikePendingIntent)
                                    .addAction(android.R.drawable.ic_menu_share, "Partager", partagerPendingIntent)
                                    .setAutoCancel(true)
                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                    .setAutoCancel(true);

                        } else {

                            // Below O the channel id is ignored, so null is passed.
                            builder = new NotificationCompat.Builder(context, null)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource))
                                    .setContentTitle("Photo du jour")
                                    .setContentText("N'hesitez pas à partager avec vos ami(e)s et vos proches !")
                                    .setOngoing(false)
                                    .setNumber(2)
                                    .addAction(R.drawable.ic_like, "J'aime", likePendingIntent)
                                    .addAction(R.drawable.ic_dislike, "J'aime pas", dislikePendingIntent)
                                    .addAction(android.R.drawable.ic_menu_share, "Partager", partagerPendingIntent)
                                    .setAutoCancel(true)
                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                    .setAutoCancel(true);

                        }

                        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of its
                        // task instead of stacking a new one, handing it the position through
                        // onNewIntent.
                        Intent notifIntent = new Intent(context, MainActivity.class);
                        notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        notifIntent.putExtra("position", imagePosition);
                        // FLAG_ONE_SHOT lets this content intent fire only once. FLAG_UPDATE_CURRENT
                        // gives an untapped one from an earlier photo this position.
                        PendingIntent notifPI = PendingIntent.getActivity(context, 0, notifIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                        // ARGB LED colour, lit for 1000 ms and dark for 2000 ms.
                        builder.setLights(0xffff9800, 1000, 2000);
                        // Vibration is on unless the preference is explicitly false; the pattern
                        // begins with a 1000 ms wait, then alternates 1000 ms on and 1000 ms off.
                        if (preferences.getBoolean("notifications_new_message_vibrate", true)) {
                            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        }

                        // A stored ringtone string is parsed as a URI; with no stored value the
                        // system default notification sound is used.
                        if (preferences.getString("notifications_new_message_ringtone", null) != null) {
                            builder.setSound(Uri.parse(preferences.getString("notifications_new_message_ringtone", null)));
                        } else {
                            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            builder.setSound(notificationSound);
                        }
                        builder.setContentIntent(notifPI);
                        // Posting under 12345 replaces any earlier photo notification instead of
                        // adding another.
                        manager.notify(12345, builder.build());
                    }
                });
    }
}
