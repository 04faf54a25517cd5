/*
 * Glide decoder that gets a bitmap for a video uri through the content resolver and renders it as
 * an icon bitmap. Neither the source string nor the requested size affects the result.
 */
package com.bramerex.ui.commons.glide

import akme.getVideoBitmap
import akme.toBitmapIcon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri

import com.bumptech.glide.Glide
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource

class IconFromVideoDecoder(
        val context: Context,
        val uri: Uri
) : ResourceDecoder<String, Bitmap> {
    override fun getId(): String {
        // Uris without a path all get the empty id, so they collide in the cache.
        return uri.path ?: ""
    }

    override fun decode(source: String, w: Int, h: Int): Resource<Bitmap> {
        // The bitmap is taken at whatever size getVideoBitmap returns, because w and h are not
        // passed on.
        val drawable = BitmapDrawable(context.resources, context.contentResolver.getVideoBitmap(uri))
        val bitmap = context.toBitmapIcon(drawable, true)
        return BitmapResource(bitmap, Glide.get(context).bitmapPool)
    }

}
