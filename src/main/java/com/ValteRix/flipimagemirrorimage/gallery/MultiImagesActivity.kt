/*
 * Multi-image picker: onCreate scans the external storage root into paths, then passes paths and
 * marked to ImagesAdapter, which shows the check overlay for any path found in marked. A tap
 * toggles that path in marked and rebinds only its cell. Done returns marked in tap order, and
 * back finishes without a result. The adapter holds this same marked list, so it must be changed
 * in place rather than replaced.
 */
package com.ValteRix.flipimagemirrorimage.gallery

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ValteRix.flipimagemirrorimage.R

/**
 * Lists the images on shared storage; taps mark or unmark them, and done finishes with the marked
 * paths as the "path" string list extra.
 */
class MultiImagesActivity : AppCompatActivity() {
    var back: ImageView? = null
    var done: ImageView? = null
    var notxt: TextView? = null
    var recycler_view: RecyclerView? = null
    var paths = ArrayList<String>()
    var marked = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.multiimagesactivity)
        back = findViewById(R.id.back)
        done = findViewById(R.id.done)
        notxt = findViewById(R.id.notxt)
        recycler_view = findViewById(R.id.recycler_view)
        back!!.setOnClickListener(View.OnClickListener { finish() })
        done!!.setOnClickListener(View.OnClickListener {
            val intent = Intent()
            // With nothing marked, an empty list is still returned with RESULT_OK.
            intent.putStringArrayListExtra("path", marked)
            setResult(RESULT_OK, intent)
            finish()
        })

        ImagesAdapter.findImages(Environment.getExternalStorageDirectory(), paths)
        notxt!!.visibility = if (paths.isEmpty()) View.VISIBLE else View.GONE
        recycler_view!!.layoutManager = GridLayoutManager(this, 3)
        recycler_view!!.adapter = ImagesAdapter(this, paths, marked) { position ->
            val path = paths[position]
            if (marked.contains(path)) {
                marked.remove(path)
            } else {
                marked.add(path)
            }
            // onBindViewHolder is the only place the overlay is set, so without this rebind the
            // cell keeps its old mark.
            recycler_view!!.adapter!!.notifyItemChanged(position)
        }
    }
}
