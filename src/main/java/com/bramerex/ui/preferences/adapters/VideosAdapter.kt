/*
 * Shows a list of Video entries in a RecyclerView, one row per video with a thumbnail, name,
 * storage label, creation date and an options button. The constructor takes the list and two
 * callbacks. onBindViewHolder fills a row from videos[position] and wires the options button to a
 * popup menu whose choices hand that row's Video to onChangeName or onDelete. The adapter only
 * reads the list it is given, so counts and positions follow that list as it stands when
 * RecyclerView asks.
 */
package com.bramerex.ui.preferences.adapters

import akme.getGalleryDateName
import akme.setImageByAdaptiveIcon
import akme.setImageByLocalVideo

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.StorageVideo
import com.bramerex.models.Video

class VideosAdapter(
    private val videos: List<Video>,
    private val onChangeName: (Video) -> Unit,
    private val onDelete: (Video) -> Unit
) : RecyclerView.Adapter<VideosAdapter.IconViewHolder>() {

    /**
     * Looks up the five row views once per inflated row so binding does not repeat findViewById;
     * each id must exist in video_dialog_item, or building the holder throws because the fields
     * are non-null.
     */
    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.video_image)
        val name: TextView = itemView.findViewById(R.id.video_name)
        val storage: TextView = itemView.findViewById(R.id.video_storage)
        val options: ImageView = itemView.findViewById(R.id.video_options)
        val date: TextView = itemView.findViewById(R.id.video_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still lets the layout params resolve against it.
        val view = layoutInflater.inflate(R.layout.video_dialog_item, parent, false)
        return IconViewHolder(view)
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val item = videos[position]
        // The placeholder is set first so a recycled row does not keep showing the previous
        // video's thumbnail while Glide loads the new one.
        holder.icon.setImageResource(R.drawable.ic_videos_black_24dp)
        holder.date.text = holder.itemView.resources.getGalleryDateName(item.created)
        // Album videos always get a fixed label and ignore item.name; the other two types fall
        // back to a no-name string only when name is null.
        holder.name.text = when (item.storageType) {
            StorageVideo.LocalStorageVideo -> item.name ?: holder.itemView.resources.getString(R.string.preferences_no_name)
            StorageVideo.InternetStorageVideo -> item.name ?: holder.itemView.resources.getString(R.string.preferences_no_name)
            StorageVideo.AlbumStorageVideo -> holder.itemView.resources.getString(R.string.preferences_video_created_from_bramerex)
        }
        holder.storage.text = when (item.storageType) {
            StorageVideo.LocalStorageVideo -> holder.itemView.resources.getString(R.string.preferences_storage_local)
            StorageVideo.InternetStorageVideo -> holder.itemView.resources.getString(R.string.preferences_storage_internet)
            StorageVideo.AlbumStorageVideo -> holder.itemView.resources.getString(R.string.preferences_storage_album)
        }
        val uri = Uri.parse(item.path)
        // The bundled sample video gets a built-in thumbnail instead of a frame from the stream
        if (item.storageType == StorageVideo.InternetStorageVideo && item.path == "http://download.blender.org/peach/bigbuckbunny_movies/BigBuckBunny_640x360.m4v") {
            Glide.with(holder.itemView.context).setImageByAdaptiveIcon(
                holder.itemView.context,
                holder.icon,
                R.drawable.bigbug,
                R.drawable.ic_launcher_background,
                R.drawable.bigbug
            )
        } else {
            // Every other item, including local and album videos, has its thumbnail loaded from
            // the parsed uri.
            Glide.with(holder.itemView.context).setImageByLocalVideo(
                holder.itemView.context,
                holder.icon,
                uri
            )
        }
        // The listener captures this item, so a click acts on the video bound at that moment;
        // rebinding the row replaces the listener.
        holder.options.setOnClickListener { view ->
            val context = view.context
            val menu = PopupMenu(context, view)
            // Album videos get their own menu resource, while local and internet videos share
            // video_menu.
            when (item.storageType) {
                StorageVideo.LocalStorageVideo -> menu.menuInflater.inflate(
                    R.menu.video_menu,
                    menu.menu
                )
                StorageVideo.InternetStorageVideo -> menu.menuInflater.inflate(
                    R.menu.video_menu,
                    menu.menu
                )
                StorageVideo.AlbumStorageVideo -> menu.menuInflater.inflate(
                    R.menu.video_menu_album,
                    menu.menu
                )
            }
            // Returning true marks any selected item as consumed, including ids other than the two
            // handled here, which do nothing.
            menu.setOnMenuItemClickListener { item_menu ->
                when (item_menu.itemId) {
                    R.id.video_menu_change_name -> {
                        onChangeName(item)
                    }
                    R.id.video_menu_delete -> {
                        onDelete(item)
                    }
                }
                true
            }
            menu.show()
        }
    }

    /**
     * The count comes straight from the list, which keeps the positions passed to onBindViewHolder
     * within the list's bounds.
     */
    override fun getItemCount(): Int {
        return videos.size
    }
}
