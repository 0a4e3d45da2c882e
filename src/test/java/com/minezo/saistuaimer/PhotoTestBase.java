/*
 * Gives each Robolectric test a new PhotoServer. After the test it stops the server and clears
 * Glide's static singletons through reflection, so the next test builds Glide again against its
 * own server's port.
 */
package com.minezo.saistuaimer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PhotoServer;

/** Runs each test with the photo stand-in and a Glide that keeps nothing from earlier tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhotoTestBase {

    protected PhotoServer photos;

    @Before
    public void startPhotos() throws Exception {
        photos = new PhotoServer();
    }

    @After
    public void stopPhotosAndResetGlide() throws Exception {
        photos.stop();
        // Both fields are static state kept by Glide; setting them to null makes the next
        // Glide.with create them again.
        Field glide = Glide.class.getDeclaredField("glide");
        glide.setAccessible(true);
        glide.set(null, null);
        Field applicationManager = RequestManagerRetriever.class.getDeclaredField("applicationManager");
        applicationManager.setAccessible(true);
        applicationManager.set(RequestManagerRetriever.get(), null);
    }

    /** Idles the main looper, where Glide delivers its loads, until done holds or 10 s have passed. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make up the 10 s limit. A timeout returns without error, so callers
        // must assert the outcome afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
