// Stand-in for DrawView's (com.byox.drawview) BackgroundType enum: what kind of object is given as the background image.
package com.byox.drawview.enums

enum class BackgroundType {
    /** A java.io.File of an image. */
    FILE,
    /** An android.graphics.Bitmap. */
    BITMAP
}
