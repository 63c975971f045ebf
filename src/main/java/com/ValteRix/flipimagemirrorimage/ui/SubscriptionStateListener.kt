/*
 * Once the billing connection is set up, queries the user's subscription purchases and records in
 * SubscribePerf's "status" flag whether one of three product ids was found. A response code of 0
 * is BillingResponseCode.OK; any other code, or a null list, leaves the flag untouched.
 */
package com.ValteRix.flipimagemirrorimage.ui

import android.util.Log
import com.ValteRix.flipimagemirrorimage.peref.SubscribePerf
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class SubscriptionStateListener(private var finalBillingClient:BillingClient) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == 0) {

            finalBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchases ->
                if (result.responseCode == 0) {

                    if (purchases != null) {
                        // Only the first sku of each purchase is compared. The loop stops at the
                        // first match after writing true, while each non-matching purchase before
                        // it writes false. With [other, flip2] the flag ends true, and an empty
                        // list writes nothing.
                        for (i in purchases.indices) {


                            if (purchases[i].skus[0] == "flip1") {
                                Log.e("flip1", "" + purchases[i].toString())
                                SubscribePerf.writebool("status", true)
                                break
                            } else if (purchases[i].skus[0] == "flip2") {
                                Log.e("flip2", "" + purchases[i].toString())
                                SubscribePerf.writebool("status", true)
                                break
                            } else if (purchases[i].skus[0] == "flip3") {
                                Log.e("flip3", "" + purchases[i].toString())
                                SubscribePerf.writebool("status", true)
                                break
                            }  else {
                                Log.e("flip4", "no subscribe")
                                SubscribePerf.writebool("status", false)
                            }


                        }
                    }
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.e("SubTest","Disconnect")
    }
}
