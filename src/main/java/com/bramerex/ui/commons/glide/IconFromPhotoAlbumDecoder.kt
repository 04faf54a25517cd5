/*
 * Glide decoder that renders a PhotoAlbum's thumbnail at the requested width and height, then
 * wraps it as an icon bitmap for Glide's pool. The source string passed to decode is ignored.
 */
package com.bramerex.ui.commons.glide

import akme.toBitmapIcon
import akme.toIcon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bramerex.models.PhotoAlbum

class IconFromPhotoAlbumDecoder(val context: Context, val photoAlbum: PhotoAlbum) : ResourceDecoder<String, Bitmap> {

    /**
     * The id is the album file alone, so the size requested in decode plays no part in the cache
     * key.
     */
    override fun getId(): String {
        return photoAlbum.file
    }

    override fun decode(source: String, w: Int, h: Int): Resource<Bitmap> {
        val icon = photoAlbum.toIcon(w, h)
        val bitmap = context.toBitmapIcon(BitmapDrawable(context.resources, icon), true)
        return BitmapResource(bitmap, Glide.get(context).bitmapPool)
    }

}
