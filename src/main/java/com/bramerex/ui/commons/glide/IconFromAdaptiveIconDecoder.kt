/*
 * Glide decoder that turns drawable resources into an icon bitmap, choosing its inputs by platform
 * check. When Akme.upperOrEqualTo26() holds, the single res drawable is rendered. Otherwise the
 * icon is composed from the separate background and foreground vectors. The source and size
 * arguments are ignored, and the result, possibly null, is wrapped for Glide's bitmap pool.
 */
package com.bramerex.ui.commons.glide

import akme.Akme
import akme.getCompatDrawable
import akme.getCompatVectorDrawable
import akme.toBitmapIcon
import akme.upperOrEqualTo26

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource

class IconFromAdaptiveIconDecoder(
        val context: Context,
        val res: Int,
        val resBgVector: Int,
        val resFgVector: Int
) : ResourceDecoder<Int, Bitmap> {

    /**
     * The id is only res, so decoders with the same res but different vectors share a cache key.
     */
    override fun getId(): String = res.toString()

    override fun decode(source: Int, w: Int, h: Int): Resource<Bitmap> {

        val bitmap: Bitmap?
        if (Akme.upperOrEqualTo26()) {
            val drawable = context.resources.getCompatDrawable(res)
            bitmap = context.toBitmapIcon(drawable)
        } else {
            // Older platforms: compose the icon from separate background and foreground vectors
            val drawableBg = context.resources.getCompatVectorDrawable(resBgVector)
            val drawableFg = context.resources.getCompatVectorDrawable(resFgVector)
            // If either vector fails to load, bitmap stays null instead of being built from one
            // layer.
            bitmap = if (drawableBg != null && drawableFg != null) {
                context.toBitmapIcon(drawableBg, drawableFg)
            } else null
        }
        return BitmapResource(bitmap, Glide.get(context).bitmapPool)
    }
}
