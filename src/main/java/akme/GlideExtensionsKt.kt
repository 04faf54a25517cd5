/*
 * Extension functions that load app icons, previews and thumbnails into an ImageView through
 * Glide's older custom model pipeline. Most of them pair a model loader with a decoder that builds
 * the Bitmap from the given source, a cacheDecoder that reads cached bitmaps back as streams, and
 * a BitmapEncoder that writes them. The value passed to load() is the model, from which Glide
 * derives its cache key, so suffixes such as "_preview" and "_thumb" keep different renderings of
 * the same file apart. Application.setImage at the end picks one of these by the application's
 * type.
 */
package akme

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.load.resource.file.FileToStreamDecoder
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bramerex.R
import com.bramerex.models.Application
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.TemplatePaint
import com.bramerex.models.TypeApplication
import com.bramerex.ui.commons.glide.IconFromAdaptiveIconDecoder
import com.bramerex.ui.commons.glide.IconFromPackageDecoder
import com.bramerex.ui.commons.glide.IconFromPackageLoader
import com.bramerex.ui.commons.glide.IconFromPhotoAlbumDecoder
import com.bramerex.ui.commons.glide.IconFromPhotoAlbumLoader
import com.bramerex.ui.commons.glide.IconFromResourceLoader
import com.bramerex.ui.commons.glide.IconFromUriDecoder
import com.bramerex.ui.commons.glide.IconFromVideoDecoder
import com.bramerex.ui.commons.glide.IconFromVideoLoader
import com.bramerex.ui.commons.glide.LauncherIconFromAdaptiveIconDecoder
import com.bramerex.ui.commons.glide.ThumbFromPhotoAlbumDecoder
import com.bramerex.ui.commons.glide.ThumbFromTemplatePaintDecoder
import java.io.File

/**
 * The model is packageName followed by className, while the decoder receives both separately.
 * Kotlin concatenates a null className as the text "null", so "com.example" with no class becomes
 * "com.examplenull". Each activity of a package therefore gets its own key.
 */
fun RequestManager.setImageByPackageName(context: Context, imageView: ImageView, packageName: String, className: String? = null) {
    using(IconFromPackageLoader(), String::class.java)
            .from(String::class.java)
            .`as`(Bitmap::class.java)
            .decoder(IconFromPackageDecoder(context, packageName, className))
            .cacheDecoder(FileToStreamDecoder(StreamBitmapDecoder(context)))
            .encoder(BitmapEncoder())
            .load(packageName + className)
            .placeholder(R.drawable.placeholder_launcher_icon)
            .into(imageView)
}

/**
 * Disk caching is turned off, so no cacheDecoder or encoder is set. Any load the memory cache
 * cannot serve runs IconFromAdaptiveIconDecoder again. The res id is both the model and the key;
 * background and foreground do not affect the key.
 */
fun RequestManager.setImageByAdaptiveIcon(context: Context, imageView: ImageView, res: Int, background: Int, foreground: Int) {
    using(IconFromResourceLoader(), Int::class.java)
            .from(Int::class.java)
            .`as`(Bitmap::class.java)
            .decoder(IconFromAdaptiveIconDecoder(context, res, background, foreground))
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .load(res)
            .placeholder(R.drawable.placeholder_launcher_icon)
            .into(imageView)
}

/**
 * Works like setImageByAdaptiveIcon, but the decoder is given only the resource id, and it also
 * skips the disk cache.
 */
fun RequestManager.setLauncherIconByAdaptiveIcon(context: Context, imageView: ImageView, res: Int) {
    using(IconFromResourceLoader(), Int::class.java)
            .from(Int::class.java)
            .`as`(Bitmap::class.java)
            .decoder(LauncherIconFromAdaptiveIconDecoder(context, res))
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .load(res)
            .placeholder(R.drawable.placeholder_launcher_icon)
            .into(imageView)
}

/**
 * The model is the Uri's path plus "_preview". Android's Uri.getPath can return null, and that
 * gives the key "null_preview".
 */
fun RequestManager.setIconByUri(context: Context, imageView: ImageView, uri: Uri) {
    using(IconFromPhotoAlbumLoader(), String::class.java)
            .from(String::class.java)
            .`as`(Bitmap::class.java)
            .decoder(IconFromUriDecoder(context, uri))
            .cacheDecoder(FileToStreamDecoder(StreamBitmapDecoder(context)))
            .encoder(BitmapEncoder())
            .load(uri.path + "_preview")
            .placeholder(R.drawable.placeholder_launcher_icon)
            .into(imageView)
}

/**
 * Uses the same "_preview" suffix as setIconByUri. A photo album whose file equals a Uri's path
 * therefore produces the same model string, for example "/a.jpg_preview".
 */
fun RequestManager.setIconByPhotoAlbum(context: Context, imageView: ImageView, photoAlbum: PhotoAlbum) {
    using(IconFromPhotoAlbumLoader(), String::class.java)
            .from(String::class.java)
            .`as`(Bitmap::class.java)
            .decoder(IconFromPhotoAlbumDecoder(context, photoAlbum))
            .cacheDecoder(FileToStreamDecoder(StreamBitmapDecoder(context)))
            .encoder(BitmapEncoder())
            .load(photoAlbum.file + "_preview")
            .placeholder(R.drawable.placeholder_launcher_icon)
            .into(imageView)
}

