/*
 * Maps the EXIF orientation tag values 1 to 8 onto singleton objects, with OrientationUndefined
 * holding 0. toExifOrientation turns a raw integer back into its object.
 */
package com.bramerex.models

sealed class ExifOrientation(val id: Int) {
    object OrientationUndefined : ExifOrientation(0)
    object OrientationNormal : ExifOrientation(1)
    object OrientationFlipHorizontal : ExifOrientation(2)
    object OrientationRotate180 : ExifOrientation(3)
    object OrientationFlipVertical : ExifOrientation(4)
    object OrientationTranspose : ExifOrientation(5)
    object OrientationRotate90 : ExifOrientation(6)
    object OrientationTransverse : ExifOrientation(7)
    object OrientationRotate270 : ExifOrientation(8)

    companion object {
        /**
         * Never returns null. Any value outside 1 to 8, 0 included, falls to else and returns
         * OrientationUndefined. For example, 6 gives OrientationRotate90 and 9 gives
         * OrientationUndefined.
         */
        fun toExifOrientation(id: Int) = when (id) {
            OrientationNormal.id -> OrientationNormal
            OrientationFlipHorizontal.id -> OrientationFlipHorizontal
            OrientationRotate180.id -> OrientationRotate180
            OrientationFlipVertical.id -> OrientationFlipVertical
            OrientationTranspose.id -> OrientationTranspose
            OrientationRotate90.id -> OrientationRotate90
            OrientationTransverse.id -> OrientationTransverse
            OrientationRotate270.id -> OrientationRotate270
            else -> OrientationUndefined
        }
    }
}
