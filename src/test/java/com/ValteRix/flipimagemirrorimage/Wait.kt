package com.ValteRix.flipimagemirrorimage

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until cond holds, for the app's background threads; fails after timeout ms. */
fun waitFor(timeout: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (!cond()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        // Sleeping lets the app's threads run; idling then runs what they posted to the main
        // looper.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
