/*
 * Lets the user pick one image, edit it with flips, quarter-turn rotations, cropping, filters and
 * two-image layouts, and save the result as a JPEG under DCIM. The mutable field bitmap carries
 * the current edited image. Each tool reads it, builds a result, shows that in image and assigns
 * it back, while original keeps the picked image for the layouts. Each editing tool checks bitmap
 * first and, while it is null, only offers a dialog that starts ImagesActivity with PICK_IMAGE;
 * onActivityResult decodes the returned file. Saving runs CreateFlipImage off the main thread,
 * behind an interstitial when ads are on, and a stored "status" flag read through SubscribePerf
 * turns every ad call off.
 */
package com.ValteRix.flipimagemirrorimage.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapFactory.Options
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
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

import androidx.appcompat.app.AppCompatActivity

import com.ValteRix.flipimagemirrorimage.R
import com.ValteRix.flipimagemirrorimage.gallery.ImagesActivity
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
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File
import java.io.FileOutputStream
import java.util.Random

import net.alhazmy13.imagefilter.ImageFilter

/**
 * Warnings are suppressed because the class relies on deprecated platform calls such as AsyncTask,
 * startActivityForResult, getExternalStoragePublicDirectory and Display.getMetrics.
 */
@Suppress("DEPRECATION")
class SingleFlipActivity : AppCompatActivity() {
    /**
     * Interstitial ready to show, or null. This class only ever clears it, after it shows or fails
     * to show, and every load passes this activity to FlipInterstitialLoadCallback.
     */
    var mInterstitialAd: InterstitialAd? = null
	var notxt: TextView? = null
	/**
	 * Current edited image, shared by every tool, the dialogs and the save task. It is null until
	 * an image is picked, and each edit assigns its result here.
	 */
	var bitmap: Bitmap? = null
	/**
	 * The picked image as decoded, set only in onActivityResult. icon2 and icon3 place it first,
	 * next to the edited bitmap.
	 */
	var original: Bitmap? = null
	var image: ImageView? = null
	var attach: LottieAnimationView? = null
	var noimage: LottieAnimationView? = null
	var flipvertical: ImageView? = null
	var fliphorizontal: ImageView? = null
	var gallery: ImageView? = null
	var save: ImageView? = null
	var back: ImageView? = null
	var rotate1: ImageView? = null
	var rotate2: ImageView? = null
	var filter: FloatingActionButton? = null
	var crop: FloatingActionButton? = null
	var attachlayout: RelativeLayout? = null
	/**
	 * Latest result of a filter thumbnail in the filter dialog; bitmap is pointed at the same
	 * object right after.
	 */
	var filterbitmap: Bitmap? = null
	var icon1: ImageView? = null
	var icon2: ImageView? = null
	var icon3: ImageView? = null
	var mAdView: AdView? = null
	/**
	 * True when the stored "status" flag is set. Then no banner or interstitial is loaded, the
	 * lifecycle methods leave the banner alone and saves run straight away.
	 */
	var adsstatus = false
	/**
	 * Parent of the banner. It is only looked up when ads are on, so adSize must not be read
	 * otherwise.
	 */
	private var adContainerView: FrameLayout? = null
	/**
	 * Runs the save behind an interstitial when one is ready: the ad is shown and the JPEG write
	 * waits for the dismiss or show-failure callback. With no ad ready it requests one for later
	 * and saves at once, so a save still happens when no ad has loaded.
	 */
	fun displayInterstitial() {
		if (mInterstitialAd != null) {
			mInterstitialAd!!.show(this@SingleFlipActivity)
			mInterstitialAd!!.setFullScreenContentCallback(object :
				FullScreenContentCallback() {
				// After the ad is dismissed, a new interstitial is requested and the save runs.
				// The image is written only once the ad is closed or has failed to show.
				override fun onAdDismissedFullScreenContent() {
					// The next interstitial is requested before the save starts, so a later save
					// can show an ad again.
					val adRequest = AdRequest.Builder().build()
					InterstitialAd.load(
						this@SingleFlipActivity,
						getResources().getString(R.string.intrestial),
						adRequest,
						FlipInterstitialLoadCallback(this@SingleFlipActivity)
					)
					// Both branches build the same folder, DCIM/Flip Images, and a file name from
					// the current time in milliseconds, then start the write task.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						val dirPath: String =
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
								.toString()
						val files = File("$dirPath/Flip Images")
						val imageName = String.format("%d.jpg", System.currentTimeMillis())
						if (!files.mkdirs()) {
							files.mkdirs()
						}
						val os = CreateFlipImage(
							this@SingleFlipActivity,
							files.absolutePath.toString(),
							imageName
						)
						// The task reads the activity's bitmap field only when its background step
						// runs, so the file gets whatever bitmap holds at that moment.
						os.execute()
					} else {
						val dirPath: String =
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
								.toString()
						val files = File("$dirPath/Flip Images")
						val imageName = String.format("%d.jpg", System.currentTimeMillis())
						if (!files.mkdirs()) {
							files.mkdirs()
						}
						val os = CreateFlipImage(
							this@SingleFlipActivity,
							files.absolutePath.toString(),
							imageName
						)
						os.execute()
					}
				}

				// An ad that cannot show is dropped and the save runs as after a dismissal.
				override fun onAdFailedToShowFullScreenContent(adError: AdError) {
					super.onAdFailedToShowFullScreenContent(adError)
					mInterstitialAd = null
					onAdDismissedFullScreenContent()
				}

				override fun onAdShowedFullScreenContent() {
					// A shown interstitial cannot be shown a second time, so the reference is
					// dropped here; the save itself waits for the dismiss callback.
					mInterstitialAd = null
				}
			})
		} else {
			// No ad is ready: one is requested for the next save, and the image is written right
			// away without an ad.
			val adRequest = AdRequest.Builder().build()
			InterstitialAd.load(
				this@SingleFlipActivity,
				getResources().getString(R.string.intrestial),
				adRequest,
				FlipInterstitialLoadCallback(this@SingleFlipActivity))
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				val dirPath: String =
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
						.toString()
				val files = File("$dirPath/Flip Images")
				val imageName = String.format("%d.jpg", System.currentTimeMillis())
				if (!files.mkdirs()) {
					files.mkdirs()
				}
				val os = CreateFlipImage(
					this@SingleFlipActivity,
					files.absolutePath.toString(),
					imageName
				)
				os.execute()
			} else {
				val dirPath: String =
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
						.toString()
				val files = File("$dirPath/Flip Images")
				val imageName = String.format("%d.jpg", System.currentTimeMillis())
				if (!files.mkdirs()) {
					files.mkdirs()
				}
				val os = CreateFlipImage(
					this@SingleFlipActivity,
					files.absolutePath.toString(),
					imageName
				)
				os.execute()
			}
		}
	}

	/**
	 * Writes bitmap to despath/name as a JPEG on a worker thread while a blocking progress
	 * animation plays. failed is set when the write throws, and after the write the task hands
	 * itself to SaveDelayThread.
	 */
	inner class CreateFlipImage(
		var context: Context,
		var despath: String,
		var name: String
	) : AsyncTask<Void?, Void?, Void?>() {
		var download: Dialog? = null
		var failed = false
		/**
		 * Runs on the main thread before the write. The dialog ignores back presses and outside
		 * taps, so the user cannot reach the tools while the file is written.
		 */
		override fun onPreExecute() {
			super.onPreExecute()
			download = Dialog(this@SingleFlipActivity)
			download!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
			download!!.setContentView(R.layout.downloadprogress)
			download!!.setCanceledOnTouchOutside(false)
			download!!.setCancelable(false)
			val view = download!!.findViewById<LottieAnimationView>(R.id.progress)
			view.playAnimation()
			view.loop(true)
			view.setSpeed(2.0f)
			download!!.show()
		}

		/**
		 * Runs on a worker thread. A file already at the path is deleted first; with a clock-based
		 * name this only matters for two saves in the same millisecond. If bitmap has become null,
		 * the !! throws inside the try and is recorded in failed like an I/O error.
		 */
		override fun doInBackground(vararg p0: Void?): Void? {
			val file = File(despath, name)
			if (file.exists()) {
				file.delete()
			}
			try {
				val fileOutputStream = FileOutputStream(file)
				// Quality 100 is the highest JPEG setting, so this file is larger than the
				// quality-90 files SaveImage writes.
				bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
				fileOutputStream.flush()
				fileOutputStream.close()
			} catch (e: Exception) {
				e.printStackTrace()
				failed = true
			}
			return null
		}

		override fun onPostExecute(aVoid: Void?) {
			// SaveDelayThread closes the dialog, reports the location and opens the gallery.
			SaveDelayThread(this@SingleFlipActivity, this).start()
		}
	}

	/**
	 * The banner is destroyed only when ads are on and it exists. mAdView stays null until the
	 * callback posted in onCreate has run, and any exception here is swallowed.
	 */
	override fun onDestroy() {
		super.onDestroy()
		try {
			if (!adsstatus) {
				if (mAdView != null) {
					mAdView!!.destroy()
				}
			}
		} catch (unused: Exception) {
		}
	}

	/**
	 * The banner is paused before the superclass pause, the reverse of the order onResume uses.
	 */
	override fun onPause() {
		try {
			if (!adsstatus) {
				if (mAdView != null) {
					mAdView!!.pause()
				}
			}
		} catch (unused: Exception) {
		}
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
		try {
			if (!adsstatus) {
				if (mAdView != null) {
					mAdView!!.resume()
				}
			}
		} catch (unused: Exception) {
		}
	}

	/**
	 * Computes the width for an anchored adaptive banner in dp, as the container width in pixels
	 * divided by the screen density. It must run after layout, which the post in onCreate
	 * guarantees.
	 */
	private val adSize: AdSize
		get() {
			val display = windowManager.defaultDisplay
			val outMetrics = DisplayMetrics()
			display.getMetrics(outMetrics)
			val density = outMetrics.density
			var adWidthPixels = adContainerView!!.width.toFloat()
			// fall back to the screen width if the container is not laid out yet
			if (adWidthPixels == 0f) {
				adWidthPixels = outMetrics.widthPixels.toFloat()
			}
			// The result is truncated to whole dp: 1080 px at density 3.0 gives 360, and 1080 px
			// at density 2.75 gives 392.
			val adWidth = (adWidthPixels / density).toInt()
			return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
		}

	/**
	 * Order matters here. SubscribePerf.init runs before readbool, adContainerView is assigned
	 * before post is called on it, and AttachUi runs last, after setContentView has inflated its
	 * layout.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.singleflipactivity)

		// Placeholder shown where the banner goes. It is hidden when ads are off, or once a banner
		// has loaded.
		val adstxt = findViewById<View>(R.id.adstxt)
		SubscribePerf.init(this)
		// readbool gets false as its default, and the !! throws if it returns null.
		adsstatus = SubscribePerf.readbool("status", false)!!
		if (adsstatus) {
			adstxt.visibility = View.GONE
		} else {
			// The initialization callback is empty, and the loads below do not wait for it.
			MobileAds.initialize(this@SingleFlipActivity) { initializationStatus -> }
			adContainerView = findViewById(R.id.ad_view_container)
			// Since we're loading the banner based on the adContainerView size, we need
			// to wait until this view is laid out before we can get the width.
			adContainerView!!.post {
				mAdView = AdView(this@SingleFlipActivity)
				mAdView!!.adUnitId = getString(R.string.banner)
				// removeAllViews leaves the new AdView as the container's only child.
				adContainerView!!.removeAllViews()
				adContainerView!!.addView(mAdView)
				// The ad size has to be set before loadAd. The listener is attached after the load
				// has started and only reacts to a successful load.
				mAdView!!.setAdSize(adSize)
				val adRequest = AdRequest.Builder().build()
				mAdView!!.loadAd(adRequest)
				mAdView!!.adListener = object : AdListener() {
					override fun onAdLoaded() {
						adstxt.visibility = View.GONE
					}

					override fun onAdClicked() {}

					override fun onAdClosed() {}

					override fun onAdFailedToLoad(adError: LoadAdError) {}

					override fun onAdOpened() {}
				}
			}
		}

		// This is the first interstitial request, so an ad may be ready by the time the user
		// saves.
		if (!adsstatus) {
			val adRequest = AdRequest.Builder().build()
			InterstitialAd.load(
				this@SingleFlipActivity,
				getResources().getString(R.string.intrestial),
				adRequest,
				FlipInterstitialLoadCallback(this@SingleFlipActivity))
		}
		// The three icons form a mode selector. Each click gives the pressed icon its highlighted
		// drawable and resets the other two, and the first icon starts in the same state its own
		// click sets.
		icon1 = findViewById(R.id.icon1)
		icon2 = findViewById(R.id.icon2)
		icon3 = findViewById(R.id.icon3)
		icon1!!.setImageResource(R.drawable.icon33)
		icon2!!.setImageResource(R.drawable.icon2)
		icon3!!.setImageResource(R.drawable.icon1)
		// Shows bitmap unchanged in a preview dialog whose two buttons only dismiss it.
		icon1!!.setOnClickListener(View.OnClickListener {
			if (bitmap != null) {
				icon1!!.setImageResource(R.drawable.icon33)
				icon2!!.setImageResource(R.drawable.icon2)
				icon3!!.setImageResource(R.drawable.icon1)
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogimagecollege)
				dialog.setCanceledOnTouchOutside(false)
				dialog.setCancelable(false)
				val collegeImageView = dialog.findViewById<ImageView>(R.id.collegeImageView)
				val okay = dialog.findViewById<ImageView>(R.id.okay)
				okay.setOnClickListener(View.OnClickListener { dialog.dismiss() })
				val back = dialog.findViewById<ImageView>(R.id.back)
				back.setOnClickListener(View.OnClickListener { dialog.dismiss() })
				dialog.show()
				collegeImageView.setImageBitmap(bitmap)
			} else {
				// Attach prompt, repeated in the same form by every tool when no image is loaded.
				// It can be cancelled, and its button starts ImagesActivity for PICK_IMAGE, which
				// onActivityResult handles.
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogattachimage)
				dialog.setCanceledOnTouchOutside(true)
				dialog.setCancelable(true)
				val attach = dialog.findViewById<ImageView>(R.id.attach)
				attach.setOnClickListener(View.OnClickListener {
					startActivityForResult(Intent(this@SingleFlipActivity, ImagesActivity::class.java), PICK_IMAGE)
					dialog.dismiss()
				})
				dialog.show()
			}
		})
		// Side-by-side layout. The result replaces bitmap, so pressing it again joins original to
		// the already joined image and the width keeps growing.
		icon2!!.setOnClickListener(View.OnClickListener {
			if (bitmap != null) {
				icon1!!.setImageResource(R.drawable.icon3)
				icon2!!.setImageResource(R.drawable.icon22)
				icon3!!.setImageResource(R.drawable.icon1)
				// original is set only in onActivityResult. Whenever bitmap is non-null here, an
				// image was picked, so original is set too.
				combineImages(original!!, bitmap!!)
			} else {
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogattachimage)
				dialog.setCanceledOnTouchOutside(true)
				dialog.setCancelable(true)
				val attach = dialog.findViewById<ImageView>(R.id.attach)
				attach.setOnClickListener(View.OnClickListener {
					startActivityForResult(Intent(this@SingleFlipActivity, ImagesActivity::class.java), PICK_IMAGE)
					dialog.dismiss()
				})
				dialog.show()
			}
		})
		// Stacked layout. Like icon2 it stores its result in bitmap: with a 400x300 original, a
		// second press stacks the original on the 400x600 result and gives 400x900.
		icon3!!.setOnClickListener(View.OnClickListener {
			if (bitmap != null) {
				icon1!!.setImageResource(R.drawable.icon3)
				icon2!!.setImageResource(R.drawable.icon2)
				icon3!!.setImageResource(R.drawable.icon11)
				stackImages(original!!, bitmap!!)
			} else {
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogattachimage)
				dialog.setCanceledOnTouchOutside(true)
				dialog.setCancelable(true)
				val attach = dialog.findViewById<ImageView>(R.id.attach)
				attach.setOnClickListener(View.OnClickListener {
					startActivityForResult(Intent(this@SingleFlipActivity, ImagesActivity::class.java), PICK_IMAGE)
					dialog.dismiss()
				})
				dialog.show()
			}
		})
		// Both Lottie animations loop at double speed. onActivityResult hides noimage once a pick
		// arrives.
		notxt = findViewById<TextView>(R.id.notxt)
		attach = findViewById<LottieAnimationView>(R.id.attach)
		attach!!.playAnimation()
		attach!!.loop(true)
		attach!!.setSpeed(2.0f)
		noimage = findViewById<LottieAnimationView>(R.id.noimage)
		noimage!!.playAnimation()
		noimage!!.loop(true)
		noimage!!.setSpeed(2.0f)
		image = findViewById<ImageView>(R.id.image)
		flipvertical = findViewById<ImageView>(R.id.flipvertical)
		fliphorizontal = findViewById<ImageView>(R.id.fliphorizontal)
		rotate1 = findViewById<ImageView>(R.id.rotate1)
		rotate2 = findViewById<ImageView>(R.id.rotate2)
		gallery = findViewById<ImageView>(R.id.gallery)
		// Opens ScreenFlipGalley without expecting a result back.
		gallery!!.setOnClickListener(View.OnClickListener {
			startActivity(
				Intent(
					this@SingleFlipActivity,
					ScreenFlipGalley::class.java
				)
			)
		})
		back = findViewById<ImageView>(R.id.back)
		save = findViewById<ImageView>(R.id.save)
		back!!.setOnClickListener(View.OnClickListener { finish() })
		// With ads off the JPEG is written at once; with ads on, displayInterstitial decides
		// whether an ad comes first. With no image loaded, the attach prompt is offered instead.
		save!!.setOnClickListener(View.OnClickListener {
			if (bitmap != null) {
				if (adsstatus) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						val dirPath: String =
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
								.toString()
						val files = File("$dirPath/Flip Images")
						val imageName = String.format("%d.jpg", System.currentTimeMillis())
						if (!files.mkdirs()) {
							files.mkdirs()
						}
						val os = CreateFlipImage(this@SingleFlipActivity, files.absolutePath.toString(), imageName)
						os.execute()
					} else {
						val dirPath: String =
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
								.toString()
						val files = File("$dirPath/Flip Images")
						val imageName = String.format("%d.jpg", System.currentTimeMillis())
						if (!files.mkdirs()) {
							files.mkdirs()
						}
						val os = CreateFlipImage(this@SingleFlipActivity, files.absolutePath.toString(), imageName)
						os.execute()
					}
				} else {
					displayInterstitial()
				}
			} else {
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogattachimage)
				dialog.setCanceledOnTouchOutside(true)
				dialog.setCancelable(true)
				val attach = dialog.findViewById<ImageView>(R.id.attach)
				attach.setOnClickListener(View.OnClickListener {
					startActivityForResult(Intent(this@SingleFlipActivity, ImagesActivity::class.java), PICK_IMAGE)
					dialog.dismiss()
				})
				dialog.show()
			}
		})
		filter = findViewById<FloatingActionButton>(R.id.filter)
		crop = findViewById<FloatingActionButton>(R.id.crop)
		// Opens the filter dialog on a preview of bitmap; setFilterButtons wires its nineteen
		// thumbnails and its confirm button.
		filter!!.setOnClickListener(View.OnClickListener {
			if (bitmap != null) {
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogimagefilter)
				dialog.setCanceledOnTouchOutside(false)
				dialog.setCancelable(false)
				val filter = dialog.findViewById<ImageView>(R.id.filterimage)
				filter.setImageBitmap(bitmap)
				val filterbtn = dialog.findViewById<ImageView>(R.id.filter_btn)
				// bitmap is passed as it stands now, so every filter in this dialog starts from
				// the same image, not from the previous filter's output.
				setFilterButtons(bitmap, filter, filterbtn, dialog)
				val back = dialog.findViewById<ImageView>(R.id.back)
				back.setOnClickListener(View.OnClickListener { dialog.dismiss() })
				dialog.show()
			} else {
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogattachimage)
				dialog.setCanceledOnTouchOutside(true)
				dialog.setCancelable(true)
				val attach = dialog.findViewById<ImageView>(R.id.attach)
				attach.setOnClickListener(View.OnClickListener {
					startActivityForResult(Intent(this@SingleFlipActivity, ImagesActivity::class.java), PICK_IMAGE)
					dialog.dismiss()
				})
				dialog.show()
			}
		})
		// Crop dialog. Its crop button cuts out the selected area, writes it to Filter Images
		// through SaveImage and reads that file back as the new bitmap.
		crop!!.setOnClickListener(View.OnClickListener {
			if (bitmap != null) {
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogimagecrop)
				dialog.setCanceledOnTouchOutside(false)
				dialog.setCancelable(false)
				val cropImageView = dialog.findViewById<CropImageView>(R.id.cropImageView)
				cropImageView.setImageBitmap(bitmap)
				val back = dialog.findViewById<ImageView>(R.id.back)
				back.setOnClickListener(View.OnClickListener { dialog.dismiss() })
				val cropbtn = dialog.findViewById<ImageView>(R.id.crop_btn)
				cropbtn.setOnClickListener(View.OnClickListener {
					val bitmap2 = cropImageView.croppedImage
					cropImageView.setImageBitmap(bitmap2)
					// Reading the saved JPEG back makes bitmap match the stored file, including
					// its quality-90 compression.
					val path = SaveImage(bitmap2)
					// When the write failed there is nothing to read back, so the crop itself is kept.
					val bitmap = BitmapFactory.decodeFile(path, Options()) ?: bitmap2
					dialog.dismiss()
					image!!.setImageBitmap(bitmap)
					this@SingleFlipActivity.bitmap = null
					this@SingleFlipActivity.bitmap = bitmap
				})
				dialog.show()
			} else {
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogattachimage)
				dialog.setCanceledOnTouchOutside(true)
				dialog.setCancelable(true)
				val attach = dialog.findViewById<ImageView>(R.id.attach)
				attach.setOnClickListener(View.OnClickListener {
					startActivityForResult(Intent(this@SingleFlipActivity, ImagesActivity::class.java), PICK_IMAGE)
					dialog.dismiss()
				})
				dialog.show()
			}
		})
		// Rotates the current bitmap a quarter turn. createBitmap with a rotation matrix swaps the
		// sides, so 400x300 becomes 300x400.
		rotate1!!.setOnClickListener(View.OnClickListener {
			if (bitmap != null) {
				val matrix1 = Matrix()
				// Each click turns the bitmap already produced by earlier clicks a further 90 degrees.
				matrix1.postRotate(-90f)
				val scaledBitmap: Bitmap =
					Bitmap.createScaledBitmap(bitmap!!, bitmap!!.width, bitmap!!.height, true)
				val rotatedBitmap = Bitmap.createBitmap(
					scaledBitmap,
					0,
					0,
					scaledBitmap.width,
					scaledBitmap.height,
					matrix1,
					true
				)
				image!!.setImageBitmap(rotatedBitmap)
				bitmap = null
				bitmap = rotatedBitmap
			} else {
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogattachimage)
				dialog.setCanceledOnTouchOutside(true)
				dialog.setCancelable(true)
				val attach = dialog.findViewById<ImageView>(R.id.attach)
				attach.setOnClickListener(View.OnClickListener {
					startActivityForResult(Intent(this@SingleFlipActivity, ImagesActivity::class.java), PICK_IMAGE)
					dialog.dismiss()
				})
				dialog.show()
			}
		})
		// One click here after one click of rotate1 returns the image to its starting orientation
		// and size.
		rotate2!!.setOnClickListener(View.OnClickListener {
			if (bitmap != null) {
				val matrix1 = Matrix()
				// Each click turns 90 degrees the other way from rotate1.
				matrix1.postRotate(90f)
				val scaledBitmap: Bitmap =
					Bitmap.createScaledBitmap(bitmap!!, bitmap!!.width, bitmap!!.height, true)
				val rotatedBitmap = Bitmap.createBitmap(
					scaledBitmap,
					0,
					0,
					scaledBitmap.width,
					scaledBitmap.height,
					matrix1,
					true
				)
				image!!.setImageBitmap(rotatedBitmap)
				bitmap = null
				bitmap = rotatedBitmap
			} else {
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogattachimage)
				dialog.setCanceledOnTouchOutside(true)
				dialog.setCancelable(true)
				val attach = dialog.findViewById<ImageView>(R.id.attach)
				attach.setOnClickListener(View.OnClickListener {
					startActivityForResult(Intent(this@SingleFlipActivity, ImagesActivity::class.java), PICK_IMAGE)
					dialog.dismiss()
				})
				dialog.show()
			}
		})
		fliphorizontal!!.setOnClickListener(View.OnClickListener {
			if (bitmap != null) {
				// Every click mirrors the current bitmap, so a second click undoes the first.
				val mirror = Matrix()
				mirror.preScale(-1f, 1f)
				// The mirror matrix maps the bounds onto themselves, so width and height stay
				// unchanged.
				val flippedBitmap =
					Bitmap.createBitmap(bitmap!!, 0, 0, bitmap!!.width, bitmap!!.height, mirror, true)
				image!!.setImageBitmap(flippedBitmap)
				bitmap = null
				bitmap = flippedBitmap
			} else {
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogattachimage)
				dialog.setCanceledOnTouchOutside(true)
				dialog.setCancelable(true)
				val attach = dialog.findViewById<ImageView>(R.id.attach)
				attach.setOnClickListener(View.OnClickListener {
					startActivityForResult(Intent(this@SingleFlipActivity, ImagesActivity::class.java), PICK_IMAGE)
					dialog.dismiss()
				})
				dialog.show()
			}
		})
		flipvertical!!.setOnClickListener(View.OnClickListener {
			if (bitmap != null) {
				// Like the horizontal flip, every click mirrors the current bitmap.
				val mirror = Matrix()
				// A scale of -1 on y mirrors the image top to bottom.
				mirror.preScale(1f, -1f)
				val flippedBitmap =
					Bitmap.createBitmap(bitmap!!, 0, 0, bitmap!!.width, bitmap!!.height, mirror, true)
				image!!.setImageBitmap(flippedBitmap)
				bitmap = null
				bitmap = flippedBitmap
			} else {
				val dialog = Dialog(this@SingleFlipActivity)
				val window: Window? = dialog.getWindow()
				window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.setContentView(R.layout.dialogattachimage)
				dialog.setCanceledOnTouchOutside(true)
				dialog.setCancelable(true)
				val attach = dialog.findViewById<ImageView>(R.id.attach)
				attach.setOnClickListener(View.OnClickListener {
					startActivityForResult(Intent(this@SingleFlipActivity, ImagesActivity::class.java), PICK_IMAGE)
					dialog.dismiss()
				})
				dialog.show()
			}
		})
		AttachUi()
	}

	/**
	 * Makes the whole empty-state area a shortcut to ImagesActivity for PICK_IMAGE. Unlike the
	 * tools, it does not check whether an image is already loaded, so a new pick replaces the
	 * current edit.
	 */
	fun AttachUi() {
		attachlayout = findViewById<RelativeLayout>(R.id.attachlayout)
		attachlayout!!.setOnClickListener(View.OnClickListener {
			startActivityForResult(Intent(this@SingleFlipActivity, ImagesActivity::class.java), PICK_IMAGE)
		})
	}

	/**
	 * Only a successful PICK_IMAGE result is used, so a cancelled pick leaves bitmap and original
	 * as they were. The picked file is decoded at full size with default options.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (resultCode == RESULT_OK && requestCode == PICK_IMAGE) {
			if (data == null) {
				return
			}
			// A missing "path" extra becomes the text "null", which decodes to no bitmap. bitmap
			// then becomes null, and the tools go back to offering the attach prompt.
			val path = data.getStringExtra("path")
			noimage!!.visibility = View.GONE
			notxt!!.visibility = View.GONE
			val options = Options()
			bitmap = BitmapFactory.decodeFile(path.toString(), options)
			image!!.setImageBitmap(bitmap)
			// original keeps the picked bitmap. Combines use it as the first image while
			// bitmap holds the edited one.
			original = bitmap
		}
	}

	/**
	 * Binds nineteen filter thumbnails. Each applies its filter to bit, the image passed in when
	 * the dialog opened, shows the result in the preview and stores it in filterbitmap and bitmap.
	 * Filters chosen in turn never stack; the last one tapped wins.
	 */
	fun setFilterButtons(bit: Bitmap?, filter: ImageView, filterbtn: ImageView, filterDia: Dialog) {
		val i1 = filterDia.findViewById<ImageView>(R.id.i1)
		val i2 = filterDia.findViewById<ImageView>(R.id.i2)
		val i3 = filterDia.findViewById<ImageView>(R.id.i3)
		val i4 = filterDia.findViewById<ImageView>(R.id.i4)
		val i5 = filterDia.findViewById<ImageView>(R.id.i5)
		val i6 = filterDia.findViewById<ImageView>(R.id.i6)
		val i7 = filterDia.findViewById<ImageView>(R.id.i7)
		val i8 = filterDia.findViewById<ImageView>(R.id.i8)
		val i9 = filterDia.findViewById<ImageView>(R.id.i9)
		val i10 = filterDia.findViewById<ImageView>(R.id.i10)
		val i11 = filterDia.findViewById<ImageView>(R.id.i11)
		val i12 = filterDia.findViewById<ImageView>(R.id.i12)
		val i13 = filterDia.findViewById<ImageView>(R.id.i13)
		val i14 = filterDia.findViewById<ImageView>(R.id.i14)
		val i15 = filterDia.findViewById<ImageView>(R.id.i15)
		val i16 = filterDia.findViewById<ImageView>(R.id.i16)
		val i17 = filterDia.findViewById<ImageView>(R.id.i17)
		val i18 = filterDia.findViewById<ImageView>(R.id.i18)
		val i19 = filterDia.findViewById<ImageView>(R.id.i19)
		// bitmap already holds the filtered image before the confirm button is pressed. Closing
		// the dialog with back keeps that bitmap, but the main view still shows the earlier image.
		i1.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap = ImageFilter.applyFilter(bit, ImageFilter.Filter.GRAY)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i2.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.RELIEF)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i3.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.AVERAGE_BLUR, 50)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i4.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.OIL)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i5.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.NEON)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i6.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.PIXELATE, 50)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i7.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.TV)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i8.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.INVERT)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i9.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.BLOCK)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i10.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.OLD)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i11.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.SHARPEN)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i12.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(
					bit, ImageFilter.Filter.LIGHT,
					50,
					50,
					45
				)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i13.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.LOMO)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i14.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.HDR)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i15.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.GAUSSIAN_BLUR)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i16.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.SOFT_GLOW)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i17.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.SKETCH)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i18.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.MOTION_BLUR)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		i19.setOnClickListener(View.OnClickListener {
			filterbitmap = null
			filterbitmap =
				ImageFilter.applyFilter(bit, ImageFilter.Filter.GOTHAM)
			filter.setImageBitmap(filterbitmap)
			bitmap = null
			bitmap = filterbitmap
		})
		// Saves the chosen result through SaveImage and shows the reloaded file. If no thumbnail
		// was tapped, bitmap is still the image the dialog opened with, and that is what gets
		// saved.
		filterbtn.setOnClickListener(View.OnClickListener {
			val path = SaveImage(bitmap!!)
			// When the write failed there is nothing to read back, so the filtered bitmap is kept.
			val bitmap = BitmapFactory.decodeFile(path, Options()) ?: this@SingleFlipActivity.bitmap
			filterDia.dismiss()
			image!!.setImageBitmap(bitmap)
			this@SingleFlipActivity.bitmap = null
			this@SingleFlipActivity.bitmap = bitmap
		})
	}

	/**
	 * Writes finalBitmap as a quality-90 JPEG into DCIM/Filter Images under an unused random name
	 * and returns the path. A write error is only printed and the path is still returned, so
	 * callers must allow for a file that cannot be decoded.
	 */
	private fun SaveImage(finalBitmap: Bitmap): String {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			val dirPath: String =
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
					.toString()
			val myDir = File("$dirPath/Filter Images/")
			myDir.mkdirs()
			myDir.mkdirs()
			// The name holds a random number from 0 to 19999; a name already taken is drawn again,
			// so an earlier image is never replaced.
			val fname = "Image-" + Random().nextInt(20000) + ".jpg"
			var file = File(myDir, fname)
			while (file.exists()) file = File(myDir, "Image-" + Random().nextInt(20000) + ".jpg")
			try {
				val out: FileOutputStream = FileOutputStream(file)
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
				out.flush()
				out.close()
			} catch (e: Exception) {
				e.printStackTrace()
			}
			return file.absolutePath.toString()
		} else {
			val dirPath: String =
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
					.toString()
			val myDir = File("$dirPath/Filter Images/")
			myDir.mkdirs()
			myDir.mkdirs()
			val fname = "Image-" + Random().nextInt(20000) + ".jpg"
			var file = File(myDir, fname)
			while (file.exists()) file = File(myDir, "Image-" + Random().nextInt(20000) + ".jpg")
			try {
				val out: FileOutputStream = FileOutputStream(file)
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
				out.flush()
				out.close()
			} catch (e: Exception) {
				e.printStackTrace()
			}
			return file.absolutePath.toString()
		}
	}

	/**
	 * Draws c at the left edge and s from c's right edge onward on one ARGB canvas, stores the
	 * result in bitmap and previews it in a dialog whose two buttons only dismiss it.
	 */
	fun combineImages(c: Bitmap, s: Bitmap) {
		val dialog = Dialog(this@SingleFlipActivity)
		val window: Window? = dialog.getWindow()
		window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog.setContentView(R.layout.dialogimagecollege)
		dialog.setCanceledOnTouchOutside(false)
		dialog.setCancelable(false)
		val collegeImageView = dialog.findViewById<ImageView>(R.id.collegeImageView)
		val okay = dialog.findViewById<ImageView>(R.id.okay)
		okay.setOnClickListener(View.OnClickListener { dialog.dismiss() })
		val back = dialog.findViewById<ImageView>(R.id.back)
		back.setOnClickListener(View.OnClickListener { dialog.dismiss() })
		dialog.show()
		var cs: Bitmap
		// The canvas width depends on which of the two bitmaps is wider, and its height is the
		// taller one's.
		if (c.width > s.width) {
			cs = Bitmap.createBitmap(
				c.width + s.width,
				Math.max(c.height, s.height),
				Bitmap.Config.ARGB_8888
			)
		} else {
			cs = Bitmap.createBitmap(
				s.width + s.width,
				Math.max(c.height, s.height),
				Bitmap.Config.ARGB_8888
			)
		}
		val comboImage = Canvas(cs)
		comboImage.drawBitmap(c, 0f, 0f, null)
		comboImage.drawBitmap(s, c.width.toFloat(), 0f, null)
		bitmap = null
		bitmap = cs
		collegeImageView.setImageBitmap(bitmap)
	}

	/**
	 * Draws c at the top and s beneath it, both left-aligned, stores the result in bitmap and
	 * previews it in a dialog whose two buttons only dismiss it.
	 */
	fun stackImages(c: Bitmap, s: Bitmap) {
		val dialog = Dialog(this@SingleFlipActivity)
		val window: Window? = dialog.getWindow()
		window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog.setContentView(R.layout.dialogimagecollege)
		dialog.setCanceledOnTouchOutside(false)
		dialog.setCancelable(false)
		val collegeImageView = dialog.findViewById<ImageView>(R.id.collegeImageView)
		val okay = dialog.findViewById<ImageView>(R.id.okay)
		okay.setOnClickListener(View.OnClickListener { dialog.dismiss() })
		val back = dialog.findViewById<ImageView>(R.id.back)
		back.setOnClickListener(View.OnClickListener { dialog.dismiss() })
		dialog.show()
		// The canvas is as wide as the wider image and as high as both, stacked one above the other.
		val cs: Bitmap = Bitmap.createBitmap(
			Math.max(c.width, s.width), c.height + s.height,
			Bitmap.Config.ARGB_8888
		)
		// Example: a 400x300 c over a 500x200 s gives a 500x500 canvas, and the 100-pixel strip to
		// the right of c stays transparent.
		val canvas = Canvas(cs)
		canvas.drawBitmap(c, 0f, 0f, Paint())
		// The second image is drawn at y equal to c's height, below the first image drawn at the
		// top.
		canvas.drawBitmap(s, 0f, c.height.toFloat(), Paint())

		bitmap = null
		bitmap = cs
		collegeImageView.setImageBitmap(bitmap)
	}

	companion object {
		/**
		 * Request code sent with every ImagesActivity launch and matched in onActivityResult.
		 */
		const val PICK_IMAGE = 101
	}
}
