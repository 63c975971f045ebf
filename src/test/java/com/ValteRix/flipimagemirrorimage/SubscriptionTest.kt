/*
 * Tests the two places that set the "status" flag in SubscribePerf: Subscribe's purchase listener
 * and SubscriptionStateListener's check when billing setup finishes. purchase builds a Purchase
 * from JSON with a product id and a purchase state, and result builds a BillingResult with a given
 * code. check seeds status, mocks a BillingClient whose queryPurchasesAsync answers at once with
 * the given products and code, runs onBillingSetupFinished, and returns the stored flag.
 */
package com.ValteRix.flipimagemirrorimage

import android.view.View
import com.ValteRix.flipimagemirrorimage.peref.SubscribePerf
import com.ValteRix.flipimagemirrorimage.ui.MainActivity
import com.ValteRix.flipimagemirrorimage.ui.Subscribe
import com.ValteRix.flipimagemirrorimage.ui.SubscriptionStateListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private fun purchase(sku: String, state: Int = 0) = Purchase("""{"orderId":"o","packageName":"com.ValteRix.flipimagemirrorimage","productId":"$sku","purchaseTime":1,"purchaseState":$state,"purchaseToken":"t","acknowledged":false}""", "sig")
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
    private fun status() = SubscribePerf.readbool("status", false)

    @Test
    fun adsFreeShowsThePlansAndABoughtPlanTurnsAdsOff() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.adsfree).performClick()
        val sub = Robolectric.buildActivity(Subscribe::class.java, shadowOf(home).nextStartedActivity).setup().get()
        for (id in listOf(R.id.plan1, R.id.plan2, R.id.plan3)) assertTrue(sub.findViewById<View>(id).isShown)
        sub.findViewById<View>(R.id.plan2).performClick()
        // With no connected billing, choosing a plan only toasts this message.
        assertEquals("Billing is unavailable", ShadowToast.getTextOfLatestToast())
        // An OK result with flip2 turns status on and toasts the subscribed text.
        sub.purchasesUpdatedListener.onPurchasesUpdated(result(0), mutableListOf(purchase("flip2")))
        assertEquals(true, status())
        assertEquals("Subscribed: ads are off", ShadowToast.getTextOfLatestToast())
        sub.findViewById<View>(R.id.back).performClick()
        assertTrue(sub.isFinishing)
    }

    @Test
    fun onlyAPurchasedPlanOnAnOkResultTurnsAdsOff() {
        val sub = Robolectric.buildActivity(Subscribe::class.java).setup().get()
        // The three calls cover state 4, an unknown product and response code 1; none of them
        // turns status on.
        sub.purchasesUpdatedListener.onPurchasesUpdated(result(0), mutableListOf(purchase("flip2", 4)))
        sub.purchasesUpdatedListener.onPurchasesUpdated(result(0), mutableListOf(purchase("other")))
        sub.purchasesUpdatedListener.onPurchasesUpdated(result(1), mutableListOf(purchase("flip1")))
        assertEquals(false, status())
    }

    private fun check(setup: Int, query: Int, before: Boolean, vararg skus: String): Boolean? {
        SubscribePerf.init(RuntimeEnvironment.getApplication())
        SubscribePerf.writebool("status", before)
        val client = mock(BillingClient::class.java)
        // The listener is argument 1, and it is answered within the call, so status is already
        // written when check returns.
        doAnswer { it.getArgument<PurchasesResponseListener>(1).onQueryPurchasesResponse(result(query), skus.map { s -> purchase(s) }); null }
            .`when`(client).queryPurchasesAsync(eq(BillingClient.SkuType.SUBS), any())
        SubscriptionStateListener(client).onBillingSetupFinished(result(setup))
        return status()
    }

    @Test
    fun subscriptionCheckStoresWhetherAPlanIsActive() {
        // Any one of flip1, flip2 or flip3 next to an unknown product turns status on.
        for (sku in listOf("flip1", "flip2", "flip3")) assertEquals(sku, true, check(0, 0, false, sku, "other"))
        // Only an unknown product with both codes OK turns a stored true off.
        assertEquals(false, check(0, 0, true, "other"))
        assertEquals(true, check(0, 0, false, "other", "flip3"))
        // Setup code 3 leaves the earlier true in place.
        assertEquals(true, check(3, 0, true, "other"))
        // With query code -1 a flip1 purchase does not turn status on.
        assertEquals(false, check(0, -1, false, "flip1"))
    }
}
