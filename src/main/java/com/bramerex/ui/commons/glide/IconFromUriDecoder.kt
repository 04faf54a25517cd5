/*
 * Glide decoder that loads an image from its Uri at the requested width and height and renders it
 * as an icon bitmap. The source argument goes unused, and only the uri given at construction is
 * read.
 */
package com.bramerex.ui.commons.glide

import akme.toBitmapIcon
import akme.toIcon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri

import com.bumptech.glide.Glide
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource

class IconFromUriDecoder(
        val context: Context,
        val uri: Uri
) : ResourceDecoder<String, Bitmap>{

    override fun getId(): String {
        // A uri without a path falls back to an empty id, so all such uris share one cache key.
        return uri.path ?: ""
    }

    override fun decode(source: String, w: Int, h: Int): Resource<Bitmap> {
        val icon = uri.toIcon(w, h)
        val bitmap = context.toBitmapIcon(BitmapDrawable(context.resources, icon), true)
        return BitmapResource(bitmap, Glide.get(context).bitmapPool)
    }
}
