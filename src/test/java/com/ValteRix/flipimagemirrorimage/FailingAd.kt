package com.ValteRix.flipimagemirrorimage

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd

/** A loaded interstitial that fails to show; the failure arrives after show() returns, as the app expects. */
class FailingAd : InterstitialAd() {
    private var callback: FullScreenContentCallback? = null
    override fun show(activity: Activity) {
        // Posted rather than called, so the failure reaches the app only after show returns; a
        // callback must be set before show.
        Handler(Looper.getMainLooper()).post { callback!!.onAdFailedToShowFullScreenContent(AdError(0, "not shown")) }
    }
    override fun getFullScreenContentCallback() = callback
    override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) { this.callback = callback }
}
