/*
 * Binds videos to launcher cells. The thumbnail comes either from a bundled drawable for one known
 * internet video or from the video at the item's path. The label falls back to a date name when
 * the video has no name.
 */
package com.bramerex.ui.launcher.adapters

import akme.getGalleryDateName
import akme.setImageByAdaptiveIcon
import akme.setImageByLocalVideo
import com.bramerex.models.StorageVideo
import com.bramerex.models.Video

class VideosAdapter(private val videos: List<Video>, private val onClick: (Video, Int) -> Unit) 
    : androidx.recyclerview.widget.RecyclerView.Adapter<LauncherItemViewHolder>() {
    
    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): LauncherItemViewHolder = LauncherItemViewHolder.createView(parent)
    
    override fun onBindViewHolder(holder: LauncherItemViewHolder, position: Int) {
        val item = videos[position]
        val glide = com.bumptech.glide.Glide.with(holder.itemView.context)
        
        when {
            // The sample internet video gets a bundled thumbnail
            item.storageType == StorageVideo.InternetStorageVideo && item.path == "http://download.blender.org/peach/bigbuckbunny_movies/BigBuckBunny_640x360.m4v" -> {
                glide.setImageByAdaptiveIcon(holder.itemView.context, holder.icon, com.bramerex.R.drawable.bigbug, com.bramerex.R.drawable.ic_launcher_background, com.bramerex.R.drawable.bigbug)
            }
            else -> {
                // Every other video, internet ones included, has its path parsed as a URI and
                // passed to the local-video thumbnail loader.
                val uri = android.net.Uri.parse(item.path)
                glide.setImageByLocalVideo(holder.itemView.context, holder.icon, uri)
            }
        }
        
        // A null name uses the creation date instead, with no previous date for comparison.
        holder.name.text = item.name ?: holder.itemView.resources.getGalleryDateName(item.created)
        holder.icon.setOnClickListener {
            onClick(item, position)
        }
    }
    
    override fun getItemCount(): Int = videos.size
}
