/*
 * Robolectric checks that the "status" flag decides the banner ad on five screens. open runs an
 * activity through its full lifecycle, then drains the main looper so posted work has finished
 * before any view is inspected. With status unset, every screen must hold exactly one AdView in
 * ad_view_container and show adstxt. With status true, the container stays empty and adstxt is
 * gone.
 */
package com.ValteRix.flipimagemirrorimage

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.ValteRix.flipimagemirrorimage.peref.SubscribePerf
import com.ValteRix.flipimagemirrorimage.ui.*
import com.google.android.gms.ads.AdView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val screens = listOf(ScreenPermission::class.java, MainActivity::class.java, SingleFlipActivity::class.java,
        MultipleFlipActivity::class.java, ScreenFlipGalley::class.java)

    private fun open(c: Class<out Activity>): Activity {
        val a = Robolectric.buildActivity(c).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    @Test
    fun withAdsOnEveryScreenShowsABanner() {
        for (c in screens) {
            val a = open(c)
            val box = a.findViewById<ViewGroup>(R.id.ad_view_container)
            // c.name labels each assertion, so a failure names the screen that broke.
            assertEquals(c.name, 1, box.childCount)
            assertTrue(c.name, box.getChildAt(0) is AdView)
            assertEquals(c.name, View.VISIBLE, a.findViewById<View>(R.id.adstxt).visibility)
        }
    }

    @Test
    fun withStatusTrueNoScreenLoadsABanner() {
        // init has to come first, because writebool dereferences the preferences with !!.
        SubscribePerf.init(RuntimeEnvironment.getApplication())
        SubscribePerf.writebool("status", true)
        for (c in screens) {
            val a = open(c)
            assertEquals(c.name, 0, a.findViewById<ViewGroup>(R.id.ad_view_container).childCount)
            assertEquals(c.name, View.GONE, a.findViewById<View>(R.id.adstxt).visibility)
        }
    }
}
