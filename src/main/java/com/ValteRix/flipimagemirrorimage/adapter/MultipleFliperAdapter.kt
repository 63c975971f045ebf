/*
 * Shows the image paths picked for batch flipping as thumbnails, each with a cancel badge. Glide
 * loads each path from imageList, center-crops it and fades it in over 500 ms, showing
 * colorPrimary while it loads. Tapping the badge passes the bound position to
 * MultipleFlipActivity.removeImage. The adapter itself never edits imageList.
 */
package com.ValteRix.flipimagemirrorimage.adapter

import android.content.Context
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

class MultipleFliperAdapter : RecyclerView.Adapter<MultipleFliperAdapter.ViewHolder> {
    /**
     * Used for Glide, for inflation and to reach the host activity; Glide's context!! requires it
     * to be non-null at bind time.
     */
    var context: Context?

    var imageList: ArrayList<String>?

    constructor(context: Context?, imageList: ArrayList<String>?) {
        this.context = context
        this.imageList = imageList
    }

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var image: ImageView
        var remove: RelativeLayout

        init {
            image = itemView.findViewById(R.id.image)
            remove = itemView.findViewById(R.id.circle)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The badge background is set again on every bind.
        holder.remove.setBackgroundResource(R.drawable.ic_baseline_cancel_24)
        Glide.with(context!!).load(imageList!![position]).placeholder(R.color.colorPrimary).centerCrop()
            .transition(
                DrawableTransitionOptions.withCrossFade(500)).into(holder.image)

        // position is the value captured at bind time; with any context other than
        // MultipleFlipActivity the tap does nothing.
        holder.remove.setOnClickListener { if(context is MultipleFlipActivity){
            (context as MultipleFlipActivity).removeImage(position)

        } }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.multiplefliperadapter, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {

        // imageList must be non-null here; its size is the row count.
        return imageList!!.size
    }
}
