/*
 * Shows in-memory Bitmaps as thumbnails with a cancel badge, using the same row layout as the
 * path-based list. Glide takes each Bitmap directly, center-crops it and fades it in over 500 ms,
 * with colorPrimary as the placeholder. A tap on the badge sends the bound position to
 * MultipleFlipActivity.removeImage. The adapter never changes imageList itself.
 */
package com.ValteRix.flipimagemirrorimage.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.ValteRix.flipimagemirrorimage.R
import com.ValteRix.flipimagemirrorimage.ui.MultipleFlipActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * Same as the path-based adapter but holds the edited bitmaps.
 */
class MultipleFliperBitmapAdapter :
    RecyclerView.Adapter<MultipleFliperBitmapAdapter.ViewHolder> {

    /**
     * Must be non-null when binding, because Glide is called with context!!; inflation also uses
     * it rather than the parent's context.
     */
    var context: Context?

    var imageList: ArrayList<Bitmap>?

    constructor(context: Context?, imageList: ArrayList<Bitmap>?) {
        this.context = context
        this.imageList = imageList
    }

    /**
     * Reuses the multiplefliperadapter row ids: image for the picture and circle for the remove
     * badge.
     */
    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var image: ImageView
        var remove: RelativeLayout

        init {
            image = itemView.findViewById(R.id.image)
            remove = itemView.findViewById(R.id.circle)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(
            R.layout.multiplefliperadapter,
            parent, false
        )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.remove.setBackgroundResource(R.drawable.ic_baseline_cancel_24)
        // Glide receives the Bitmap object as it is, so no file is read; centerCrop fills the view
        // and trims whatever overflows.
        Glide.with(context!!).load(imageList!![position]).placeholder(R.color.colorPrimary).centerCrop()
            .transition(
                DrawableTransitionOptions.withCrossFade(500)).into(holder.image)

        // Only a MultipleFlipActivity host acts on the tap, and it gets the position captured at
        // bind time.
        holder.remove.setOnClickListener { if(context is MultipleFlipActivity){
            (context as MultipleFlipActivity).removeImage(position)

        } }
    }

    override fun getItemCount(): Int {

        // imageList must be non-null; its size is the row count.
        return imageList!!.size
    }
}
