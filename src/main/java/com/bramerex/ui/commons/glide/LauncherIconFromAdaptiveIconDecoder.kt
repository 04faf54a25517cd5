/*
 * Glide decoder that builds a launcher-style icon by layering the res drawable over the app's
 * fixed launcher background vector. It ignores the source and size arguments and hands the bitmap,
 * possibly null, to Glide's pool.
 */
package com.bramerex.ui.commons.glide

import akme.getCompatDrawable
import akme.getCompatVectorDrawable
import akme.toBitmapIcon

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bramerex.R

class LauncherIconFromAdaptiveIconDecoder(
        val context: Context,
        val res: Int
) : ResourceDecoder<Int, Bitmap> {

    /**
     * Only res forms the id, because the background is the same for every instance.
     */
    override fun getId(): String = res.toString()

    override fun decode(source: Int, w: Int, h: Int): Resource<Bitmap> {

        val drawableBg = context.resources.getCompatVectorDrawable(R.drawable.ic_launcher_background)
        val drawableFg = context.resources.getCompatDrawable(res)
        // Only a missing background leaves bitmap null; the foreground drawable is passed on
        // without a check.
        val bitmap: Bitmap? = drawableBg?.let { context.toBitmapIcon(it, drawableFg) }

        return BitmapResource(bitmap, Glide.get(context).bitmapPool)
    }
}
