/*
 * Robolectric tests for the MainActivity home screen. tap clicks a view and reads the resulting
 * intent from the shadow's started-activity queue; pick first opens the overflow popup and then
 * fires a menu item by id. The tests check each tile's target, the static tap counter, store links
 * in both market and web form, the more menu, and the exit dialog shown on back. resetCount zeroes
 * the counter before each test, because it is static state the assertions depend on.
 */
package com.ValteRix.flipimagemirrorimage

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import com.ValteRix.flipimagemirrorimage.peref.SubscribePerf
import com.ValteRix.flipimagemirrorimage.ui.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Prefix of every market details link; the app id is appended to it.
     */
    private val store = "market://details?id=com.samplestudio."
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Returns the next started intent, or null when the tap started nothing.
     */
    private fun tap(a: Activity, id: Int): Intent? { a.findViewById<View>(id).performClick(); return shadowOf(a).nextStartedActivity }
    private fun pick(a: Activity, id: Int): Intent? {
        a.findViewById<View>(R.id.more).performClick()
        // performIdentifierAction returns true only when the id matches an item in the popup's
        // menu, so a missing item fails here.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0))
        return shadowOf(a).nextStartedActivity
    }

    @Before
    fun resetCount() { MainActivity.count = 0 }

    @Test
    fun tilesRateAdsFreeAndPromosOpenTheirTargetsWithEveryFourthTapTryingAnInterstitial() {
        val a = home()
        val taps = listOf(R.id.layout1 to SingleFlipActivity::class.java, R.id.layout2 to MultipleFlipActivity::class.java,
            R.id.centerlayout to ScreenFlipGalley::class.java, R.id.layout1 to SingleFlipActivity::class.java)
        taps.forEachIndexed { i, (id, target) ->
            assertEquals(target.name, tap(a, id)!!.component!!.className)
            // Example: after taps 1, 2, 3 and 4 the counter reads 1, 2, 3 and 0, so it wraps at
            // four.
            assertEquals((i + 1) % 4, MainActivity.count)
        }
        assertEquals(Subscribe::class.java.name, tap(a, R.id.adsfree)!!.component!!.className)
        val rate = tap(a, R.id.rate)!!
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(store + "flipimagemirrorimage", rate.dataString)
        assertEquals(store + "bluetoothmicvoicerecorder", tap(a, R.id.app11)!!.dataString)
        assertEquals(store + "bluetoothmicloudspeaker", tap(a, R.id.app33)!!.dataString)
    }

    @Test
    fun withAdsOffTilesOpenDirectlyWithoutCounting() {
        SubscribePerf.init(RuntimeEnvironment.getApplication())
        SubscribePerf.writebool("status", true)
        // Starting at 3 shows the tap was not counted, because a counted tap would have wrapped
        // the counter to 0.
        MainActivity.count = 3
        val a = home()
        assertEquals(SingleFlipActivity::class.java.name, tap(a, R.id.layout1)!!.component!!.className)
        assertEquals(3, MainActivity.count)
    }

    @Test
    fun moreMenuOffersMoreAppsFeedbackHowToUseAndRateUs() {
        val a = home()
        assertEquals("market://search?q=pub:SampleStudio", pick(a, R.id.moreapps)!!.dataString)
        val chooser = pick(a, R.id.feedback)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertArrayEquals(arrayOf("feedback@developer.example"), send.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val use = pick(a, R.id.use)!!
        assertEquals(HowtoUseActivity::class.java.name, use.component!!.className)
        assertEquals(store + "flipimagemirrorimage", pick(a, R.id.rateus)!!.dataString)
        // The intent the menu produced builds HowtoUseActivity, so back is tested on the screen
        // that the menu actually opens.
        val how = Robolectric.buildActivity(HowtoUseActivity::class.java, use).setup().get()
        how.findViewById<View>(R.id.back).performClick()
        assertTrue(how.isFinishing)
    }

    @Test
    fun withoutAStoreAppEveryStoreLinkOpensTheWeb() {
        val app = RuntimeEnvironment.getApplication()
        // checkActivities(true) makes startActivity fail for intents nothing resolves. Market
        // links therefore go unanswered, and only the web links registered to the fake browser
        // below can start.
        shadowOf(app).checkActivities(true)
        val listing = "https://play.google.com/store/apps/details?id="
        val apps = listOf("flipimagemirrorimage", "bluetoothmicvoicerecorder", "wirelessmicvideorecorder", "bluetoothmicloudspeaker",
            "bluetoothsharefilesender").map { "com.samplestudio.$it" } + app.packageName
        // Index 0 is this app's listing, 1 to 4 are the four promoted apps in dialog order, 5 is
        // the running package's own listing, and 6 is the publisher search.
        val web = apps.map { listing + it } + "http://play.google.com/store/search?q=pub:SampleStudio"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        web.forEach { shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it)), browser) }
        val a = home()
        assertEquals(web[0], tap(a, R.id.rate)!!.dataString)
        assertEquals(web[6], pick(a, R.id.moreapps)!!.dataString)
        assertEquals(web[0], pick(a, R.id.rateus)!!.dataString)
        assertEquals(listOf(web[1], web[3]), listOf(tap(a, R.id.app11)!!.dataString, tap(a, R.id.app33)!!.dataString))
        // The exit dialog's links take the same fallback; its rateus link is expected at index 5,
        // the running package's own listing.
        a.onBackPressed()
        val d = ShadowDialog.getLatestDialog()
        listOf(R.id.app1, R.id.app2, R.id.app3, R.id.app4, R.id.rateus).forEachIndexed { i, id ->
            d.findViewById<View>(id).performClick()
            assertEquals(web[i + 1], shadowOf(a).nextStartedActivity.dataString)
        }
    }

    @Test
    fun backShowsTheExitDialogWithAppLinksRateAndNoThanks() {
        val a = home()
        a.onBackPressed()
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        val apps = listOf(R.id.app1 to "bluetoothmicvoicerecorder", R.id.app2 to "wirelessmicvideorecorder",
            R.id.app3 to "bluetoothmicloudspeaker", R.id.app4 to "bluetoothsharefilesender")
        for ((id, app) in apps) {
            d.findViewById<View>(id).performClick()
            assertEquals(store + app, shadowOf(a).nextStartedActivity.dataString)
        }
        d.findViewById<View>(R.id.rateus).performClick()
        // Unlike the home rate link, the dialog's rate link uses the running package id.
        assertEquals("market://details?id=com.ValteRix.flipimagemirrorimage", shadowOf(a).nextStartedActivity.dataString)
        // Following links leaves the home screen open; only nothnks closes the dialog and finishes
        // the activity.
        assertFalse(a.isFinishing)
        d.findViewById<View>(R.id.nothnks).performClick()
        assertFalse(d.isShowing)
        assertTrue(a.isFinishing)
    }
}
