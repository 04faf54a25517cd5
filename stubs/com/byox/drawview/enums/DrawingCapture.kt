// Stand-in for DrawView's (com.byox.drawview) DrawingCapture enum: the form of a capture.
package com.byox.drawview.enums

enum class DrawingCapture {
    /** The capture's first element is an android.graphics.Bitmap. */
    BITMAP
}
