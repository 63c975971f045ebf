/*
 * Lets the user pick several images, flip or rotate all of them in one step, and save the results
 * as JPEG files in a "Flip Images" folder under the public DCIM directory. The picker fills paths;
 * each edit task decodes every path again on a background AsyncTask, appends one bitmap per path
 * to bpaths and then switches the grid to a bitmap adapter over bpaths. Save writes bpaths, or
 * decodes paths directly when no edit has run. The degree, flip_hori and flip_ver fields keep
 * their values across clicks, so rotations add up and flips toggle. Unless the stored "status"
 * flag is true, a banner is shown and an interstitial ad comes before the save starts.
 */
package com.ValteRix.flipimagemirrorimage.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ValteRix.flipimagemirrorimage.R
import com.ValteRix.flipimagemirrorimage.adapter.MultipleFliperAdapter
import com.ValteRix.flipimagemirrorimage.adapter.MultipleFliperBitmapAdapter
import com.ValteRix.flipimagemirrorimage.gallery.MultiImagesActivity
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

import java.io.File
import java.io.FileOutputStream

/**
 * Screen state lives in fields shared by the click handlers and the inner AsyncTask classes, which
 * read and write paths, bpaths and the edit counters directly.
 */
class MultipleFlipActivity : AppCompatActivity() {

    /**
     * Read once in onCreate; when true, no banner or interstitial is loaded, the banner lifecycle
     * calls are skipped and save writes at once.
     */
    var adsstatus:Boolean=false
    /**
     * Created inside the post block in onCreate, so it stays null until that block has run; the
     * lifecycle methods reach it through ?. for that reason.
     */
    var mAdView: AdView? = null
    private var adContainerView: FrameLayout? = null
    var attach: LottieAnimationView? = null
    var noimage: LottieAnimationView? = null
    var notxt: TextView? = null
    var rotate1: ImageView? = null
    var rotate2: ImageView? = null
    var gallery: ImageView? = null
    var back: ImageView? = null
    var save: ImageView? = null
    var flipvertical: ImageView? = null
    var fliphorizontal: ImageView? = null
    var recycler_view: RecyclerView? = null
    var convertImageAdapter: MultipleFliperAdapter? = null
    /**
     * Absolute file paths returned by the picker, replaced as a whole in onActivityResult; while
     * it is empty, the save and edit buttons open the attach dialog instead.
     */
    var paths = ArrayList<String>()
    /**
     * Edited bitmaps, one per entry of paths in the same order once an edit task finishes; it is
     * empty before the first edit and again after a new pick.
     */
    var bpaths = ArrayList<Bitmap>()
    var attachlayout: RelativeLayout? = null
    /**
     * Holds a loaded ad that has not yet been shown; set by the load callbacks and cleared on show
     * or failure, so null means save proceeds with no ad.
     */
    var mInterstitialAd: InterstitialAd? = null

