/*
 * Lists saved image file paths, each row showing the image plus open, share and delete icons.
 * Binding loads each path straight into the row's ImageView, and every action handler first copies
 * its row's path into selectedPath before acting on it. Open sends a media-scanned URI to a
 * viewer, share sends a FileProvider URI through a chooser, and delete confirms in a dialog and
 * then asks the hosting ScreenFlipGalley to Refresh. arrayList and context must be non-null by
 * bind time, since getItemCount and the handlers dereference them with !!.
 */
package com.ValteRix.flipimagemirrorimage.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.ValteRix.flipimagemirrorimage.R
import com.ValteRix.flipimagemirrorimage.ui.ScreenFlipGalley
import java.io.File

class FlipGalleryAdapter(var arrayList: java.util.ArrayList<String?>?, var context: Context?) :
    RecyclerView.Adapter<FlipGalleryAdapter.ViewHolder>() {
    /**
     * path and uri only hold the values from the most recently bound row, because each bind
     * overwrites them.
     */
    var path: String? = null
    var uri: Uri? = null
    /**
     * Each click handler sets this to its tapped row's entry, so it holds the last path any
     * handler acted on.
     */
    var selectedPath: String? = null
    /**
     * Looks up the thumbnail, the container and the three action icons once per inflated row, so
     * binding does not search the view tree again.
     */
    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var imageView: ImageView
        var relativeLayout: RelativeLayout
        var open: ImageView
        var share: ImageView
        var delete: ImageView

        init {
            imageView = itemView.findViewById(R.id.imageView)
            relativeLayout = itemView.findViewById(R.id.relativeLayout)
            open = itemView.findViewById(R.id.open)
            share = itemView.findViewById(R.id.share)
            delete = itemView.findViewById(R.id.delete)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.flipgalleryadpater, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A plain file path has no scheme, so setImageURI falls back to reading the parsed URI as
        // a file path.
        path = arrayList!![position]
        uri = Uri.parse(path)
        holder.imageView.setImageURI(uri)
        // A thumbnail tap only records the path; nothing else happens in this adapter.
        holder.imageView.setOnClickListener(View.OnClickListener {
            selectedPath = arrayList!![position]
        })
        holder.open.setOnClickListener(View.OnClickListener {
            selectedPath = arrayList!![position]
            val file = File(selectedPath)
            // For a directory or a missing file nothing is scanned, so the tap does nothing.
            if (file.isFile) {
                // Scan the file first so the viewer receives a content uri
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(file.toString()),
                    null) { path, uri ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "image/*")
                    context!!.startActivity(intent)
                }
            }
        })
        holder.share.setOnClickListener(View.OnClickListener {

            selectedPath = arrayList!![position]
            // The file goes out as a content uri from the app's FileProvider, which the receiving
            // app is allowed to read.
            val uri: Uri = FileProvider.getUriForFile(context!!, context!!.packageName + ".provider", File(selectedPath!!))
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "image/*"
            // Without this flag the receiving app could not open the content URI.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share File")
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            context!!.startActivity(Intent.createChooser(sendIntent, "Share:"))
        })
        // The file is deleted only after the user confirms in deleteDialog.
        holder.delete.setOnClickListener(View.OnClickListener {
            selectedPath = arrayList!![position]
            deleteDialog(selectedPath!!)

        })
    }

    /**
     * The row count is the list size.
     */
    override fun getItemCount(): Int {
        return arrayList!!.size
    }

    /**
     * Builds and shows a Yes/No confirmation; No just dismisses it.
     */
    private fun deleteDialog(selectedPath: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Delete")
        builder.setMessage("Are You Sure to Delete ?")
        builder.setPositiveButton("Yes") { dialog, which ->
            val file = File(selectedPath)
            // If the file is already gone, nothing is shown and the list is not refreshed.
            if (file.exists()) {
                Toast.makeText(
                    context,
                    if (file.delete()) "Deleted successfully!" else "Could not delete!",
                    Toast.LENGTH_SHORT
                ).show()
                // Refresh runs whether or not the delete succeeded, but only when the context is a
                // ScreenFlipGalley.
                if (context is ScreenFlipGalley) {
                    (context as ScreenFlipGalley).Refresh()
                }
            }
        }
        builder.setNegativeButton("No", null)
        builder.show()
    }

}
