/*
 * Robolectric tests for MultipleFlipActivity in native graphics mode, so real bitmaps are decoded,
 * edited and read back. png writes a 64x32 PNG split into four colour quadrants under Pictures, so
 * a single pixel shows which way an image was flipped or turned. Images arrive either through a
 * real MultiImagesActivity run or through a result delivered straight to the activity. edit runs a
 * tool, waits for its progress dialog to close and returns the adapter's bitmaps. Saves are
 * checked in DCIM/Flip Images.
 */
package com.ValteRix.flipimagemirrorimage

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ValteRix.flipimagemirrorimage.adapter.MultipleFliperAdapter
import com.ValteRix.flipimagemirrorimage.adapter.MultipleFliperBitmapAdapter
import com.ValteRix.flipimagemirrorimage.gallery.MultiImagesActivity
import com.ValteRix.flipimagemirrorimage.peref.SubscribePerf
import com.ValteRix.flipimagemirrorimage.ui.MultipleFlipActivity
import com.ValteRix.flipimagemirrorimage.ui.ScreenFlipGalley
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MultipleEditTest {
    private val out = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Flip Images")

    private fun png(name: String): String {
        val b = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)
        for (x in 0 until 64) for (y in 0 until 32)
            // Quadrants: red top-left, green top-right, blue bottom-left, white bottom-right.
            // Pixel (2, 2) starts red, turns green after a left-right flip and blue after an
            // up-down flip.
            b.setPixel(x, y, if (y < 16) (if (x < 32) Color.RED else Color.GREEN) else (if (x < 32) Color.BLUE else Color.WHITE))
        val f = File(Environment.getExternalStorageDirectory(), "Pictures/$name").apply { parentFile!!.mkdirs() }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.path
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun grid(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * With no id the whole cell is clicked, which is how MultiImagesActivity marks a path; with an
     * id, only that child view is clicked.
     */
    private fun tap(a: Activity, pos: Int, id: Int? = null) {
        idle()
        val item = grid(a).findViewHolderForAdapterPosition(pos)!!.itemView
        (if (id == null) item else item.findViewById<View>(id)).performClick()
        idle()
    }

    private fun edit(a: MultipleFlipActivity, id: Int, toast: String): List<Bitmap> {
        a.findViewById<View>(id).performClick()
        val d = ShadowDialog.getLatestDialog()
        // The progress view shows that the dialog on screen is the tool's progress dialog and not
        // some other one.
        assertTrue(d.isShowing && d.findViewById<View>(R.id.progress) != null)
        waitFor(20000) { !d.isShowing }
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        // The bitmap adapter is cast here, while the path adapter is cast before any edit, so this
        // cast is only used after a tool has run.
        return (grid(a).adapter as MultipleFliperBitmapAdapter).imageList!!
    }

    private fun start(status: Boolean): MultipleFlipActivity {
        SubscribePerf.init(RuntimeEnvironment.getApplication())
        SubscribePerf.writebool("status", status)
        return Robolectric.buildActivity(MultipleFlipActivity::class.java).setup().get()
    }

    @Test
    fun attachRemoveFlipAndSaveWritesTheEditedJpegsThenOpensTheGallery() {
        listOf("a.png", "b.png", "c.png").forEach { png(it) }
        val a = start(false)
        a.findViewById<View>(R.id.attachlayout).performClick()
        val req = shadowOf(a).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(MultiImagesActivity::class.java, req.intent).setup().get()
        for (i in 0..2) tap(picker, i)
        picker.findViewById<View>(R.id.done).performClick()
        // The picker's own result code and intent are passed back, so the test covers the "path"
        // list that the picker really builds.
        shadowOf(a).receiveResult(req.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(3, grid(a).adapter!!.itemCount)
        tap(a, 1, R.id.circle)
        assertEquals(listOf("a.png", "c.png"), (grid(a).adapter as MultipleFliperAdapter).imageList!!.map { File(it).name })
        val flipped = edit(a, R.id.fliphorizontal, "Flip Image Done")
        // Two images remain, and the red (2, 2) of a.png is now green, which matches a left-right
        // flip.
        assertEquals(listOf(2, Color.GREEN), listOf(flipped.size, flipped[0].getPixel(2, 2)))
        a.findViewById<View>(R.id.save).performClick()
        waitFor(20000) { ShadowToast.getTextOfLatestToast() == "Image Saved Successfully\nLocation :${out.absolutePath}/" }
        assertEquals(ScreenFlipGalley::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val files = out.listFiles()!!
        assertEquals(2, files.count { it.name.endsWith(".jpg") })
        // Both saved images were flipped, so whichever file comes first should be mostly green at
        // (8, 8); the ranges allow for JPEG loss.
        val px = BitmapFactory.decodeFile(files[0].path).getPixel(8, 8)
        assertTrue(Color.green(px) > 200 && Color.red(px) < 60 && Color.blue(px) < 60)
    }

    @Test
    fun flipsAndRotationsEditEverySourceImageAndARemovalAfterwardsLeavesTheSave() {
        val a = start(true)
        a.findViewById<View>(R.id.attachlayout).performClick()
        val req = shadowOf(a).nextStartedActivityForResult
        // receiveResult hands two fresh PNG paths to the activity under "path" without running
        // MultiImagesActivity.
        shadowOf(a).receiveResult(req.intent, RESULT_OK, Intent().putStringArrayListExtra("path", arrayListOf(png("a.png"), png("b.png"))))
        // Index 1 is b.png; an up-down flip brings its blue bottom-left quadrant to the top-left.
        assertEquals(Color.BLUE, edit(a, R.id.flipvertical, "Flip Image Done")[1].getPixel(2, 2))
        val left = edit(a, R.id.rotate1, "Flip Rotate Image Done")[1]
        // A 32x64 result with green at (2, 2) matches a quarter turn of the unflipped source,
        // which moves its top-right quadrant to the top-left.
        assertEquals(listOf(32, 64, Color.GREEN), listOf(left.width, left.height, left.getPixel(2, 2)))
        val back = edit(a, R.id.rotate2, "Flip Rotate Image Done")
        // rotate2 restores the 64x32 size and the red top-left of the source.
        assertEquals(listOf(2, 64, 32, Color.RED), listOf(back.size, back[0].width, back[0].height, back[0].getPixel(2, 2)))
        tap(a, 0, R.id.circle)
        assertEquals(1, grid(a).adapter!!.itemCount)
        a.findViewById<View>(R.id.save).performClick()
        // peekNextStartedActivity leaves the intent queued, whereas save below drains the queue
        // with nextStartedActivity.
        waitFor(20000) { shadowOf(a).peekNextStartedActivity()?.component?.className == ScreenFlipGalley::class.java.name }
        assertEquals(1, out.listFiles()!!.size)
    }

    private fun choose(a: MultipleFlipActivity, vararg names: String) {
        a.findViewById<View>(R.id.attachlayout).performClick()
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, RESULT_OK, Intent().putStringArrayListExtra("path", ArrayList(names.map { png(it) })))
    }

    private fun save(a: MultipleFlipActivity) {
        a.findViewById<View>(R.id.save).performClick()
        waitFor(20000) { shadowOf(a).nextStartedActivity?.component?.className == ScreenFlipGalley::class.java.name }
    }

    @Test
    fun saveWritesTheChosenImagesAsTheyAreBeforeAnEditAndAfterANewPickEvenWhenTheAdFailsToShow() {
        val a = start(false)
        choose(a, "a.png", "b.png")
        idle()
        // Set after idle, so it replaces whatever interstitial setup loaded; the save must still
        // complete when the ad fails to show.
        a.mInterstitialAd = FailingAd()
        save(a)
        assertEquals(2, out.listFiles()!!.size)
        edit(a, R.id.fliphorizontal, "Flip Image Done")
        // A new pick follows the flip, and every file on disk stays red at (8, 8), so none was
        // written flipped.
        choose(a, "c.png")
        save(a)
        val files = out.listFiles()!!
        assertEquals(3, files.size)
        assertTrue(files.all { BitmapFactory.decodeFile(it.path).getPixel(8, 8).let { px -> Color.red(px) > 200 && Color.green(px) < 60 } })
    }

    @Test
    fun aFailedWriteSaysSoAndOpensNoGallery() {
        // A plain file stands where the output folder should be, so the folder cannot be created
        // and the save fails.
        out.apply { parentFile!!.mkdirs() }.writeText("not a folder")
        val a = start(true)
        choose(a, "a.png")
        a.findViewById<View>(R.id.save).performClick()
        waitFor(20000) { ShadowToast.getLatestToast() != null }
        assertEquals("Image Not Saved", ShadowToast.getTextOfLatestToast())
        // generateSequence drains every started intent until none is left, checking that none of
        // them opens the gallery.
        assertTrue(generateSequence { shadowOf(a).nextStartedActivity }.none { it.component!!.className == ScreenFlipGalley::class.java.name })
    }

    @Test
    fun withNoImageEveryToolPromptsToAttachThroughTheMultiPickerAndACancelledPickChangesNothing() {
        val a = start(true)
        for (id in listOf(R.id.save, R.id.rotate1, R.id.rotate2, R.id.fliphorizontal, R.id.flipvertical)) {
            a.findViewById<View>(id).performClick()
            val d = ShadowDialog.getLatestDialog()
            d.findViewById<View>(R.id.attach).performClick()
            assertTrue(!d.isShowing)
            val req = shadowOf(a).nextStartedActivityForResult
            assertEquals(MultiImagesActivity::class.java.name to 101, req.intent.component!!.className to req.requestCode)
            // The cancelled result still carries a path, which checks that the result code alone
            // decides whether images are taken.
            shadowOf(a).receiveResult(req.intent, RESULT_CANCELED, Intent().putStringArrayListExtra("path", arrayListOf(png("a.png"))))
        }
        assertNull(grid(a).adapter)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.noimage).visibility)
        assertTrue(!out.exists())
    }
}
