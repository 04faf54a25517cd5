/*
 * Binds photo albums to launcher cells: each cell gets an album icon through Glide, a date label,
 * and a click callback that also reports the position. Albums of the three known kinds also get a
 * visible badge with a matching adaptive icon. All three badge cases share one background drawable
 * and differ only in the mipmap and foreground used.
 */
package com.bramerex.ui.launcher.adapters

import akme.getGalleryDateName
import akme.setIconByPhotoAlbum
import akme.setImageByAdaptiveIcon
import akme.visible
import com.bramerex.R
import com.bramerex.models.ImageAlbumType
import com.bramerex.models.PhotoAlbum

class PhotoAlbumAdapter(private val photos: List<PhotoAlbum>, private val onClick: (PhotoAlbum, Int) -> Unit) 
    : androidx.recyclerview.widget.RecyclerView.Adapter<LauncherItemViewHolder>() {
    
    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): LauncherItemViewHolder = LauncherItemViewHolder.createView(parent)
    
    override fun onBindViewHolder(holder: LauncherItemViewHolder, position: Int) {
        val item = photos[position]
        val glide = com.bumptech.glide.Glide.with(holder.itemView.context)
        
        glide.setIconByPhotoAlbum(holder.itemView.context, holder.icon, item)
        
        // The label depends on the previous album's date
        val previousItem = photos.getOrNull(position - 1)
        holder.name.text = holder.itemView.resources.getGalleryDateName(item.date, previousItem?.date)
        holder.icon.setOnClickListener {
            onClick(item, position)
        }
        
        when {
            item.photoType == ImageAlbumType.Photo -> {
                glide.setImageByAdaptiveIcon(holder.itemView.context, holder.badge, R.mipmap.ic_kids_camera, R.drawable.ic_launcher_background, R.drawable.ic_camera_foreground)
                holder.badge.visible()
            }
            item.photoType == ImageAlbumType.Paint -> {
                glide.setImageByAdaptiveIcon(holder.itemView.context, holder.badge, R.mipmap.ic_paint, R.drawable.ic_launcher_background, R.drawable.ic_paint_foreground)
                holder.badge.visible()
            }
            item.photoType == ImageAlbumType.PhotoEditor -> {
                glide.setImageByAdaptiveIcon(holder.itemView.context, holder.badge, R.mipmap.ic_photo_editor, R.drawable.ic_launcher_background, R.drawable.ic_photo_editor_foreground)
                holder.badge.visible()
            }
        }
    }
    
    override fun getItemCount(): Int = photos.size
}