/**
 * The model is templatePaint.data plus "_thumb". A grey placeholder is shown instead of the
 * launcher icon placeholder.
 */
fun RequestManager.setThumbByTemplatePaint(context: Context, imageView: ImageView, templatePaint: TemplatePaint) {
    using(IconFromPhotoAlbumLoader(), String::class.java)
            .from(String::class.java)
            .`as`(Bitmap::class.java)
            .decoder(ThumbFromTemplatePaintDecoder(context, templatePaint))
            .cacheDecoder(FileToStreamDecoder(StreamBitmapDecoder(context)))
            .encoder(BitmapEncoder())
            .load(templatePaint.data + "_thumb")
            .placeholder(R.drawable.placeholder_grey_background)
            .into(imageView)
}

/**
 * The "_thumb" suffix keeps this cache entry apart from the "_preview" entry that
 * setIconByPhotoAlbum makes for the same file.
 */
fun RequestManager.setThumbByPhotoAlbum(context: Context, imageView: ImageView, photoAlbum: PhotoAlbum) {
    using(IconFromPhotoAlbumLoader(), String::class.java)
            .from(String::class.java)
            .`as`(Bitmap::class.java)
            .decoder(ThumbFromPhotoAlbumDecoder(context, photoAlbum))
            .cacheDecoder(FileToStreamDecoder(StreamBitmapDecoder(context)))
            .encoder(BitmapEncoder())
            .load(photoAlbum.file + "_thumb")
            .placeholder(R.drawable.placeholder_grey_background)
            .into(imageView)
}

/**
 * Uses Glide's default File loading, with no custom decoder. onGone is called once the request
 * settles, whether it succeeded or failed.
 */
fun RequestManager.setImageByPhotoAlbum(imageView: ImageView, photoAlbum: PhotoAlbum, onGone: () -> Unit) {
    load(File(photoAlbum.file))
            .listener(object : RequestListener<File, GlideDrawable> {
                override fun onException(e: Exception?, model: File?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                    onGone()
                    // Returning false leaves the event unconsumed, so Glide still applies its
                    // default failure handling to the target.
                    return false
                }

                override fun onResourceReady(resource: GlideDrawable?, model: File?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                    onGone()
                    // Returning false lets Glide set the loaded drawable on the ImageView as usual
                    // after onGone runs.
                    return false
                }
            })
            .into(imageView)
}

fun RequestManager.setImageByFile(imageView: ImageView, file: String) {
    // centerCrop scales the image to fill the ImageView and crops the overflow.
    load(File(file)).centerCrop().into(imageView)
}

/**
 * The Uri itself is the model, so the Glide cache key comes from the whole Uri rather than from
 * its path plus a suffix.
 */
fun RequestManager.setImageByLocalVideo(context: Context, imageView: ImageView, uri: Uri) {
    using(IconFromVideoLoader(), String::class.java)
            .from(Uri::class.java)
            .`as`(Bitmap::class.java)
            .decoder(IconFromVideoDecoder(context, uri))
            .cacheDecoder(FileToStreamDecoder(StreamBitmapDecoder(context)))
            .encoder(BitmapEncoder())
            .load(uri)
            .placeholder(R.drawable.placeholder_launcher_icon)
            .into(imageView)
}

fun Application.setImage(context: Context, imageView: ImageView) {
    // NormalApplication is matched by equality, while the other branches use type checks. Those
    // type checks smart-cast typeApplication, which lets the branches read app and appPromoted.
    when (typeApplication) {
        TypeApplication.NormalApplication -> {
            Glide.with(context).setImageByPackageName(context, imageView, packageName, className)
        }
        is TypeApplication.KidLauncherApplication -> {
            // Every built-in kid app shares R.drawable.ic_launcher_background and differs only in
            // its mipmap and foreground drawable.
            when (typeApplication.app) {
                TypeApplication.KidLauncherApplications.Camera -> {
                    Glide.with(context).setImageByAdaptiveIcon(context, imageView, R.mipmap.ic_kids_camera,
                            R.drawable.ic_launcher_background, R.drawable.ic_camera_foreground)
                }
                TypeApplication.KidLauncherApplications.PhotoEditor -> {
                    Glide.with(context).setImageByAdaptiveIcon(context, imageView, R.mipmap.ic_photo_editor,
                            R.drawable.ic_launcher_background, R.drawable.ic_photo_editor_foreground)
                }
                TypeApplication.KidLauncherApplications.Paint -> {
                    Glide.with(context).setImageByAdaptiveIcon(context, imageView, R.mipmap.ic_paint,
                            R.drawable.ic_launcher_background, R.drawable.ic_paint_foreground)
                }
                TypeApplication.KidLauncherApplications.ColorByNumber -> {
                    Glide.with(context).setImageByAdaptiveIcon(context, imageView, R.mipmap.ic_8bits,
                            R.drawable.ic_launcher_background, R.drawable.ic_8bits_foreground)
                }
            }
        }
        is TypeApplication.KidLauncherAppPromoted -> {
            // Promoted apps use a launcher icon resource named after their code
            Glide.with(context).setLauncherIconByAdaptiveIcon(context, imageView,
                    context.resources.getDrawableIdByName("ic_" + typeApplication.appPromoted.code))
        }
    }
}
