package com.prirovia.mindfulmagic;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host setting: SystemClock.sleep on a background thread waits as on a device. Robolectric's clock
 * would advance by the sleep instead, so a thread that polls in a loop (the promo dialog thread)
 * would race the clock that playback and delays run on.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowHostSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        // On the main looper the paused clock still advances by the sleep, so main-thread timing
        // stays as in Robolectric.
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the thread's own loop can see it and stop.
            Thread.currentThread().interrupt();
        }
    }
}
