/*
 * Shows the splash layout for about four seconds, then opens MainActivity when both storage
 * permissions are granted, or ScreenPermission otherwise, and finishes itself either way. While it
 * waits, checkSubscription opens a billing connection whose SubscriptionStateListener refreshes
 * the stored subscription flag.
 */
package com.ValteRix.flipimagemirrorimage.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ValteRix.flipimagemirrorimage.R
import com.ValteRix.flipimagemirrorimage.peref.SubscribePerf
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener

class SplashScreen : AppCompatActivity() {
    /**
     * Kept as a field so that the same client is handed to the state listener that queries it.
     */
    var billingClient:BillingClient ?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splashscreen)
        // Initialized before checkSubscription starts, because the listener it registers writes
        // the "status" flag through SubscribePerf.
        SubscribePerf.init(this)
        checkSubscription()

        val thread: Thread = object :Thread(){
            override fun run() {
                try{
                    sleep(4000)
                }catch (e: InterruptedException){

                }finally {
                    // The routing runs in finally, so an interrupted sleep still leads on to the
                    // next screen.
                    if (CheckingPermissionIsEnabledOrNot())
                    {
                        val mainActivity=Intent(this@SplashScreen,MainActivity::class.java)
                        startActivity(mainActivity)
                        finish()
                    }
                    else{
                        val ActivityPermission=Intent(this@SplashScreen,ScreenPermission::class.java)
                        startActivity(ActivityPermission)
                        finish()
                    }
                }
            }
        }
        thread.start()
    }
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
     * The purchase update listener does nothing. Only the connection callback, handled by
     * SubscriptionStateListener with this same client, changes the stored flag.
     */
    private fun checkSubscription(){
        billingClient = BillingClient
            .newBuilder(this)
            .enablePendingPurchases()
            .setListener(PurchasesUpdatedListener { billingResult, purchases -> })
            .build()
        billingClient!!.startConnection(SubscriptionStateListener(billingClient!!))
    }
}
