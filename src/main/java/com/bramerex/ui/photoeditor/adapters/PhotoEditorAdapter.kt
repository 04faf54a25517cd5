package com.bramerex.ui.photoeditor.adapters

import akme.setThumbByPhotoAlbum

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.PhotoAlbum

/**
 * This Adapter is responsible for showing all [photos], each one in its own [PhotoEditorViewHolder.icon]*/
class PhotoEditorAdapter(
        /**
         * A custom type list to deal all the photos to show*/
        private val photos: List<PhotoAlbum>,
        /**
         * The listener of this Adapter, listener to know what the kids click*/
        private val onClick: ((PhotoAlbum, Int) -> Unit)) : RecyclerView.Adapter<PhotoEditorAdapter.PhotoEditorViewHolder>() {

    /**
     * Methods of Adapter class*/
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoEditorViewHolder =
            PhotoEditorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.photo_editor_item, parent, false))

    override fun getItemCount(): Int = photos.size

    override fun onBindViewHolder(holder: PhotoEditorViewHolder, position: Int) {
        val photo = photos[position]
        holder.apply {

            // setThumbByPhotoAlbum runs with this item's Glide request manager as its receiver.
            with(Glide.with(itemView.context)) {
                setThumbByPhotoAlbum(itemView.context, icon, photo)
            }
            // The click reports the photo and the position this holder was bound at.
            icon.setOnClickListener { onClick(photo, position) }
        }
    }

    /**
     * Objects of Adapter class*/
    class PhotoEditorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looked up once per holder, so binding does not search the item view each time.
         */
        val icon: ImageView = itemView.findViewById(R.id.photo_editor_item_image)
    }
}
