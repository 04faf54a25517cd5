/*
 * Feeds a RecyclerView of pixel-art previews from objects. Each row inflates pixel_object_item and
 * draws the item's data and pixelGame. A tap on the row hands the item's file to onClick.
 */
package com.bramerex.ui.colorbynumber.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bramerex.R
import com.bramerex.models.PixelItemWithData
import com.bramerex.ui.commons.widgets.PixelPreviewView

data class PixelatedAdapter(
        var objects: List<PixelItemWithData>,
        private val onClick: (filename: String) -> Unit
) : RecyclerView.Adapter<PixelatedAdapter.IconViewHolder>() {

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder, so each bind reuses it instead of searching the view tree
         * again.
         */
        val pixelView = itemView.findViewById<PixelPreviewView>(R.id.pixel_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.pixel_object_item, parent, false)
        return IconViewHolder(view)
    }

    override fun getItemCount() = objects.size

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val pixelObject = objects[position]
        // Set on every bind because holders are recycled; the lambda captures this position's
        // item, so a tap never reports a previous occupant's file.
        holder.itemView.setOnClickListener {
            onClick(pixelObject.file)
        }
        holder.pixelView.loadPixelatedImage(pixelObject.data, pixelObject.pixelGame, false)
    }
}
