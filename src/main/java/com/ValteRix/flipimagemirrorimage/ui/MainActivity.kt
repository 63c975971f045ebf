/*
 * Shows the home screen: two looping animated tiles and a centre tile that lead to the
 * single-image, multi-image and gallery flip screens, plus buttons for rating, a popup menu, a
 * purchase screen and store listings of other apps. A boolean read from SubscribePerf in onCreate
 * decides whether ads run. When ads run, a banner is sized and loaded after layout, and an
 * interstitial is preloaded. Each tile tap either opens its screen at once or records a target and
 * calls displayInterstitial, which tries to show the interstitial on every fourth call and then
 * opens the chosen screen. The banner follows the activity's pause, resume and destroy, and Back
 * shows an exit dialog built in onCreate.
 */
package com.ValteRix.flipimagemirrorimage.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.app.Dialog

import androidx.appcompat.app.AppCompatActivity

import com.ValteRix.flipimagemirrorimage.R
import com.ValteRix.flipimagemirrorimage.peref.SubscribePerf
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class MainActivity : AppCompatActivity() {
    var multi: LottieAnimationView? = null
    var single: LottieAnimationView? = null
    var layout1: RelativeLayout? = null
    var layout2: RelativeLayout? = null
    var more: ImageView? = null
    var rate: ImageView? = null
    var mAdView: AdView? = null
    var exitDialog: Dialog? = null
    var centerlayout: RelativeLayout? = null
    var adsfree: ImageView? = null
    /**
     * Read once in onCreate and never reassigned, so a change made on another screen takes effect
     * only when this activity is created again. When true, the banner, the interstitial preload,
     * the tile routing through displayInterstitial and the banner lifecycle calls are all skipped.
     */
    var adsstatus = false
    /**
     * Stays null until a tile is tapped; displayInterstitial opens nothing while it matches none
     * of the three keys.
     */
    var target: String? = null
    /**
     * Assigned only on the ads path, and the adSize getter dereferences it, so adSize must only be
     * read there.
     */
    private var adContainerView: FrameLayout? = null
    /**
     * Holds the preloaded interstitial, or null while none is loaded, after a failed load, or once
     * one has been shown; displayInterstitial checks it before showing.
     */
    var mInterstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mainactivity)
        // Placeholder text that is hidden at once when ads are off, or when the banner finishes
        // loading.
        var msg = findViewById<View>(R.id.adstxt)
        SubscribePerf.init(this)
        // The !! throws if readbool returns null; ads run unless the stored flag reads true.
        adsstatus = SubscribePerf.readbool("status", false)!!
        if (adsstatus) {
            msg.visibility = View.GONE
        } else {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this) { }
            adContainerView = findViewById(R.id.ad_view_container)
            // Create an AdView and set the ad unit ID on it.

            // Since we're loading the banner based on the adContainerView size, we need to wait until this
            // view is laid out before we can get the width.
            adContainerView!!.post {
                mAdView = AdView(this)
                mAdView!!.setAdUnitId(getString(R.string.banner))
                // Emptying the container first leaves this AdView as its only child.
                adContainerView!!.removeAllViews()
                adContainerView!!.addView(mAdView)
                // Set the adaptive ad size on the ad view.
                mAdView!!.setAdSize(adSize)

                // Start loading the ad in the background.
                val adRequest: AdRequest = AdRequest.Builder().build()
                mAdView!!.loadAd(adRequest)
                // Only onAdLoaded acts, hiding the placeholder text; the other callbacks are
                // empty, so a banner that fails to load leaves the placeholder visible.
                mAdView!!.setAdListener(object : AdListener() {
                    override fun onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        msg.visibility = View.GONE
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Code to be executed when an ad request fails.
                    }

                    override fun onAdOpened() {
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                    }

                    override fun onAdClicked() {
                        // Code to be executed when the user clicks on an ad.
                    }

                    override fun onAdClosed() {
                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                    }
                })
            }
        }

        // Preloads the first interstitial so the fourth tile tap has an ad to show. Success stores
        // it and failure leaves the field null, in which case displayInterstitial requests another
        // and opens the screen without an ad.
        if (!adsstatus) {
            val request = AdRequest.Builder().build()


            InterstitialAd.load(this, resources.getString(R.string.intrestial), request, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }

                override fun onAdFailedToLoad(loadError: LoadAdError) {
                    mInterstitialAd = null
                }
            })
        }
        // Both tile animations start in onCreate, loop forever and run at twice normal speed.
        single = findViewById(R.id.single)
        multi = findViewById(R.id.multi)
        single!!.playAnimation()
        single!!.loop(true)
        single!!.speed = 2f
        multi!!.playAnimation()
        multi!!.loop(true)
        multi!!.speed = 2f
        layout1 = findViewById(R.id.layout1)
        layout2 = findViewById(R.id.layout2)
        centerlayout = findViewById(R.id.centerlayout)
        // With ads off each tile opens its screen directly; otherwise it records target and leaves
        // it to displayInterstitial to decide whether an ad comes first.
        layout1!!.setOnClickListener(View.OnClickListener {
            if (adsstatus) {
                val intent = Intent(this@MainActivity, SingleFlipActivity::class.java)
                startActivity(intent)
            } else {
                // target records which screen was tapped so displayInterstitial, or its dismiss
                // callback, can open it later; "a1" is SingleFlipActivity, "a2"
                // MultipleFlipActivity and "a3" ScreenFlipGalley.
                target = "a1"
                displayInterstitial()
            }
        })
        layout2!!.setOnClickListener(View.OnClickListener {
            if (adsstatus) {
                val intent = Intent(this@MainActivity, MultipleFlipActivity::class.java)
                startActivity(intent)
            } else {
                target = "a2"
                displayInterstitial()
            }
        })
        centerlayout!!.setOnClickListener(View.OnClickListener {
            if (adsstatus) {
                val intent = Intent(this@MainActivity, ScreenFlipGalley::class.java)
                startActivity(intent)
            } else {
                target = "a3"
                displayInterstitial()
            }
        })
        more = findViewById(R.id.more)
        adsfree = findViewById(R.id.adsfree)
        // Opens the Subscribe screen whether or not ads are on.
        adsfree!!.setOnClickListener(View.OnClickListener {
            val intent = Intent(this@MainActivity, Subscribe::class.java)
            startActivity(intent)
        })
        rate = findViewById(R.id.rate)
        // The popup menu is anchored to the tapped view.
        more!!.setOnClickListener(View.OnClickListener { v -> ShowPopMenu(v) })
        rate!!.setOnClickListener(View.OnClickListener {
            // The market URI needs a store app; when none handles it, ActivityNotFoundException is
            // caught and the web listing is opened instead, as openListing does for other ids.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.samplestudio.flipimagemirrorimage")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.samplestudio.flipimagemirrorimage")))
            }
        })
        // Built once here and reused by every Back press. Being cancelable, the dialog closes on
        // Back without finishing the activity.
        exitDialog = Dialog(this)
        exitDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        exitDialog!!.setCancelable(true)
        exitDialog!!.setContentView(R.layout.dlg_exit1)
        // The four app tiles in the dialog open fixed listings through openListing, and rateus
        // opens this app's own listing by packageName.
        exitDialog!!.findViewById<RelativeLayout>(R.id.app1).setOnClickListener {
            openListing("com.samplestudio.bluetoothmicvoicerecorder")
        }
        exitDialog!!.findViewById<RelativeLayout>(R.id.app2).setOnClickListener {
            openListing("com.samplestudio.wirelessmicvideorecorder")
        }
        exitDialog!!.findViewById<RelativeLayout>(R.id.app3).setOnClickListener {
            openListing("com.samplestudio.bluetoothmicloudspeaker")
        }
        exitDialog!!.findViewById<RelativeLayout>(R.id.app4).setOnClickListener {
            openListing("com.samplestudio.bluetoothsharefilesender")
        }
        exitDialog!!.findViewById<LinearLayout>(R.id.rateus).setOnClickListener { openListing(packageName) }
        // The only path in this class that finishes the activity: the dialog is dismissed first,
        // then finish is called.
        exitDialog!!.findViewById<LinearLayout>(R.id.nothnks).setOnClickListener {
            exitDialog!!.dismiss()
            finish()
        }
        // These two home-screen tiles open the same listings as app1 and app3 in the dialog.
        findViewById<RelativeLayout>(R.id.app11).setOnClickListener {
            openListing("com.samplestudio.bluetoothmicvoicerecorder")
        }
        findViewById<RelativeLayout>(R.id.app33).setOnClickListener {
            openListing("com.samplestudio.bluetoothmicloudspeaker")
        }
    }

    /**
     * Opens the store listing of the package id, or its web page when no store app is installed.
     */
    private fun openListing(id: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }

    /**
     * Builds a new PopupMenu on each call. The listener returns true for the four handled ids and
     * false for any other id, so such a click counts as unhandled.
     */
    fun ShowPopMenu(view: View?) {
        val menu = PopupMenu(this, view)
        menu.inflate(R.menu.menu3)
        menu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.moreapps -> {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SampleStudio")))
                    } catch (ex: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio")))
                    }
                    return@OnMenuItemClickListener true
                }
                R.id.feedback -> {
                    // ACTION_SEND carries the recipient array, subject and body as extras; the
                    // chooser lets the user pick the sending app.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/email"
                    val to = arrayOf("feedback@developer.example")
                    intent.putExtra(Intent.EXTRA_EMAIL, to)
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback")
                    intent.putExtra(Intent.EXTRA_TEXT, "Dear ...,")
                    startActivity(Intent.createChooser(intent, "Send Feedback:"))
                    return@OnMenuItemClickListener true
                }
                R.id.use -> {
                    val fb = Intent(this@MainActivity, HowtoUseActivity::class.java)
                    startActivity(fb)
                    return@OnMenuItemClickListener true
                }
                R.id.rateus -> {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.samplestudio.flipimagemirrorimage")))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.samplestudio.flipimagemirrorimage")))
                    }
                    return@OnMenuItemClickListener true
                }
            }
            false
        })
        menu.show()
    }

    /**
     * Replaces the default back behaviour, so Back alone never closes this screen. It relies on
     * exitDialog having been built in onCreate.
     */
    override fun onBackPressed() {
        exitDialog!!.show()
    }

    /**
     * The banner is destroyed only on the ads path and only if the posted block has already
     * created it. Any exception is swallowed so teardown goes on.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (!adsstatus) {
                if (mAdView != null) {
                    mAdView!!.destroy()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The banner is paused before super.onPause. The null check covers a pause that comes before
     * the posted block has run.
     */
    override fun onPause() {
        try {
            if (!adsstatus) {
                if (mAdView != null) {
                    mAdView!!.pause()
                }
            }
        } catch (e: Exception) {
        }
        super.onPause()
    }

    override fun onResume() {
        // The banner is resumed after super.onResume, with the same null and ads checks as
        // onPause.
        super.onResume()
        try {
            if (!adsstatus) {
                if (mAdView != null) {
                    mAdView!!.resume()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Converts the container width from pixels to dp for an anchored adaptive banner in the
     * current orientation. For example, a 1080 px container at density 2.75 gives 1080 / 2.75 =
     * 392.7, truncated to 392 dp. A width of 0 means the container has not been measured, so the
     * full display width in pixels is used instead.
     */
    private val adSize: AdSize
        private get() {
            // Determine the screen width (less decorations) to use for the ad width.
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = adContainerView!!.width.toFloat()

            // If the ad hasn't been laid out, default to the full screen width.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Counts calls in the shared count, which is incremented before the test. Starting from 0,
     * calls one to three give 1, 2 and 3 and open the screen directly. The fourth gives 4, tries
     * the interstitial and resets count to 0. With ads on, each fourth tile tap therefore tries to
     * show an ad.
     */
    fun displayInterstitial() {
        if (++count > 3) {
            // With an ad ready, the screen opens from the dismiss or failure callback. Without
            // one, a new load starts and the screen opens at once, without waiting for that load.
            if (mInterstitialAd != null) {
                mInterstitialAd!!.show(this@MainActivity)
                // The callback is set just after show(); with it, the screen named by target opens
                // only once the ad is dismissed, and the next interstitial is requested at that
                // point.
                mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // A fresh load starts on dismissal so that an ad can be ready by the next
                        // fourth call; the screen opens right after the request is made.
                        val adRequest = AdRequest.Builder().build()
                        InterstitialAd.load(this@MainActivity, resources.getString(R.string.intrestial), adRequest, object : InterstitialAdLoadCallback() {
                            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                mInterstitialAd = interstitialAd
                            }

                            override fun onAdFailedToLoad(loadError: LoadAdError) {
                                mInterstitialAd = null
                            }
                        })
                        if (target == "a1") {
                            val intent = Intent(this@MainActivity, SingleFlipActivity::class.java)
                            startActivity(intent)
                        } else if (target == "a2") {
                            val intent = Intent(this@MainActivity, MultipleFlipActivity::class.java)
                            startActivity(intent)
                        } else if (target == "a3") {
                            val intent = Intent(this@MainActivity, ScreenFlipGalley::class.java)
                            startActivity(intent)
                        }
                    }

                    // Clearing the field on show means the same ad object is never shown twice;
                    // the load started on dismissal refills it.
                    override fun onAdShowedFullScreenContent() {
                        mInterstitialAd = null
                    }

                    // When the ad fails to show, it is dropped and the chosen screen opens as
                    // after a dismissal.
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                        mInterstitialAd = null
                        onAdDismissedFullScreenContent()
                    }
                }
            } else {
                val adRequest = AdRequest.Builder().build()
                InterstitialAd.load(this@MainActivity, resources.getString(R.string.intrestial), adRequest, object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                    }

                    override fun onAdFailedToLoad(loadError: LoadAdError) {
                        mInterstitialAd = null
                    }
                })
                if (target == "a1") {
                    val intent = Intent(this@MainActivity, SingleFlipActivity::class.java)
                    startActivity(intent)
                } else if (target == "a2") {
                    val intent = Intent(this@MainActivity, MultipleFlipActivity::class.java)
                    startActivity(intent)
                } else if (target == "a3") {
                    val intent = Intent(this@MainActivity, ScreenFlipGalley::class.java)
                    startActivity(intent)
                }
            }
            // Reset on both branches, so the next attempt comes four calls later even when no ad
            // was ready.
            count = 0
        } else {
            // Below the threshold the recorded screen opens with no ad.
            if (target == "a1") {
                val intent = Intent(this@MainActivity, SingleFlipActivity::class.java)
                startActivity(intent)
            } else if (target == "a2") {
                val intent = Intent(this@MainActivity, MultipleFlipActivity::class.java)
                startActivity(intent)
            } else if (target == "a3") {
                val intent = Intent(this@MainActivity, ScreenFlipGalley::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Kept in the companion object, so the tally is shared by every MainActivity instance in the
     * process and survives activity recreation. It starts again at 0 only in a new process.
     */
    companion object {
        var count = 0
    }
}
