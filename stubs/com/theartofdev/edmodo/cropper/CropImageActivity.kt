// Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper, not
// served): shows no cropping UI; it copies the given image into a file of the cache folder and
// returns that file's uri as the result, or the error with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import java.io.File

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source: Uri? = intent.getParcelableExtra(CropImage.extraSource)
        try {
            val input = source?.let { contentResolver.openInputStream(it) }
                ?: throw IllegalArgumentException("No image to crop: $source")
            val output = File.createTempFile("cropped", ".jpg", cacheDir)
            input.use { stream -> output.outputStream().use { stream.copyTo(it) } }
            setResult(RESULT_OK, Intent().putExtra(CropImage.extraResultUri, Uri.fromFile(output)))
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.extraResultError, e))
        }
        finish()
    }
}
