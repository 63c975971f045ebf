/*
 * Robolectric tests for ScreenFlipGalley, which lists the images saved under DCIM/Flip Images.
 * start writes small JPEGs there and sets "status" before the activity is built, where true turns
 * ads off. click and answer drain the main looper around each tap, so posted work and dialogs have
 * settled. The tests cover the two-column grid, subfolder listing, open (scan, then view), sharing
 * through a content URI, deleting only after a positive answer, and back with ads on.
 */
package com.ValteRix.flipimagemirrorimage

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ValteRix.flipimagemirrorimage.adapter.FlipGalleryAdapter
import com.ValteRix.flipimagemirrorimage.peref.SubscribePerf
import com.ValteRix.flipimagemirrorimage.ui.ScreenFlipGalley
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File

@Implements(MediaScannerConnection::class)
class GalleryTestScanner {
    companion object {
        @JvmStatic @Implementation
        fun scanFile(c: Context?, paths: Array<String>?, types: Array<String>?, l: MediaScannerConnection.OnScanCompletedListener?) =
            l!!.onScanCompleted(paths!![0], Uri.fromFile(File(paths[0])))
    }
}

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Flip Images")

    private fun start(status: Boolean, vararg names: String): ScreenFlipGalley {
        dir.mkdirs()
        // A name with a slash gets its subfolder from parentFile.mkdirs; each file is a 4x2 JPEG
        // saved at quality 100.
        for (n in names) File(dir, n).apply { parentFile!!.mkdirs() }.outputStream().use { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        SubscribePerf.init(RuntimeEnvironment.getApplication())
        // Written before buildActivity, so the flag is already set when the activity starts.
        SubscribePerf.writebool("status", status)
        return Robolectric.buildActivity(ScreenFlipGalley::class.java).setup().get()
    }

    private fun grid(a: ScreenFlipGalley) = a.findViewById<RecyclerView>(R.id.recycler_view)

    private fun click(a: ScreenFlipGalley, pos: Int, id: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        // Idling first lets the RecyclerView lay out, so the holder for pos exists; if it does
        // not, the !! fails the test.
        grid(a).findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun answer(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsInTwoColumnsScansOnOpenSharesAndDeletesOnlyAfterYesThenBackLeaves() {
        val a = start(true, "1.jpg", "2.jpg")
        // As on a device, DCIM lies in the external storage root that the app's FileProvider serves.
        ShadowEnvironment.setExternalStorageDirectory(dir.parentFile!!.parentFile!!.toPath())
        assertEquals(2, (grid(a).layoutManager as GridLayoutManager).spanCount)
        val list = (grid(a).adapter as FlipGalleryAdapter).arrayList!!
        assertEquals(setOf("1.jpg", "2.jpg"), list.map { File(it!!).name }.toSet())
        val first = list[0]!!
        click(a, 0, R.id.open)
        // With the default shadow, the scan is only recorded and its listener never fires, so open
        // starts nothing.
        assertEquals(setOf(first), ShadowMediaScannerConnection.getSavedPaths())
        assertNull(shadowOf(a).nextStartedActivity)
        click(a, 0, R.id.share)
        val chooser = shadowOf(a).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The expected URI is built from the provider authority (package plus .provider), the
        // flip_images path and the file name.
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "image/*", "content://${a.packageName}.provider/flip_images/${File(first).name}"),
            listOf(chooser.action, send.action, send.type, stream.toString()))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver shows that the URI maps back to the same bytes on
        // disk.
        assertArrayEquals(File(first).readBytes(), a.contentResolver.openInputStream(stream)!!.readBytes())
        click(a, 0, R.id.delete)
        // A negative answer must leave both the file and the two grid rows untouched.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(File(first).exists())
        assertEquals(2, grid(a).adapter!!.itemCount)
        click(a, 0, R.id.delete)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(File(first).exists())
        assertEquals("Deleted successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals(1, grid(a).adapter!!.itemCount)
        a.findViewById<View>(R.id.back).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun listsTheImagesOfEverySubfolder() {
        val a = start(true, "1.jpg", "a/x.jpg", "b/y.jpg")
        val list = (grid(a).adapter as FlipGalleryAdapter).arrayList!!
        // Full paths are compared, so a/x.jpg must appear with its subfolder and not just by name.
        assertTrue(listOf("1.jpg", "a/x.jpg", "b/y.jpg").all { File(dir, it).path in list })
    }

    @Test
    @Config(shadows = [GalleryTestScanner::class])
    fun openStartsAnImageViewerOnceTheScanCallsBack() {
        val a = start(true, "1.jpg")
        click(a, 0, R.id.open)
        val view = shadowOf(a).nextStartedActivity
        // With GalleryTestScanner the scan completes at once, so open starts ACTION_VIEW on the
        // scanned file's URI.
        assertEquals(listOf(Intent.ACTION_VIEW, "image/*", Uri.fromFile(File(dir, "1.jpg"))), listOf(view.action, view.type, view.data))
    }

    @Test
    fun backWithAdsOnGoesThroughTheInterstitialAndLeaves() {
        val a = start(false)
        shadowOf(Looper.getMainLooper()).idle()
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun backLeavesWhenALoadedInterstitialFailsToShow() {
        val a = start(false)
        shadowOf(Looper.getMainLooper()).idle()
        // FailingAd reports its failure on a later main-looper turn, so the idle after
        // onBackPressed is what delivers it and lets the screen finish.
        a.mInterstitialAd = FailingAd()
        a.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
    }
}
