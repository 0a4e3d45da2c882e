/*
 * Handles the three button broadcasts that NotifReceiver attaches to its photo notification,
 * telling them apart only by the intent action string. Like and dislike each show a short toast
 * and cancel the notification whose id arrives in the notificationId extra. Share rebuilds the
 * photo URL from the position extra, downloads the image, inserts it into the media store and
 * opens a share chooser for it. The action constants must stay equal to NotifReceiver's, since
 * nothing else routes a button to its branch.
 */
package com.minezo.saistuaimer.gcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.minezo.saistuaimer.R;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Compared against Intent.getAction(); a null action or any other string matches none of the
     * three branches, so the broadcast does nothing.
     */
    static final String LIKE_ACTION = "0";
    static final String DISLIKE_ACTION = "1";
    static final String PARTAGER_ACTION = "2";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (LIKE_ACTION.equals(action)) {
            Toast.makeText(context, context.getString(R.string.jaime),Toast.LENGTH_SHORT).show();
            // Defaults to 1 when the extra is absent; NotifReceiver sends 12345, the same id it
            // posts with, so this cancel removes the photo notification.
            int notificationId = intent.getIntExtra("notificationId",1);
            NotificationManager manager;
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }

        if (PARTAGER_ACTION.equals(action)) {
            Bundle bundle = intent.getExtras();

            if (bundle!= null) {
                // getInt returns 0 when the key is missing, which would build the URL for photo 0.
                final int  position = bundle.getInt("position");

                // Same URL pattern NotifReceiver uses, so the shared image is the one the
                // notification showed for this position.
                final String urlImageString = "http://photos.example/saistuaimer/upload/stm_"+ position +".jpg";
                // The load is asynchronous into a 400x400 target: the callback runs after
                // onReceive has returned, and if the load fails onResourceReady is never called
                // and no chooser appears.
                Glide.with(context.getApplicationContext())
                        .load(urlImageString)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>(400, 400) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                try {
                                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                                            "Pour plus de jolies photos, n'hesitez pas à télécharger l'application https://play.google.com/store/apps/details?id=" + context.getPackageName()
                                    );

                                    // Save the photo to the media store so it can be shared
                                    String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), resource, urlImageString, urlImageString);
                                    // insertImage stores the bitmap with the URL as both title and
                                    // description and returns the new content URI as a string,
                                    // which the chosen app reads through EXTRA_STREAM.
                                    if (path != "") {
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                                        sendIntent.setType("image/*");
                                        // A receiver has no task of its own to start the chooser in.
                                        context.startActivity(Intent.createChooser(sendIntent, "Partager la photo via...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }

                                } catch (IllegalStateException e) {
                                    // The digit after the position tells which exception was
                                    // caught: 1 for IllegalStateException, 2 for
                                    // NullPointerException.
                                    Toast.makeText(context, position + " 1 Veuillez réessayer plus tard!", Toast.LENGTH_LONG).show();
                                } catch (NullPointerException e) {
                                    Toast.makeText(context, position + " 2 Veuillez réessayer plus tard!", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

            }
        }

        if(DISLIKE_ACTION.equals(action)) {

            Toast.makeText(context,context.getString(R.string.jaimepas),
                    Toast.LENGTH_SHORT).show();
            // Same handling as the like branch: default id 1, while the 12345 sent by
            // NotifReceiver cancels the posted notification.
            int notificationId = intent.getIntExtra("notificationId",1);
            NotificationManager manager;
            manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }

    }
}
