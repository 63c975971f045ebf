package com.ValteRix.flipimagemirrorimage.ui

import android.content.Intent
import android.widget.Toast

/**
 * Waits three seconds on a background thread, then on the UI thread closes the progress dialog,
 * reports the save location and opens the gallery, or reports that the write failed.
 */
class SaveDelayThread(private val activity: SingleFlipActivity , private val image:SingleFlipActivity.CreateFlipImage):Thread() {

    override fun run() {
       try {

           sleep(3000)
       }catch (e:InterruptedException){

       }finally {
           activity.runOnUiThread {
               image.download!!.dismiss()
               // A failed write is reported instead of the saved location.
               if (image.failed) {
                   Toast.makeText(activity, "Image Not Saved", Toast.LENGTH_SHORT).show()
                   return@runOnUiThread
               }
               Toast.makeText(activity,
                   "Image Saved Successfully" + "\nLocation :" + image.despath + "/" + image.name,
                   Toast.LENGTH_SHORT).show()
               val intent = Intent(activity, ScreenFlipGalley::class.java)
               activity.startActivity(intent)
           }
       }
    }
}
