/*
 * Produces a Glide thumbnail from a TemplatePaint: decode ignores its source string and renders
 * the template with toIcon at the requested size, wrapped in a BitmapResource tied to Glide's
 * bitmap pool.
 */
package com.bramerex.ui.commons.glide

import akme.toIcon

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bramerex.models.TemplatePaint

class ThumbFromTemplatePaintDecoder(val context: Context,
                                    val templatePaint: TemplatePaint) : ResourceDecoder<String, Bitmap> {

    /**
     * The template's data string serves as this decoder's id.
     */
    override fun getId(): String = templatePaint.data

    override fun decode(source: String, w: Int, h: Int): Resource<Bitmap> {
        val bitmap = templatePaint.toIcon(w, h)
        return BitmapResource(bitmap, Glide.get(context).bitmapPool)
    }

}