    /**
     * Called from save only when ads are active; with a ready ad, the save waits for the ad to
     * end, otherwise a new ad is requested and the save starts at once.
     */
    fun  displayInterstitial() {
        // If an ad matches the provided request, display one
        if (mInterstitialAd != null) {

           mInterstitialAd?.show(this)
            // The callback is set after show() has been called; the save runs only when the ad is
            // dismissed or fails to show, so the save does not start while the ad is showing.
            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun  onAdDismissedFullScreenContent() {

                    // Code to be executed when the ad is closed.
                 var adRequest = AdRequest.Builder().build()
                    // A fresh ad is requested after each dismissal, so a later save in the same
                    // session can show one again.
                    InterstitialAd.load(this@MultipleFlipActivity, resources.getString(R.string.intrestial), adRequest, object :
                        InterstitialAdLoadCallback() {

                        override fun onAdLoaded( interstitialAd: InterstitialAd) {
                            mInterstitialAd = interstitialAd
                        }

                        override fun onAdFailedToLoad( loadAdError: LoadAdError) {
                            mInterstitialAd = null
                        }
                    })

                    // Both branches build the same DCIM "Flip Images" folder and start the same
                    // save task.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        var destinationPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM
                        ).absolutePath.toString()

                        val folder = File("$destinationPath/Flip Images")

                        // mkdirs returns false when the folder already exists as well as when it
                        // can't be made; in every case the task then writes into that path.
                        if (!folder.mkdirs()) {
                            folder.mkdirs()
                        }
                        CreateFlipImage(this@MultipleFlipActivity, folder.absolutePath.toString()).execute()


                    } else {


                        var destinationPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM
                        ).absolutePath.toString()

                        val folder = File("$destinationPath/Flip Images")

                        if (!folder.mkdirs()) {
                            folder.mkdirs()
                        }
                        CreateFlipImage(this@MultipleFlipActivity, folder.absolutePath.toString()).execute()


                    }

                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Code to be executed when the ad failed to show: the ad is dropped and the
                    // save runs as after a dismissal.
                    super.onAdFailedToShowFullScreenContent(adError)
                    mInterstitialAd = null
                    onAdDismissedFullScreenContent()

                }

                override fun onAdShowedFullScreenContent() {
                    // Code to be executed when the ad showed.

                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    mInterstitialAd = null
                }
            }
        } else {

            // No ad is ready, so one is requested for the next save while this save runs straight
            // away without waiting for it.
            var adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, resources.getString(R.string.intrestial), adRequest, object :
                InterstitialAdLoadCallback() {

                override fun onAdLoaded( interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }

                override fun onAdFailedToLoad( loadAdError: LoadAdError) {
                    mInterstitialAd = null
                }
            })


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                var destinationPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM
                ).absolutePath.toString()

                val folder = File("$destinationPath/Flip Images")

                if (!folder.mkdirs()) {
                    folder.mkdirs()
                }
                CreateFlipImage(this, folder.absolutePath.toString()).execute()


            } else {


                var destinationPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM
                ).absolutePath.toString()

                val folder = File("$destinationPath/Flip Images")

                if (!folder.mkdirs()) {
                    folder.mkdirs()
                }
                CreateFlipImage(this, folder.absolutePath.toString()).execute()


            }
        }

    }


    /**
     * The banner is destroyed only when ads were set up; any exception from the ad view is ignored
     * so teardown finishes.
     */
    override fun onDestroy() {
        super.onDestroy()

        try {
            if(!adsstatus) {
                mAdView?.destroy()
            }

        }catch (e:Exception){

        }
    }
    /**
     * The banner is paused before super.onPause, matching the pause and resume pairing the ads
     * library expects.
     */
    override fun onPause() {
        try {
            if(!adsstatus) {
                mAdView?.pause()
            }

        }catch (e:Exception){

        }
        super.onPause()
    }
    override fun onResume() {
        super.onResume()

        try {
            if(!adsstatus) {
                mAdView?.resume()
            }

        }catch (e:Exception){

        }
    }
    /**
     * Net rotation in degrees shared by both rotate tasks, starting at 0 and never wrapped: right,
     * right, left gives 90 + 90 - 90 = 90, and four rights give 360, which the matrix treats as no
     * turn.
     */
    var degree: Int = 0

    /**
     * Setup order matters: the ad flag is read first because it decides whether the banner, the
     * interstitial preload and the ad placeholder text are used at all.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.multipleflipactivity)

        var adstxt = findViewById<View>(R.id.adstxt)

        SubscribePerf.init(this@MultipleFlipActivity)
        // With no stored value the default false applies, so ads are shown until the flag is
        // written as true elsewhere.
        adsstatus = SubscribePerf.readbool("status", false)!!
        if(adsstatus)
        {
            adstxt.visibility = View.GONE
        }else
        {


            MobileAds.initialize(this) { }

            adContainerView = findViewById<FrameLayout>(R.id.ad_view_container)
            // post defers the banner setup until after layout, so adSize can read the measured
            // container width instead of 0.
            adContainerView!!.post {
                mAdView = AdView(this@MultipleFlipActivity)
                mAdView!!.adUnitId = getString(R.string.banner)
                adContainerView!!.removeAllViews()
                adContainerView!!.addView(mAdView)
                mAdView!!.setAdSize(adSize)
                val adRequest = AdRequest.Builder().build()
                mAdView!!.loadAd(adRequest)
                mAdView!!.adListener = object : AdListener() {

                    override fun onAdLoaded() {
                        // The placeholder text stays visible until a banner actually loads; a
                        // failed load leaves it on screen.
                        adstxt.visibility = View.GONE
                    }

                    override fun onAdClicked() {
                    }

                    override fun onAdClosed() {
                    }

                    override fun onAdFailedToLoad(adError : LoadAdError) {
                    }

                    override fun onAdOpened() {
                    }


                }
            }






        }

        // The first interstitial is loaded at startup so it can be ready by the time the user
        // first saves.
        if(!adsstatus) {
            var adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this,
                resources.getString(R.string.intrestial),
                adRequest,
                object : InterstitialAdLoadCallback() {

                    override fun  onAdLoaded( interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                    }

                    override fun  onAdFailedToLoad( loadAdError: LoadAdError) {
                        mInterstitialAd = null
                    }
                })
        }



        notxt = findViewById<TextView>(R.id.notxt)
        attach = findViewById<LottieAnimationView>(R.id.attach)
        // Both animations loop at double speed for as long as the screen is open; noimage and
        // notxt are hidden once images are picked.
        attach!!.playAnimation()
        attach!!.loop(true)
        attach!!.setSpeed(2f)
        noimage = findViewById<LottieAnimationView>(R.id.noimage)
        noimage!!.playAnimation()
        noimage!!.loop(true)
        noimage!!.setSpeed(2f)
        recycler_view = findViewById(R.id.recycler_view)

        flipvertical = findViewById(R.id.flipvertical)
        fliphorizontal = findViewById(R.id.fliphorizontal)
        rotate1 = findViewById(R.id.rotate1)
        rotate2 = findViewById(R.id.rotate2)
        gallery = findViewById(R.id.gallery)
        // Opens the screen that lists saved images, the same screen shown after a successful save.
        gallery!!.setOnClickListener {
            var intent = Intent(this, ScreenFlipGalley::class.java)
            startActivity(intent)
        }
        back = findViewById(R.id.back)

        save = findViewById(R.id.save)

        back!!.setOnClickListener(View.OnClickListener {
            finish()
        })

        // Save needs at least one picked image; with ads off it writes at once, otherwise it goes
        // through displayInterstitial.
        save!!.setOnClickListener(View.OnClickListener {



            if(paths.size>0)
            {
                if(adsstatus) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        var destinationPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM
                        ).absolutePath.toString()

                        val folder = File("$destinationPath/Flip Images")

                        if (!folder.mkdirs()) {
                            folder.mkdirs()
                        }
                        CreateFlipImage(
                            this,
                            folder.absolutePath.toString()
                        ).execute()


                    } else {


                        var destinationPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM
                        ).absolutePath.toString()

                        val folder = File("$destinationPath/Flip Images")

                        if (!folder.mkdirs()) {
                            folder.mkdirs()
                        }
                        CreateFlipImage(this, folder.absolutePath.toString()).execute()


                    }
                }else
                {
                    displayInterstitial()
                }





            }else
            {
                // With nothing picked, a cancelable dialog offers the picker instead of saving.
                var dialog = Dialog(this)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialogattachimage)
                dialog.setCanceledOnTouchOutside(true)
                dialog.setCancelable(true)
                var attach = dialog.findViewById<ImageView>(R.id.attach)


                attach.setOnClickListener {
                    var intent = Intent(this, MultiImagesActivity::class.java)
                    // Like attachlayout, the dialog opens the multi-image picker with PICK_IMAGE.
                    startActivityForResult(intent, PICK_IMAGE)
                    dialog.dismiss()
                }
                dialog.show()
            }





        })

        // Rotates every picked image a further 90 degrees to the left, counted from the source
        // files and not from the last result.
        rotate1!!.setOnClickListener(View.OnClickListener {



            if(paths.size>0) {

                // bpaths is cleared before each task so that, once the task has appended one
                // bitmap per path, index i in bpaths still matches index i in paths, which
                // removeImage relies on.
                bpaths.clear()
                RotateLeftImage(this, paths).execute()

            }else
            {
                // Same attach dialog as for save, shown when no image is picked yet.
                var dialog = Dialog(this)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialogattachimage)
                dialog.setCanceledOnTouchOutside(true)
                dialog.setCancelable(true)
                var attach = dialog.findViewById<ImageView>(R.id.attach)


                attach.setOnClickListener {
                    var intent = Intent(this, MultiImagesActivity::class.java)
                    startActivityForResult(intent, PICK_IMAGE)
                    dialog.dismiss()
                }
                dialog.show()
            }



        })
        // Rotates every picked image a further 90 degrees to the right; the new angle comes from
        // degree, so successive clicks add up.
        rotate2!!.setOnClickListener(View.OnClickListener {


            if(paths.size>0) {

                bpaths.clear()
                RotateRightImage(this, paths).execute()

            }else
            {
                // Same attach dialog, shown when there is nothing to rotate.
                var dialog = Dialog(this)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialogattachimage)
                dialog.setCanceledOnTouchOutside(true)
                dialog.setCancelable(true)
                var attach = dialog.findViewById<ImageView>(R.id.attach)


                attach.setOnClickListener {
                    var intent = Intent(this, MultiImagesActivity::class.java)
                    startActivityForResult(intent, PICK_IMAGE)
                    dialog.dismiss()
                }
                dialog.show()
            }



        })
        // Toggles a left-right mirror on every picked image; the result is built from the source
        // files, so an earlier rotation is not carried into the grid.
        fliphorizontal!!.setOnClickListener(View.OnClickListener {



            if(paths.size>0) {

                bpaths.clear()
                FlipHorizontallyImage(this, paths).execute()

            }else
            {
                // Same attach dialog, shown when there is nothing to flip.
                var dialog = Dialog(this)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialogattachimage)
                dialog.setCanceledOnTouchOutside(true)
                dialog.setCancelable(true)
                var attach = dialog.findViewById<ImageView>(R.id.attach)


                attach.setOnClickListener {
                    var intent = Intent(this, MultiImagesActivity::class.java)
                    startActivityForResult(intent, PICK_IMAGE)
                    dialog.dismiss()
                }
                dialog.show()
            }




        })
        // Toggles an upside-down mirror on every picked image, built from the source files like
        // the other edits.
        flipvertical!!.setOnClickListener(View.OnClickListener {



            if(paths.size>0) {

                bpaths.clear()
                FlipVerticallyImage(this, paths).execute()

            }else
            {
                // Same attach dialog, shown when there is nothing to flip.
                var dialog = Dialog(this)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialogattachimage)
                dialog.setCanceledOnTouchOutside(true)
                dialog.setCancelable(true)
                var attach = dialog.findViewById<ImageView>(R.id.attach)


                attach.setOnClickListener {
                    var intent = Intent(this, MultiImagesActivity::class.java)
                    startActivityForResult(intent, PICK_IMAGE)
                    dialog.dismiss()
                }
                dialog.show()
            }






        })
        // Makes the empty-state area open the picker, the same request that the attach dialogs
        // send.
        AttachUi()


    }


    fun AttachUi() {

        // The whole attach area acts as one tap target for the multi-image picker.
        attachlayout = findViewById(R.id.attachlayout)
        attachlayout!!.setOnClickListener {
            var intent = Intent(this, MultiImagesActivity::class.java)
            startActivityForResult(intent, PICK_IMAGE)
        }


    }


    /**
     * Only a successful result for PICK_IMAGE is handled; a cancelled pick leaves the current
     * selection and grid as they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((resultCode == RESULT_OK) && (requestCode == PICK_IMAGE)) {

            if (data == null) {
                return
            }
            // The picker is expected to return the chosen file paths as a string list under
            // "path"; the !! asserts it is there.
            paths = data.getStringArrayListExtra("path")!!
            noimage!!.visibility = View.GONE
            notxt!!.visibility = View.GONE
            // Three columns; a new layout manager is set on each pick, together with a new
            // path-based adapter.
            recycler_view!!.layoutManager = GridLayoutManager(
                applicationContext,
                3
            )
            // The grid goes back to showing the source files, and bitmaps from an earlier edit
            // are dropped so that a save writes the new selection.
            bpaths.clear()
            convertImageAdapter = MultipleFliperAdapter(this, paths)
            recycler_view!!.adapter = convertImageAdapter

        }

    }

    /**
     * pos must be a valid index into paths. After a flip or rotate the grid shows the edited
     * bitmaps, which save writes, so the image goes from those too.
     */
    fun removeImage(pos: Int) {
        paths.removeAt(pos)
        if (recycler_view!!.adapter is MultipleFliperBitmapAdapter) bpaths.removeAt(pos)
        // The whole grid is redrawn, since the adapter indexes the list that just shrank.
        recycler_view!!.adapter!!.notifyDataSetChanged()


    }


    /**
     * Writes every current image as a JPEG into despath while a non-cancelable progress dialog is
     * shown, then reports the outcome and opens the saved-images screen.
     */
    inner class CreateFlipImage(
        var context: Context,
        var despath: String

    ) : AsyncTask<Void?, Void?, Void?>() {
        var download: Dialog? = null
        /**
         * Set on the background thread when any write throws and read afterwards on the UI thread
         * to choose the message.
         */
        var failed = false

        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog belongs to the activity and is dismissed only in onPostExecute, so it
            // blocks input for the whole save and the three-second wait after it.
            download = Dialog(this@MultipleFlipActivity)
            download!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            download!!.setContentView(R.layout.downloadprogress)
            download!!.setCanceledOnTouchOutside(false)
            download!!.setCancelable(false)
            var animation =
                download!!.findViewById<LottieAnimationView>(R.id.progress)
            animation.playAnimation()
            animation.loop(true)
            animation.setSpeed(2f)
            download!!.show()
        }

        override fun doInBackground(vararg p0: Void?): Void? {

            // Before any flip or rotate, bpaths is empty and the chosen source images are saved as
            // they are.
            val bitmaps = if (bpaths.isEmpty()) paths.map { BitmapFactory.decodeFile(it) } else bpaths
            // Each saved file is named from the current millisecond plus its index, so bitmaps written
            // within the same millisecond still get names of their own.
            for (m in 0..bitmaps.size - 1) {
                var converttime = String.format("%d.jpg", System.currentTimeMillis() + m)
                var destFile = File(despath, converttime)
                // A file left from the same name is removed so the new image replaces it.
                if (destFile.exists()) destFile.delete()
                // Any exception in the write, including one from a bitmap that could not be
                // decoded, is caught here, so the loop goes on to the next bitmap.
                try {
                    val out = FileOutputStream(destFile)
                    // The save writes the processed bitmaps in bpaths once an edit has run.
                    bitmaps[m].compress(Bitmap.CompressFormat.JPEG, 100, out)
                    out.flush()
                    out.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    failed = true
                }


            }
            return null
        }

        /**
         * onPostExecute runs on the UI thread; the three-second wait runs on a separate thread so
         * the screen does not freeze while the dialog stays up.
         */
        override fun onPostExecute(result: Void?) {
            runOnUiThread {
                val obj = object : Thread() {
                    override fun run() {
                        try {
                            Thread.sleep(3000)
                        } catch (e: InterruptedException) {
                            // the result is shown in finally either way
                        } finally {
                            // Views and toasts are touched only on the UI thread, so the result is
                            // posted back there after the wait.
                            runOnUiThread {
                                download!!.dismiss()
                                // A failed write is reported instead of the saved location.
                                if (failed) {
                                    Toast.makeText(this@MultipleFlipActivity, "Image Not Saved", Toast.LENGTH_SHORT).show()
                                    return@runOnUiThread
                                }
                                Toast.makeText(
                                    this@MultipleFlipActivity,
                                    "Image Saved Successfully\nLocation :" + despath + "/",
                                    Toast.LENGTH_SHORT
                                ).show()

                                // The saved-images screen opens only after a save with no failed
                                // write.
                                var intent =
                                    Intent(this@MultipleFlipActivity, ScreenFlipGalley::class.java)
                                startActivity(intent)
                            }
                        }
                    }
                }
                obj.start()
            }


        }

    }


    /**
     * Decodes every path again, rotates it by the running degree value and appends the result to
     * bpaths, then shows the rotated bitmaps in the grid.
     */
    inner class RotateRightImage(
        var context: Context,
        var imageList: ArrayList<String>

    ) : AsyncTask<Void?, Void?, Void?>() {
        var download: Dialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            // Uses the second progress layout, shared by all edit tasks, while the save uses the
            // first.
            download = Dialog(this@MultipleFlipActivity)
            download!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            download!!.setContentView(R.layout.downloadprogress2)
            download!!.setCanceledOnTouchOutside(false)
            download!!.setCancelable(false)
            var animation =
                download!!.findViewById<LottieAnimationView>(R.id.progress)
            animation.playAnimation()
            animation.loop(true)
            animation.setSpeed(2f)
            download!!.show()
        }

        /**
         * degree is changed on the background thread before the loop, so every image in this batch
         * gets the same angle.
         */
        override fun doInBackground(vararg p0: Void?): Void? {

            // one rotation step per click, the same for every image
            degree = degree + 90
            // The loop reads the shared paths field and not imageList.
            for (m in 0..paths.size-1) {

                val options = BitmapFactory.Options()
                val myBitmap = BitmapFactory.decodeFile(paths[m], options)
                val matrix = Matrix()
                matrix.postRotate(degree.toFloat())

                // Scaling to the bitmap's own width and height gives a copy at the same size,
                // which is then rotated.
                val scaledbmp =
                    Bitmap.createScaledBitmap(myBitmap, myBitmap.width, myBitmap.height, true)

                // A 90 or 270 degree turn swaps the sides: a 4000 by 3000 source comes out 3000 by
                // 4000, and a 180 or 360 degree turn keeps 4000 by 3000.
                val rotatedBitmap = Bitmap.createBitmap(
                    scaledbmp, 0, 0, scaledbmp.width, scaledbmp.height, matrix, true
                )
                bpaths.add(rotatedBitmap)

            }
            return null
        }

        /**
         * Same three-second wait and hand-off to the UI thread as the save task.
         */
        override fun onPostExecute(result: Void?) {
            runOnUiThread {
                val obj = object : Thread() {
                    override fun run() {
                        try {
                            Thread.sleep(3000)
                        } catch (e: InterruptedException) {
                            // the result is shown in finally either way
                        } finally {
                            runOnUiThread {
                                download!!.dismiss()
                                Toast.makeText(
                                    this@MultipleFlipActivity,
                                    "Flip Rotate Image Done",
                                    Toast.LENGTH_SHORT
                                ).show()

                                // The field is cleared; removeImage reaches the new bitmap
                                // adapter through the grid.
                                convertImageAdapter = null
                                recycler_view!!.adapter =
                                    MultipleFliperBitmapAdapter(this@MultipleFlipActivity, bpaths)
                            }
                        }
                    }
                }
                obj.start()
            }


        }

    }

    /**
     * Same steps as the right rotation but lowers degree by 90, so left then right returns the
     * images to their source orientation.
     */
    inner class RotateLeftImage(
        var context: Context,
        var imageList: ArrayList<String>

    ) : AsyncTask<Void?, Void?, Void?>() {
        var download: Dialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            download = Dialog(this@MultipleFlipActivity)
            download!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            download!!.setContentView(R.layout.downloadprogress2)
            download!!.setCanceledOnTouchOutside(false)
            download!!.setCancelable(false)
            var animation =
                download!!.findViewById<LottieAnimationView>(R.id.progress)
            animation.playAnimation()
            animation.loop(true)
            animation.setSpeed(2f)
            download!!.show()
        }

        /**
         * From a fresh screen a first left click sets degree to -90, which the matrix applies as a
         * 90 degree turn anticlockwise.
         */
        override fun doInBackground(vararg p0: Void?): Void? {

            // one rotation step per click, the same for every image
            degree = degree - 90
            for (m in 0..paths.size-1) {

                val options = BitmapFactory.Options()
                val myBitmap = BitmapFactory.decodeFile(paths[m], options)
                val matrix = Matrix()
                matrix.postRotate(degree.toFloat())

                val scaledbmp =
                    Bitmap.createScaledBitmap(myBitmap, myBitmap.width, myBitmap.height, true)

                val rotatedBitmap = Bitmap.createBitmap(
                    scaledbmp, 0, 0, scaledbmp.width, scaledbmp.height, matrix, true
                )
                bpaths.add(rotatedBitmap)

            }
            return null
        }

        /**
         * Same three-second wait, then the grid moves to the bitmap adapter over the refilled
         * bpaths.
         */
        override fun onPostExecute(result: Void?) {
            runOnUiThread {
                val obj = object : Thread() {
                    override fun run() {
                        try {
                            Thread.sleep(3000)
                        } catch (e: InterruptedException) {
                            // the result is shown in finally either way
                        } finally {
                            runOnUiThread {
                                download!!.dismiss()
                                Toast.makeText(
                                    this@MultipleFlipActivity,
                                    "Flip Rotate Image Done",
                                    Toast.LENGTH_SHORT
                                ).show()

                                convertImageAdapter = null
                                recycler_view!!.adapter =
                                    MultipleFliperBitmapAdapter(this@MultipleFlipActivity, bpaths)
                            }
                        }
                    }
                }
                obj.start()
            }


        }

    }

    /**
     * Toggles a horizontal mirror: odd clicks produce mirrored copies of the source files and even
     * clicks produce plain copies.
     */
    inner class FlipHorizontallyImage(
        var context: Context,
        var imageList: ArrayList<String>

    ) : AsyncTask<Void?, Void?, Void?>() {
        var download: Dialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            download = Dialog(this@MultipleFlipActivity)
            download!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            download!!.setContentView(R.layout.downloadprogress2)
            download!!.setCanceledOnTouchOutside(false)
            download!!.setCancelable(false)
            var animation =
                download!!.findViewById<LottieAnimationView>(R.id.progress)
            animation.playAnimation()
            animation.loop(true)
            animation.setSpeed(2f)
            download!!.show()
        }

        /**
         * flip_hori is flipped before the images are processed, so the next click takes the other
         * branch whatever this one produced.
         */
        override fun doInBackground(vararg p0: Void?): Void? {

            if(!flip_hori)
            {
                flip_hori=true
                for (m in 0..paths.size-1) {


                    val options = BitmapFactory.Options()
                    val photo = BitmapFactory.decodeFile(paths[m], options)
                    val matrix = Matrix()
                    // A scale of -1 on x mirrors left to right; createBitmap moves the result back
                    // into place, so the output keeps the source width and height.
                    matrix.preScale(-1.0f, +1.0f)
                    val mirror: Bitmap = Bitmap.createBitmap(
                        photo,
                        0,
                        0,
                        photo.width,
                        photo.height,
                        matrix,
                        true
                    )

                    bpaths.add(mirror)


                }

            }else
            {flip_hori=false
                for (m in 0..paths.size - 1) {


                    val options = BitmapFactory.Options()
                    val photo = BitmapFactory.decodeFile(paths[m], options)
                    val matrix = Matrix()
                    // A scale of 1 on both axes leaves the image unchanged, so this branch
                    // restores the source images as they were picked.
                    matrix.preScale(+1.0f, +1.0f)
                    val mirror: Bitmap = Bitmap.createBitmap(
                        photo,
                        0,
                        0,
                        photo.width,
                        photo.height,
                        matrix,
                        true
                    )

                    bpaths.add(mirror)


                }

            }

            return null
        }

        /**
         * Same three-second wait and adapter switch as the rotate tasks, with its own message.
         */
        override fun onPostExecute(result: Void?) {
            runOnUiThread {
                val obj = object : Thread() {
                    override fun run() {
                        try {
                            Thread.sleep(3000)
                        } catch (e: InterruptedException) {
                            // the result is shown in finally either way
                        } finally {
                            runOnUiThread {
                                download!!.dismiss()
                                Toast.makeText(
                                    this@MultipleFlipActivity,
                                    "Flip Image Done",
                                    Toast.LENGTH_SHORT
                                ).show()

                                convertImageAdapter = null
                                recycler_view!!.adapter =
                                    MultipleFliperBitmapAdapter(this@MultipleFlipActivity, bpaths)
                            }
                        }
                    }
                }
                obj.start()
            }


        }

    }

    /**
     * Toggle state for each mirror direction, both starting false; they are independent of each
     * other and of degree.
     */
    var flip_hori: Boolean = false
    var flip_ver: Boolean = false

    /**
     * Toggles a vertical mirror in the same way as the horizontal task, using flip_ver as its
     * switch.
     */
    inner class FlipVerticallyImage(
        var context: Context,
        var imageList: ArrayList<String>

    ) : AsyncTask<Void?, Void?, Void?>() {
        var download: Dialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            download = Dialog(this@MultipleFlipActivity)
            download!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            download!!.setContentView(R.layout.downloadprogress2)
            download!!.setCanceledOnTouchOutside(false)
            download!!.setCancelable(false)
            var animation =
                download!!.findViewById<LottieAnimationView>(R.id.progress)
            animation.playAnimation()
            animation.loop(true)
            animation.setSpeed(2f)
            download!!.show()
        }

        override fun doInBackground(vararg p0: Void?): Void? {

            if (!flip_ver) {
                flip_ver = true
                for (m in 0..paths.size - 1) {


                    val options = BitmapFactory.Options()
                    val photo = BitmapFactory.decodeFile(paths[m], options)
                    val matrix = Matrix()
                    // A scale of -1 on y turns each image upside down while keeping its width and
                    // height.
                    matrix.preScale(+1.0f, -1.0f)
                    val mirror: Bitmap = Bitmap.createBitmap(
                        photo,
                        0,
                        0,
                        photo.width,
                        photo.height,
                        matrix,
                        true
                    )

                    bpaths.add(mirror)


                }

            } else {
                flip_ver = false
                for (m in 0..paths.size - 1) {


                    val options = BitmapFactory.Options()
                    val photo = BitmapFactory.decodeFile(paths[m], options)
                    val matrix = Matrix()
                    // Identity scale, so the second click brings the source images back
                    // unmirrored.
                    matrix.preScale(+1.0f, +1.0f)
                    val mirror: Bitmap = Bitmap.createBitmap(
                        photo,
                        0,
                        0,
                        photo.width,
                        photo.height,
                        matrix,
                        true
                    )

                    bpaths.add(mirror)


                }

            }
            return null
        }

        /**
         * Same three-second wait and adapter switch as the other edit tasks.
         */
        override fun onPostExecute(result: Void?) {
            runOnUiThread {
                val obj = object : Thread() {
                    override fun run() {
                        try {
                            Thread.sleep(3000)
                        } catch (e: InterruptedException) {
                            // the result is shown in finally either way
                        } finally {
                            runOnUiThread {
                                download!!.dismiss()
                                Toast.makeText(
                                    this@MultipleFlipActivity,
                                    "Flip Image Done",
                                    Toast.LENGTH_SHORT
                                ).show()

                                convertImageAdapter = null
                                recycler_view!!.adapter =
                                    MultipleFliperBitmapAdapter(this@MultipleFlipActivity, bpaths)
                            }
                        }
                    }
                }
                obj.start()
            }


        }

    }


    /**
     * Width of the anchored adaptive banner in dp, taken from the container's laid-out width
     * divided by screen density.
     */
    private val adSize: AdSize
        private get() {
            val display = getWindowManager().defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = adContainerView!!.width.toFloat()
            // Before layout the container width is 0, so the full screen width is used: 1080
            // pixels at density 2.625 gives 411 dp.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }


    companion object {
        /**
         * Request code shared by every picker launch and checked in onActivityResult.
         */
        const val PICK_IMAGE = 101
    }


}
