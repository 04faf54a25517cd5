/*
 * Lists TemplatePaint thumbnails and lets each one be deleted through a popup menu.
 * onBindViewHolder loads the thumbnail through a Glide extension and sets a click listener that
 * builds a popup from gallery_menu. Choosing the popup's delete entry passes the bound template to
 * onDelete.
 */
package com.bramerex.ui.preferences.adapters

import akme.setThumbByTemplatePaint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.TemplatePaint

/**
 * templates is only read here; removing a deleted template from the list and refreshing the
 * adapter is left to whoever handles onDelete.
 */
class TemplatesAdapter(private val templates: List<TemplatePaint>, val onDelete: (TemplatePaint) -> Unit) :
    RecyclerView.Adapter<TemplatesAdapter.IconViewHolder>() {

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon = itemView.findViewById<ImageView>(R.id.template_item_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        IconViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.template_paint_dialog_item, parent, false))

    override fun getItemCount() = templates.size

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val item = templates[position]
        Glide.with(holder.itemView.context).setThumbByTemplatePaint(holder.itemView.context, holder.icon, item)
        holder.itemView.setOnClickListener {
            val popup = PopupMenu(it.context, it)
            popup.menuInflater.inflate(R.menu.gallery_menu, popup.menu)
            // Only the delete entry acts, yet true is returned for every entry, which marks the
            // click as handled.
            popup.setOnMenuItemClickListener {
                if(it.itemId == R.id.gallery_menu_delete) onDelete(item)
                true
            }
            popup.show()
        }
    }
}
