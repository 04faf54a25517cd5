/*
 * Glide decoder that asks the package manager for an installed app's icon and renders it into an
 * icon bitmap. The source string and the requested size are not used, so the result depends only
 * on the constructor values.
 */
package com.bramerex.ui.commons.glide

import akme.toBitmapIcon

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource

class IconFromPackageDecoder(val context: Context, val packageName: String, val className: String?) : ResourceDecoder<String, Bitmap> {

    /**
     * Keyed only by packageName, so icons for different className values in one package share an
     * id.
     */
    override fun getId(): String {
        return packageName
    }

    override fun decode(source: String, w: Int, h: Int): Resource<Bitmap> {
        // Prefer the activity icon, falling back to the application icon
        val drawable = className?.let { className ->
            context.applicationContext.packageManager.getActivityIcon(ComponentName(packageName, className))
        } ?: context.applicationContext.packageManager.getApplicationIcon(packageName)
        val bitmap = context.toBitmapIcon(drawable)
        return BitmapResource(bitmap, Glide.get(context).bitmapPool)
    }
}
