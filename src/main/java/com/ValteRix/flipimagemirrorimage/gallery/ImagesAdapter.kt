package com.ValteRix.flipimagemirrorimage.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ValteRix.flipimagemirrorimage.R
import com.bumptech.glide.Glide
import java.io.File

/**
 * Grid of image thumbnails for both pickers. A path in marked shows the check overlay; marked is
 * null for the single picker. onClick gets the tapped row's position.
 */
class ImagesAdapter(
    var context: Context?,
    var imageList: ArrayList<String>?,
    var marked: ArrayList<String>?,
    var onClick: (Int) -> Unit
) : RecyclerView.Adapter<ImagesAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView = itemView.findViewById(R.id.image)
        var mark: TextView = itemView.findViewById(R.id.mark)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.imagesadapter, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val path = imageList!![position]
        Glide.with(context!!).load(path).placeholder(R.color.colorPrimary).centerCrop().into(holder.image)
        // A null marked means no row is ever marked; the overlay is reset on every bind because
        // holders are reused.
        holder.mark.visibility = if (marked != null && marked!!.contains(path)) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // Read at click time, not captured at bind, so a moved or reused holder reports its
            // current row; NO_POSITION is dropped.
            val current = holder.bindingAdapterPosition
            if (current != RecyclerView.NO_POSITION) {
                onClick(current)
            }
        }
    }

    override fun getItemCount(): Int {
        return imageList!!.size
    }

    companion object {
        /**
         * Adds to list the path of every jpg, jpeg or png file under dir, searching subfolders;
         * hidden files and folders are skipped.
         */
        fun findImages(dir: File, list: ArrayList<String>) {
            // listFiles gives null for a file or an unreadable folder; that branch is skipped
            // without error.
            val files = dir.listFiles() ?: return
            // Name order is case-sensitive: "B.jpg" sorts before "a.jpg".
            for (file in files.sortedBy { it.name }) {
                // A dot-prefixed folder is not entered at all.
                if (file.name.startsWith(".")) {
                    continue
                }
                if (file.isDirectory) {
                    findImages(file, list)
                } else if (file.name.endsWith(".jpg", true) || file.name.endsWith(".jpeg", true) ||
                    file.name.endsWith(".png", true)) {
                    list.add(file.path)
                }
            }
        }
    }
}
