/*
 * Produces a Glide thumbnail from a PhotoAlbum: decode ignores its source string and renders the
 * album with toIcon at the requested size, wrapped in a BitmapResource tied to Glide's bitmap
 * pool.
 */
package com.bramerex.ui.commons.glide

import akme.toIcon

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bramerex.models.PhotoAlbum

class ThumbFromPhotoAlbumDecoder(val context: Context,
                                 val photoAlbum: PhotoAlbum) : ResourceDecoder<String, Bitmap> {

    /**
     * The album's file string serves as this decoder's id.
     */
    override fun getId(): String = photoAlbum.file

    override fun decode(source: String, w: Int, h: Int): Resource<Bitmap> {
        val bitmap = photoAlbum.toIcon(w, h)
        return BitmapResource(bitmap, Glide.get(context).bitmapPool)
    }

}
