// Stand-in for Android-Image-Cropper's CropImage (com.theartofdev.edmodo.cropper, not served):
// builds the intent of the crop activity, starts it for a result and reads that result back.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.fragment.app.Fragment

object CropImage {

    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204

    internal const val extraSource = "CROP_IMAGE_EXTRA_SOURCE"
    internal const val extraAspectRatioX = "CROP_IMAGE_EXTRA_ASPECT_RATIO_X"
    internal const val extraAspectRatioY = "CROP_IMAGE_EXTRA_ASPECT_RATIO_Y"
    internal const val extraAllowFlipping = "CROP_IMAGE_EXTRA_ALLOW_FLIPPING"
    internal const val extraResultUri = "CROP_IMAGE_EXTRA_RESULT_URI"
    internal const val extraResultError = "CROP_IMAGE_EXTRA_RESULT_ERROR"

    fun activity(uri: Uri?): ActivityBuilder = ActivityBuilder(uri)

    /**
     * Reads what CropImageActivity put into its result intent.
     */
    fun getActivityResult(data: Intent?): ActivityResult =
        ActivityResult(
            data?.getParcelableExtra(extraResultUri),
            data?.getSerializableExtra(extraResultError) as? Exception
        )

    class ActivityBuilder internal constructor(private val source: Uri?) {
        private var aspectRatioX = 0
        private var aspectRatioY = 0
        private var allowFlipping = true

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int): ActivityBuilder {
            this.aspectRatioX = aspectRatioX
            this.aspectRatioY = aspectRatioY
            return this
        }

        fun setAllowFlipping(allowFlipping: Boolean): ActivityBuilder {
            this.allowFlipping = allowFlipping
            return this
        }

        /**
         * The result comes back to the fragment's onActivityResult under
         * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
         */
        fun start(context: Context, fragment: Fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }

        // The aspect ratio and flipping extras are written, but this stub's CropImageActivity
        // never reads them and returns the whole image uncropped, whereas the library opens a
        // cropping screen that holds to that ratio.
        private fun getIntent(context: Context): Intent =
            Intent(context, CropImageActivity::class.java).apply {
                putExtra(extraSource, source)
                putExtra(extraAspectRatioX, aspectRatioX)
                putExtra(extraAspectRatioY, aspectRatioY)
                putExtra(extraAllowFlipping, allowFlipping)
            }
    }

    class ActivityResult(val uri: Uri?, val error: Exception?)
}
