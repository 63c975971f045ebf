/*
 * Subscription screen built on Play Billing. onCreate wires the three plan buttons and then
 * connects the BillingClient; only a successful setup runs querySkuDetails, which fills skuDetails
 * and relabels each plan with its title and price. buy starts the billing flow only once the
 * client is ready and that plan's details have arrived. purchasesUpdatedListener writes the
 * "status" flag through SubscribePerf, and onDestroy closes the connection.
 */
package com.ValteRix.flipimagemirrorimage.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ValteRix.flipimagemirrorimage.R
import com.ValteRix.flipimagemirrorimage.peref.SubscribePerf
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * The ads-free screen: offers the subscriptions flip1, flip2 and flip3 through Play Billing and
 * stores "status" = true once one of them is bought.
 */
class Subscribe : AppCompatActivity() {
    /**
     * Created in onCreate; the listener, querySkuDetails and buy dereference it with !!, so they
     * depend on onCreate having run first.
     */
    var billingClient: BillingClient? = null
    var back: ImageView? = null
    var plan1: TextView? = null
    var plan2: TextView? = null
    var plan3: TextView? = null
    // Filled by querySkuDetailsAsync; a plan with no entry here cannot be bought.
    var skuDetails = HashMap<String, SkuDetails>()

    /**
     * Receives the results of the billing flow. Only a purchased (not pending) subscription of one
     * of the three plans sets "status"; an unacknowledged one is acknowledged first.
     */
    val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // Purchases for products outside SKUS are ignored, and a PENDING purchase fails
                // the state test, so neither sets anything here.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.skus.any { it in SKUS }) {
                    if (!purchase.isAcknowledged) {
                        val params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        // The callback is empty, so the flag below is written at once, without
                        // waiting for the acknowledgement to complete.
                        billingClient!!.acknowledgePurchase(params) { }
                    }
                    SubscribePerf.writebool("status", true)
                    // Posting through runOnUiThread shows the toast on the main thread, whichever
                    // thread delivers the update.
                    runOnUiThread {
                        Toast.makeText(this, "Subscribed: ads are off", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.subscribe)
        // writebool dereferences the preferences with !!, so init must run before any purchase
        // update can arrive.
        SubscribePerf.init(this)
        back = findViewById(R.id.back)
        plan1 = findViewById(R.id.plan1)
        plan2 = findViewById(R.id.plan2)
        plan3 = findViewById(R.id.plan3)
        back!!.setOnClickListener(View.OnClickListener { finish() })
        plan1!!.setOnClickListener(View.OnClickListener { buy(SKUS[0]) })
        plan2!!.setOnClickListener(View.OnClickListener { buy(SKUS[1]) })
        plan3!!.setOnClickListener(View.OnClickListener { buy(SKUS[2]) })

        billingClient = BillingClient
            .newBuilder(this)
            .enablePendingPurchases()
            .setListener(purchasesUpdatedListener)
            .build()
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // On any other setup result skuDetails stays empty, and every plan tap falls back
                // to the unavailable toast.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun querySkuDetails() {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(SKUS)
            .setType(BillingClient.SkuType.SUBS)
            .build()
        billingClient!!.querySkuDetailsAsync(params) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                // Both the map update and the label change run on the UI thread, the same thread
                // that buy reads skuDetails on.
                runOnUiThread {
                    for (details in list) {
                        skuDetails[details.sku] = details
                        // Example: details for flip2 are stored under skuDetails["flip2"] and
                        // relabel plan2; an sku outside SKUS is stored but relabels no button.
                        val plan = when (details.sku) {
                            SKUS[0] -> plan1
                            SKUS[1] -> plan2
                            SKUS[2] -> plan3
                            else -> null
                        }
                        plan?.text = details.title + "\n" + details.price
                    }
                }
            }
        }
    }

    private fun buy(sku: String) {
        val details = skuDetails[sku]
        // Either condition failing gives the toast, for instance a tap on plan1 before flip1's
        // details have arrived.
        if (billingClient!!.isReady && details != null) {
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build()
            billingClient!!.launchBillingFlow(this, flowParams)
        } else {
            Toast.makeText(this, "Billing is unavailable", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        billingClient?.endConnection()
    }

    companion object {
        /**
         * The order matters: indexes 0, 1 and 2 map to plan1, plan2 and plan3, both in the click
         * handlers and in querySkuDetails.
         */
        val SKUS = arrayListOf("flip1", "flip2", "flip3")
    }
}
