/*
 * Lets the user into MainActivity only when both external storage permissions are granted, and
 * shows an adaptive banner ad unless the stored "status" flag marks the user as subscribed.
 * onCreate reads that flag through SubscribePerf, builds the banner once its container has been
 * laid out, and wires the permission button. The button either moves straight on or asks for both
 * permissions. The answer arrives in onRequestPermissionsResult, which moves on only when both
 * were granted. The lifecycle overrides pass pause, resume and destroy to the banner only when ads
 * are shown and the banner has been created.
 */
package com.ValteRix.flipimagemirrorimage.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ValteRix.flipimagemirrorimage.R
import com.ValteRix.flipimagemirrorimage.peref.SubscribePerf
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class ScreenPermission : AppCompatActivity() {
    /**
     * Subscription flag loaded in onCreate; when it is true, no banner is built and the lifecycle
     * overrides skip every ad call.
     */
    var adsstatus=false
    var permission: AppCompatButton? = null
    /**
     * Stays null until the block posted in onCreate runs, so each lifecycle override checks it
     * before use.
     */
    var mAdView: AdView? = null
    private var adContainerView: FrameLayout? = null

    public override fun onDestroy() {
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


    public override fun onPause() {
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

    public override fun onResume() {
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

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screenpermission)
        val adstxt = findViewById<View>(R.id.adstxt)
        SubscribePerf.init(this)
        // The "status" value is written by SubscriptionStateListener after the billing query
        // started on the splash screen.
        adsstatus = SubscribePerf.readbool("status", false)!!
        if (adsstatus) {
            adstxt.visibility = View.GONE
        } else {
            MobileAds.initialize(this) { }
            adContainerView = findViewById<FrameLayout>(R.id.ad_view_container)

            // Posting defers banner setup until the container has been measured, so adSize can
            // read its real width instead of zero.
            adContainerView!!.post {
                // Set the adSize and adUnitId for the AdView.

                mAdView = AdView(this@ScreenPermission)
                mAdView!!.adUnitId = getString(R.string.banner)
                adContainerView!!.removeAllViews()
                adContainerView!!.addView(mAdView)
                mAdView!!.setAdSize(adSize)
                val adRequest = AdRequest.Builder().build()
                mAdView!!.loadAd(adRequest)
                mAdView!!.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // The placeholder text stays visible until a banner actually loads; a
                        // failed load leaves it shown.
                        adstxt.visibility = View.GONE
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {}

                    override fun onAdOpened() {}
                    override fun onAdClicked() {}
                    override fun onAdClosed() {}
                }
            }
        }
        permission=findViewById(R.id.permission)
        permission!!.setOnClickListener(View.OnClickListener {
            // When the permissions are already granted, the system dialog is skipped and the app
            // goes straight to MainActivity. This screen is finished, so Back does not return to
            // it.
            if (CheckingPermissionIsEnabledOrNot()) {

                Toast.makeText(
                    this@ScreenPermission,
                    "All Permissions Granted Successfully",
                    Toast.LENGTH_LONG
                ).show()
                val intent = Intent(this@ScreenPermission, MainActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                // Calling method to enable permission.
                RequestMultiplePermission()
            }
        })
    }

    private fun RequestMultiplePermission() {

        // Creating String Array with Permissions.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ),
            PERMISSION_CONSTANT
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty result array, which Android delivers when the request is cancelled, leaves
            // the screen as it is, so the user can tap the button again.
            PERMISSION_CONSTANT -> if (grantResults.size > 0) {
                val writePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED
                // Reads index 1, which relies on the request always asking for exactly two
                // permissions.
                val readPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED
                if (writePermission && readPermission) {
                    Toast.makeText(
                        this@ScreenPermission,
                        "All Permissions Granted Successfully",
                        Toast.LENGTH_LONG
                    ).show()
                    val intent = Intent(this@ScreenPermission, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    // After any denial the user stays on this screen and can request again with
                    // the same button.
                    Toast.makeText(this@ScreenPermission, "Permission Denied", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    /**
     * Returns true only when both WRITE and READ external storage are granted; SplashScreen
     * carries the same check to choose between this screen and MainActivity.
     */
    fun CheckingPermissionIsEnabledOrNot(): Boolean {

        // Creating Permission result checking integer for WRITE_EXTERNAL_STORAGE.
        val WExtStorePermissionResult =
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )


        // Creating Permission result checking integer for READ_EXTERNAL_STORAGE.
        val RExtStorePermissionResult =
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        // Returning Permission granted or not result.
        return WExtStorePermissionResult == PackageManager.PERMISSION_GRANTED && RExtStorePermissionResult == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Builds an anchored adaptive banner size from the container width in dp. For example, a 1080
     * px container at density 2.75 gives 1080 / 2.75 = 392.7, which is truncated to 392 dp.
     */
    private val adSize: AdSize
        get() { // Determine the screen width (less decorations) to use for the ad width.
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

    companion object {
        // Request code used to match the permission result to this request.
        private const val PERMISSION_CONSTANT = 100
    }
}
