/*
 * Shows photo albums as a thumbnail with a date label, loaded through Glide. Each label is worked
 * out from the album's date and the date of the album just before it. Tapping a row opens a popup
 * menu whose delete entry hands the album to `onDelete`; the adapter never changes its own list.
 */
package com.bramerex.ui.preferences.adapters

import akme.getGalleryDateName
import akme.setIconByPhotoAlbum

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.PhotoAlbum

class GalleryAdapter(
    private val photos: List<PhotoAlbum>,
    private val onDelete: (PhotoAlbum) -> Unit
) : RecyclerView.Adapter<GalleryAdapter.IconViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        return IconViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.gallery_dialog_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val item = photos[position]

        Glide.with(holder.itemView.context).setIconByPhotoAlbum(holder.itemView.context, holder.icon, item)
        // At position 0, getOrNull(-1) gives null, so the first label gets no previous date.
        val prevItem = photos.getOrNull(position - 1)
        holder.name.text = holder.itemView.resources.getGalleryDateName(
            item.date,
            prevItem?.date
        )

        // The listener is set again on every bind so it holds the album now bound to this recycled
        // row.
        holder.itemView.setOnClickListener {
            val popup = PopupMenu(it.context, it)

            popup.menuInflater.inflate(
                R.menu.gallery_menu,
                popup.menu
            )

            popup.setOnMenuItemClickListener { menuItem ->
                if (menuItem.itemId == R.id.gallery_menu_delete) onDelete.invoke(item)
                // Every menu click is reported as handled, even entries other than delete.
                return@setOnMenuItemClickListener true
            }

            popup.show()
        }
    }

    override fun getItemCount() = photos.size

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.gallery_item_image)
        val name: TextView = itemView.findViewById(R.id.gallery_item_name)
    }
}
