/*
 * Robolectric tests for SingleFlipActivity's tools, using real bitmaps in native graphics mode.
 * pick clicks attach and answers the picker request with a PNG of src. click performs a click and
 * then idles the main looper so posted work completes. Most cases chain tools, so each step acts
 * on the image the previous step left shown. check compares size and every pixel against a
 * formula, and near allows up to 16 per colour channel for images that went through JPEG. Filter,
 * crop and save write into folders under DCIM, which jpegs() lists and checks for the JPEG start
 * marker.
 */
package com.ValteRix.flipimagemirrorimage

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.ValteRix.flipimagemirrorimage.gallery.ImagesActivity
import com.ValteRix.flipimagemirrorimage.peref.SubscribePerf
import com.ValteRix.flipimagemirrorimage.ui.ScreenFlipGalley
import com.ValteRix.flipimagemirrorimage.ui.SingleFlipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SingleEditTest {
    /**
     * A getter, so the directory is looked up on each use rather than once at construction.
     */
    private val dcim get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
    /**
     * Red is x*6 (0 to 234) and green is y*12 (0 to 228), so every pixel differs and any wrong
     * flip, turn or offset shows up as a mismatch.
     */
    private val src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until 40) for (y in 0 until 20) setPixel(x, y, Color.rgb(x * 6, y * 12, 90))
    }

    private fun open() = Robolectric.buildActivity(SingleFlipActivity::class.java).setup().get()

    private fun png(name: String) = File(dcim, name).apply {
        parentFile!!.mkdirs()
        outputStream().use { src.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * The default data argument is evaluated on each call, so p.png is rewritten every time pick
     * runs.
     */
    private fun SingleFlipActivity.pick(result: Int = Activity.RESULT_OK, data: Intent? = Intent().putExtra("path", png("p.png").path)) {
        click(R.id.attachlayout)
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, result, data)
    }

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The cast fails if no bitmap is shown, so this is read only after a successful pick.
     */
    private val Activity.shown get() = (findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap
    private fun dialogImage(id: Int = R.id.collegeImageView) =
        (ShadowDialog.getLatestDialog().findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap

    /**
     * The "(x,y)" message names the first pixel that differs.
     */
    private fun check(b: Bitmap, w: Int, h: Int, px: (Int, Int) -> Int) {
        assertEquals(w to h, b.width to b.height)
        for (x in 0 until w) for (y in 0 until h) assertEquals("($x,$y)", px(x, y), b.getPixel(x, y))
    }

    /**
     * Shifts of 0, 8 and 16 compare blue, green and red, each within 16; alpha is not compared.
     */
    private fun near(expected: Int, actual: Int) =
        assertTrue("$expected ~ $actual", (0..16 step 8).all { abs((expected shr it and 255) - (actual shr it and 255)) <= 16 })

    /**
     * res needs three values; each icon's drawable must come from the matching resource id.
     */
    private fun icons(a: Activity, vararg res: Int) = listOf(R.id.icon1, R.id.icon2, R.id.icon3).forEachIndexed { i, id ->
        assertEquals(res[i], shadowOf(a.findViewById<ImageView>(id).drawable).createdFromResId)
    }

    /**
     * listFiles()!! fails if the folder is absent; 0xFF 0xD8 are the first two bytes of every JPEG
     * file.
     */
    private fun jpegs(dir: String) = File(dcim, dir).listFiles()!!.onEach {
        assertTrue(it.name.endsWith(".jpg"))
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), it.readBytes().take(2))
    }

    @Test
    fun flipsRotatesPreviewsAndCombinesTheLoadedImage() {
        val a = open()
        a.pick()
        a.click(R.id.fliphorizontal)
        check(a.shown, 40, 20) { x, y -> src.getPixel(39 - x, y) }
        a.click(R.id.flipvertical)
        check(a.shown, 40, 20) { x, y -> src.getPixel(39 - x, 19 - y) }
        a.click(R.id.icon2)
        val side = dialogImage()
        // Side by side is 80x20: src on the left, and the image flipped both ways on the right,
        // e.g. x=40 reads src(39,19).
        check(side, 80, 20) { x, y -> if (x < 40) src.getPixel(x, y) else src.getPixel(79 - x, 19 - y) }
        icons(a, R.drawable.icon3, R.drawable.icon22, R.drawable.icon1)
        a.click(R.id.rotate2)
        // The shown image becomes 20x80 with (x,y)=side(y,19-x), a clockwise quarter turn of the
        // side-by-side image, so combining replaced the edited image.
        check(a.shown, 20, 80) { x, y -> side.getPixel(y, 19 - x) }
        a.click(R.id.icon1)
        // icon1 shows the current bitmap itself, the same instance, not a copy.
        assertSame(a.shown, dialogImage())
        icons(a, R.drawable.icon33, R.drawable.icon2, R.drawable.icon1)
        val r = a.shown
        a.click(R.id.icon3)
        // Stacking gives width max(40,20)=40 and height 20+80=100: src on top, the 20-wide r below
        // on the left, and transparent 0 for x>=20.
        check(dialogImage(), 40, 100) { x, y -> if (y < 20) src.getPixel(x, y) else if (x < 20) r.getPixel(x, y - 20) else 0 }
        icons(a, R.drawable.icon3, R.drawable.icon2, R.drawable.icon11)
    }

    @Test
    fun secondFlipRestoresTheImage() {
        val a = open()
        a.pick()
        for (id in listOf(R.id.fliphorizontal, R.id.flipvertical)) {
            a.click(id)
            a.click(id)
            // A second click of the same flip must give src back pixel for pixel.
            check(a.shown, 40, 20) { x, y -> src.getPixel(x, y) }
        }
    }

    @Test
    fun rotateLeftThenRightRestoresTheImage() {
        val a = open()
        a.pick()
        a.click(R.id.rotate1)
        // rotate1 gives 20x40 with (x,y)=src(39-y,x), a counter-clockwise turn; rotate2 then
        // undoes it exactly.
        check(a.shown, 20, 40) { x, y -> src.getPixel(39 - y, x) }
        a.click(R.id.rotate2)
        check(a.shown, 40, 20) { x, y -> src.getPixel(x, y) }
    }

    @Test
    fun sideBySideKeepsATallerEditedImageWhole() {
        val a = open()
        a.pick()
        a.click(R.id.rotate1)
        val r = a.shown
        a.click(R.id.icon2)
        // With the 20x40 r, the result is 60 wide and max(20,40)=40 high: src fills rows 0 to 19
        // on the left, transparent below it, and r on the right.
        check(dialogImage(), 60, 40) { x, y -> if (x >= 40) r.getPixel(x - 40, y) else if (y < 20) src.getPixel(x, y) else 0 }
    }

    @Test
    fun filterChangesPreviewAndConfirmSavesAndShowsIt() {
        val a = open()
        a.pick()
        a.click(R.id.filter)
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<View>(R.id.i8).performClick()
        // The preview for i8 inverts RGB; xor with 0xFFFFFF leaves alpha alone.
        check(dialogImage(R.id.filterimage), 40, 20) { x, y -> src.getPixel(x, y) xor 0xFFFFFF }
        d.findViewById<View>(R.id.filter_btn).performClick()
        assertFalse(d.isShowing)
        assertEquals(1, jpegs("Filter Images").size)
        assertEquals(40 to 20, a.shown.width to a.shown.height)
        // The shown image is reloaded from the saved JPEG, so only a tolerance check at the centre
        // is made.
        near(src.getPixel(20, 10) xor 0xFFFFFF, a.shown.getPixel(20, 10))
    }

    @Test
    fun cropSavesTheCroppedPartAndShowsIt() {
        val a = open()
        a.pick()
        a.click(R.id.crop)
        val d = ShadowDialog.getLatestDialog()
        assertTrue(dialogImage(R.id.cropImageView).sameAs(src))
        d.findViewById<View>(R.id.crop_btn).performClick()
        assertFalse(d.isShowing)
        assertEquals(1, jpegs("Filter Images").size)
        // 32x16 is 80% of each side. Comparing src(20,10) with shown(16,8), an offset of 4 and 2,
        // matches a crop centred in the 40x20 image.
        assertEquals(32 to 16, a.shown.width to a.shown.height)
        near(src.getPixel(20, 10), a.shown.getPixel(16, 8))
    }

    @Test
    fun saveWithAdsOffWritesJpegThenToastsItsNameAndOpensGallery() {
        SubscribePerf.init(RuntimeEnvironment.getApplication())
        // Stores status true before the activity opens; the test's name treats this as ads off.
        SubscribePerf.writebool("status", true)
        val a = open()
        a.pick()
        a.click(R.id.save)
        val d = ShadowDialog.getLatestDialog()
        // A progress dialog shows while the save runs off the main thread; waitFor then idles
        // until the toast arrives.
        assertTrue(d.isShowing && d.findViewById<View>(R.id.progress) != null)
        waitFor { ShadowToast.getLatestToast() != null }
        val f = jpegs("Flip Images").single()
        // The toast must end with the saved file's folder and name after "Location :".
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Location :${f.parent}/${f.name}"))
        assertFalse(d.isShowing)
        // Drains every started activity; the sequence stops at the first null.
        val started = generateSequence { shadowOf(a).nextStartedActivity }.map { it.component!!.className }
        assertTrue(ScreenFlipGalley::class.java.name in started.toList())
    }

    @Test
    fun saveWithAdsOnStillWritesWhenNoAdLoads() {
        // status is left unset here, and with no ad loading the image must still be written.
        val a = open()
        a.pick()
        a.click(R.id.save)
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(1, jpegs("Flip Images").size)
    }

    @Test
    fun saveWithAdsOnWritesWhenALoadedAdFailsToShow() {
        val a = open()
        a.pick()
        // Puts a FailingAd into the activity's interstitial field before saving.
        a.mInterstitialAd = FailingAd()
        a.click(R.id.save)
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(1, jpegs("Flip Images").size)
    }

    @Test
    fun whenWritesFailTheCropIsKeptAndSaveSaysSo() {
        // Plain files under the folder names make every write into those folders fail.
        listOf("Filter Images", "Flip Images").forEach { File(dcim, it).apply { parentFile!!.mkdirs() }.writeText("not a folder") }
        SubscribePerf.init(RuntimeEnvironment.getApplication())
        SubscribePerf.writebool("status", true)
        val a = open()
        a.pick()
        a.click(R.id.crop)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.crop_btn).performClick()
        // The crop is still shown even though its JPEG could not be written.
        assertEquals(32 to 16, a.shown.width to a.shown.height)
        a.click(R.id.save)
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("Image Not Saved", ShadowToast.getTextOfLatestToast())
        // A failed save must not open ScreenFlipGalley.
        assertTrue(generateSequence { shadowOf(a).nextStartedActivity }.none { it.component!!.className == ScreenFlipGalley::class.java.name })
    }

    @Test
    fun toolsWithoutImageShowAttachPromptThatOpensPicker() {
        val a = open()
        // All ten tools, each tried with no image loaded.
        val tools = listOf(R.id.fliphorizontal, R.id.flipvertical, R.id.rotate1, R.id.rotate2, R.id.icon1,
            R.id.icon2, R.id.icon3, R.id.filter, R.id.crop, R.id.save)
        for (id in tools) {
            a.click(id)
            val d = ShadowDialog.getLatestDialog()
            assertTrue(d.isShowing)
            d.findViewById<View>(R.id.attach).performClick()
            assertFalse(d.isShowing)
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(ImagesActivity::class.java.name, started.intent.component!!.className)
            // Each prompt must start the picker with PICK_IMAGE as its request code.
            assertEquals(SingleFlipActivity.PICK_IMAGE, started.requestCode)
        }
        // listFiles returns null because no Flip Images folder was made, showing nothing was
        // saved.
        assertNull(File(dcim, "Flip Images").listFiles())
    }

    @Test
    fun cancelledPickLeavesTheScreenAsItWas() {
        val a = open()
        // Cancelled with null data: nothing is shown and both the no-image views stay visible.
        a.pick(Activity.RESULT_CANCELED, null)
        assertNull(a.findViewById<ImageView>(R.id.image).drawable)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.noimage).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.notxt).visibility)
        a.pick()
        val before = a.shown
        // A cancelled result is ignored even when it carries a path, so the same bitmap instance
        // stays shown.
        a.pick(Activity.RESULT_CANCELED, Intent().putExtra("path", png("q.png").path))
        assertSame(before, a.shown)
    }
}
