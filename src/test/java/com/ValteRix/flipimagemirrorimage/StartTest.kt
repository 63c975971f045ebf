/*
 * Runs the splash screen twice and checks where it leads and when. WRITE is granted first, so the
 * first pass, with READ missing, must open ScreenPermission, and the second, with READ also
 * granted, must open MainActivity. Grants carry over between passes. Each pass checks the root
 * background colour, that a billing client exists, and that at least about four seconds pass
 * before the next screen starts and the splash finishes.
 */
package com.ValteRix.flipimagemirrorimage

import android.Manifest
import android.view.ViewGroup
import android.graphics.drawable.ColorDrawable
import com.ValteRix.flipimagemirrorimage.ui.MainActivity
import com.ValteRix.flipimagemirrorimage.ui.ScreenPermission
import com.ValteRix.flipimagemirrorimage.ui.SplashScreen
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashChecksSubscriptionThenOpensPermissionOrHomeAfterFourSeconds() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Each pair gives whether READ is granted in this pass and the screen expected next.
        for ((grantRead, next) in listOf(false to ScreenPermission::class.java, true to MainActivity::class.java)) {
            if (grantRead) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            val start = System.currentTimeMillis()
            val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
            val root = splash.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            assertEquals(splash.getColor(R.color.colorPrimary), (root.background as ColorDrawable).color)
            assertNotNull(splash.billingClient)
            // The splash starts and finishes on its own thread, so both are awaited.
            waitFor { shadowOf(splash).peekNextStartedActivity() != null && splash.isFinishing }
            // 3900 leaves 100 ms of slack below four seconds for clock granularity.
            assertTrue(System.currentTimeMillis() - start >= 3900)
            val intent = shadowOf(splash).nextStartedActivity
            assertEquals(next.name, intent.component!!.className)
            // On the home path, MainActivity built from the splash's intent must have layout1 in
            // its layout.
            if (grantRead) assertNotNull(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().findViewById(R.id.layout1))
        }
    }
}
