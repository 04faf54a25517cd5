package akme

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.FileProvider

/**
 * A chooser of the apps that give an image: the gallery pickers (ACTION_GET_CONTENT), plus the
 * document picker when includeDocument is set and the camera when includeCamera is set. The camera
 * writes into createTempImageFile(), which getPickImageResultUri then reads back.
 */
fun getPickImageChooserIntent(context: Context, title: String, includeCamera: Boolean, includeDocument: Boolean): Intent {
    val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
        type = "image/*"
    }
    val extraIntents = mutableListOf<Intent>()
    if (includeDocument) {
        extraIntents += Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
    }
    if (includeCamera) {
        context.createTempImageFile()?.let { photoFile ->
            val photoUri = FileProvider.getUriForFile(context, "com.bramerex.fileprovider", photoFile)
            extraIntents += Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                context.addUriPermissions(this, photoUri)
            }
        }
    }
    return Intent.createChooser(galleryIntent, title).apply {
        putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())
    }
}

/**
 * The picked image's uri; a result without data comes from the camera, whose image is in
 * createTempImageFile().
 */
fun getPickImageResultUri(context: Context, data: Intent?): Uri? =
    data?.data ?: context.createTempImageFile()?.let { Uri.fromFile(it) }
