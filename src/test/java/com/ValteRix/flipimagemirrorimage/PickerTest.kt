/*
 * Robolectric tests, in native graphics mode, for the single and multi image pickers, run against
 * real image files written to external storage. put writes a solid-colour image w pixels wide and
 * 3 high, and images() lays out three of them in two folders. tap gives the RecyclerView a fixed
 * 1080x1920 layout so its view holders exist, then clicks item i. The single-pick test goes from
 * SingleFlipActivity to ImagesActivity and back, delivering the picker's result with
 * receiveResult. The multi-pick test toggles marks and reads the list returned on Done.
 */
package com.ValteRix.flipimagemirrorimage

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ValteRix.flipimagemirrorimage.gallery.ImagesActivity
import com.ValteRix.flipimagemirrorimage.gallery.MultiImagesActivity
import com.ValteRix.flipimagemirrorimage.ui.SingleFlipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickerTest {
    private fun put(path: String, w: Int): File {
        // Every path passed in has a folder part, so parentFile is non-null; mkdirs creates DCIM
        // or Pictures as needed.
        val f = File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs() }
        // Red is w*20, so widths 4, 6 and 5 give red 80, 120 and 100, and each file decodes to a
        // different bitmap.
        val b = Bitmap.createBitmap(w, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(w * 20, 90, 40)) }
        // Chosen by extension, so c.jpg holds real JPEG bytes rather than PNG.
        val fmt = if (path.endsWith(".jpg")) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
        f.outputStream().use { b.compress(fmt, 100, it) }
        return f
    }

    private fun images() = listOf(put("DCIM/a.png", 4), put("Pictures/b.png", 6), put("Pictures/c.jpg", 5))

    private fun tap(a: Activity, i: Int) {
        val rv = a.findViewById<RecyclerView>(R.id.recycler_view)
        // Without measure and layout no children are bound, findViewHolderForAdapterPosition
        // returns null, and the !! throws.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    @Test
    fun singlePickReturnsTappedPathAndEditScreenShowsIt() {
        val files = images()
        put("Pictures/.hidden.png", 2)
        File(Environment.getExternalStorageDirectory(), "notes.txt").writeText("x")
        val edit = Robolectric.buildActivity(SingleFlipActivity::class.java).setup().get()
        edit.findViewById<View>(R.id.attachlayout).performClick()
        val started = shadowOf(edit).nextStartedActivityForResult
        assertEquals(ImagesActivity::class.java.name, started.intent.component!!.className)
        val picker = Robolectric.buildActivity(ImagesActivity::class.java, started.intent).setup().get()
        assertEquals(3, picker.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertEquals(View.GONE, picker.findViewById<View>(R.id.notxt).visibility)
        tap(picker, 1)
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        assertEquals(files[1].path, result.getStringExtra("path"))
        // Feeds the picker's result into the edit screen's onActivityResult, matched against the
        // intent it started.
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, result)
        val shown = (edit.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap
        // sameAs compares the shown pixels with a fresh decode of the chosen file.
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(files[1].path)))
        assertEquals(View.GONE, edit.findViewById<View>(R.id.noimage).visibility)
        assertEquals(View.GONE, edit.findViewById<View>(R.id.notxt).visibility)
    }

    @Test
    fun multiPickReturnsMarkedPathsOnDone() {
        val files = images()
        val picker = Robolectric.buildActivity(MultiImagesActivity::class.java).setup().get()
        // The second tap on 1 unmarks it, leaving 0 and 2 marked.
        for (i in listOf(0, 1, 1, 2)) tap(picker, i)
        picker.findViewById<View>(R.id.done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Paths must come back in the order they were marked: a.png, then c.jpg.
        assertEquals(listOf(files[0].path, files[2].path), shadowOf(picker).resultIntent.getStringArrayListExtra("path"))
    }
}
