/*
 * Single-image picker: onCreate scans the external storage root into paths before the adapter is
 * built, and shows the empty-state text only when that scan found nothing. The grid is three
 * columns wide and gets no marked list, so no check overlay is drawn. Back finishes without
 * setting a result, so the caller receives the default cancelled result.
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
 * Lists the images on shared storage; tapping one finishes with its path as the "path" extra.
 */
class ImagesActivity : AppCompatActivity() {
    var back: ImageView? = null
    var notxt: TextView? = null
    var recycler_view: RecyclerView? = null
    var paths = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.imagesactivity)
        back = findViewById(R.id.back)
        notxt = findViewById(R.id.notxt)
        recycler_view = findViewById(R.id.recycler_view)
        back!!.setOnClickListener(View.OnClickListener { finish() })

        ImagesAdapter.findImages(Environment.getExternalStorageDirectory(), paths)
        notxt!!.visibility = if (paths.isEmpty()) View.VISIBLE else View.GONE
        recycler_view!!.layoutManager = GridLayoutManager(this, 3)
        recycler_view!!.adapter = ImagesAdapter(this, paths, null) { position ->
            val intent = Intent()
            // position is the adapter's current binding position, so it indexes the same paths
            // list the scan filled.
            intent.putExtra("path", paths[position])
            setResult(RESULT_OK, intent)
            finish()
        }
    }
}
