/*
 * Stores the result of an interstitial ad load in the given SingleFlipActivity's mInterstitialAd
 * field. On success that is the loaded ad; on failure it is null, which drops any ad kept from an
 * earlier load.
 */
package com.ValteRix.flipimagemirrorimage.ui

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class FlipInterstitialLoadCallback(private val activity: SingleFlipActivity) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        activity.mInterstitialAd = interstitialAd
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // Handle the error
        activity.mInterstitialAd = null
    }
}
