package com.ValteRix.flipimagemirrorimage.ui

import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ValteRix.flipimagemirrorimage.R
import com.ValteRix.flipimagemirrorimage.adapter.FlipGalleryAdapter
import com.ValteRix.flipimagemirrorimage.peref.SubscribePerf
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
import java.io.File

class ScreenFlipGalley : AppCompatActivity() {
    var recyclerView: RecyclerView? = null
    var back: ImageView? = null
    var delete: ImageView? = null
    var myAdapter: FlipGalleryAdapter? = null
    var arrayList = ArrayList<String?>()
    var file: File? = null
    private var adContainerView: FrameLayout? = null
    var mAdView: AdView? = null
    var mInterstitialAd: InterstitialAd? = null
    var adsstatus = false
    fun displayInterstitial() {
        mInterstitialAd?.let { ad ->
            // If an ad is available, show it.
            ad.show(this@ScreenFlipGalley)
            // The callback is set right after show(); a shown ad clears mInterstitialAd so the
            // same ad is never shown twice.
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    // An ad that cannot show is dropped and the gallery is left as after a dismissal.
                    mInterstitialAd = null
                    onAdDismissedFullScreenContent()
                }

                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    val adRequest = AdRequest.Builder().build()

                    // A fresh ad is requested on dismiss, but finish() follows at once, so this
                    // result lands on an activity that is closing.
                    InterstitialAd.load(
                        this@ScreenFlipGalley,
                        resources.getString(R.string.intrestial),
                        adRequest,
                        object : InterstitialAdLoadCallback() {
                            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                mInterstitialAd = interstitialAd

                            }

                            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                mInterstitialAd = null
                            }
                        }
                    )
                    // Leaving the gallery happens only after the ad is dismissed or fails to show.
                    finish()
                }


                override fun onAdShowedFullScreenContent() {
                    // Called when the ad is shown.
                    mInterstitialAd = null
                }
            }
        }
            ?: run {
                val adRequest = AdRequest.Builder().build()

                InterstitialAd.load(
                    this@ScreenFlipGalley,
                    resources.getString(R.string.intrestial),
                    adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            mInterstitialAd = interstitialAd

                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            mInterstitialAd = null
                        }
                    }
                )
                finish()
            }

    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Ad views exist only when ads are on; errors on teardown are swallowed so closing
            // never crashes.
            if (!adsstatus) {
                if (mAdView != null) {
                    mAdView!!.destroy()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Pauses the banner before the superclass call so it stops work while hidden.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screenflipgallery)
        var adstxt: TextView = findViewById(R.id.adstxt)
        SubscribePerf.init(this@ScreenFlipGalley)
        // A stored true for "status" turns off every ad on this screen; the !! relies on readbool
        // returning the given default when the key is absent.
        adsstatus = SubscribePerf.readbool("status", false)!!
        if (adsstatus) {
            adstxt.visibility = View.GONE
        } else {

            MobileAds.initialize(this@ScreenFlipGalley) {}

            adContainerView = findViewById(R.id.ad_view_container)

            // Runs after layout so adSize can read the real container width rather than 0.
            adContainerView!!.post {
                mAdView = AdView(this@ScreenFlipGalley)
                mAdView!!.adUnitId = getString(R.string.banner)
                adContainerView!!.removeAllViews()
                adContainerView!!.addView(mAdView)
                mAdView!!.setAdSize(adSize)
                val adRequest = AdRequest.Builder().build()
                mAdView!!.loadAd(adRequest)
                mAdView!!.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        adstxt.visibility = View.GONE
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
                }
            }
        }
        // Preloads an interstitial so one is usually ready by the time back is pressed.
        if (!adsstatus) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this@ScreenFlipGalley, resources.getString(R.string.intrestial), adRequest,
                object : InterstitialAdLoadCallback() {


                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd

                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        mInterstitialAd = null
                    }
                }
            )
        }
        recyclerView = findViewById(R.id.recycler_view)
        val filepath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .absolutePath.toString()

        // Both branches build the same folder under DCIM, so the version check does not change the
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            file = File("$filepath/Flip Images/")
        } else {
            file = File("$filepath/Flip Images/")
        }
        searchFile(file!!)
        recyclerView!!.layoutManager = GridLayoutManager(applicationContext, 2)
        myAdapter = FlipGalleryAdapter(arrayList, this@ScreenFlipGalley)
        recyclerView!!.adapter = myAdapter

        back = findViewById(R.id.back)
        delete = findViewById(R.id.delete)

        back!!.setOnClickListener {
            if(adsstatus){
                finish()
            }else {
                displayInterstitial()
            }
        }
        delete!!.setOnClickListener { }
    }

    /**
     * Walks dir recursively, adding every entry's path, both files and folders, to arrayList; an
     * unreadable or missing dir adds nothing.
     */
    fun searchFile(dir: File) {
        // The callers clear the list before the scan, so nested calls add to what earlier levels
        // found.
        val fList = dir.listFiles()
        if (fList != null) {
            for (i in fList.indices) {
                if (fList[i].isDirectory) {
                    searchFile(fList[i])
                }
                // Directories are added as well as searched, so their paths reach the adapter
                // alongside image files.
                arrayList.add(fList[i].path)
            }
        }
    }


    /**
     * Rescans the folder and rebuilds the adapter on every return, so images saved or removed
     * elsewhere show up; onCreate's scan is repeated here on first start.
     */
    override fun onResume() {
        super.onResume()
        arrayList.clear()
        searchFile(file!!)
        recyclerView!!.layoutManager = GridLayoutManager(applicationContext, 2)
        myAdapter = FlipGalleryAdapter(arrayList, this@ScreenFlipGalley)
        recyclerView!!.adapter = myAdapter
        // Only created when ads are on, so null here means ads are off or the posted setup has not
        // run yet.
        if (mAdView != null) {
            mAdView!!.resume()
        }
    }


    /**
     * Same rescan as onResume without the ad resume, for callers that changed the folder.
     */
    fun Refresh() {
        arrayList.clear()
        searchFile(file!!)
        recyclerView!!.layoutManager = GridLayoutManager(applicationContext, 2)
        myAdapter = FlipGalleryAdapter(arrayList, this@ScreenFlipGalley)
        recyclerView!!.adapter = myAdapter
    }

    /**
     * Back is routed through the interstitial when ads are on, so finishing is left to the ad
     * flow.
     */
    override fun onBackPressed() {
        if(adsstatus){
            finish()
        }else {
            displayInterstitial()
        }
    }
    /**
     * Banner width in dp for the adaptive size: container width in pixels divided by density, e.g.
     * 1080 px at density 2.75 gives 392 dp.
     */
    private val adSize: AdSize
        get() {
            // Determine the screen width (less decorations) to use for the ad width.
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            // Use the container width, falling back to the screen width if not laid out yet.
            var adWidthPixels = adContainerView!!.width.toFloat()
            // A width of 0 means the container has not been laid out yet, so the full screen width
            // is used instead.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            // Get adaptive ad size and return for setting on the ad view.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }
}
