/*
 * Renders a text message as a square QR-code image with ZXing. setQR asks encodeAsBitmap for a
 * size-by-size code. That method chooses a character-set hint, lets MultiFormatWriter produce a
 * BitMatrix, and copies each cell into an ARGB bitmap as black or white.
 */
package com.bramerex.ui.commons.widgets

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix

import java.util.Hashtable

class QRView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    /**
     * ARGB ints used as the only two pixel colours written into the bitmap.
     */
    private val WHITE = -0x1
    private val BLACK = -0x1000000

    fun setQR(message: String, size: Int) {
        // A WriterException thrown during encoding is not caught here, so it reaches the caller of
        // setQR.
        val bitmap = encodeAsBitmap(message, BarcodeFormat.QR_CODE, size, size)
        setImageBitmap(bitmap)
    }

    @Throws(WriterException::class)
    private fun encodeAsBitmap(
        contents: String,
        format: BarcodeFormat,
        desiredWidth: Int,
        desiredHeight: Int
    ): Bitmap {
        // When the text needs no UTF-8, hints stays null and no character-set hint is passed to
        // the writer.
        val hints: Hashtable<EncodeHintType, Any>?
        val encoding = guessAppropriateEncoding(contents)
        if (encoding != null) {
            hints = Hashtable(2)
            hints[EncodeHintType.CHARACTER_SET] = encoding
        } else {
            hints = null
        }

        val writer = MultiFormatWriter()
        val result: BitMatrix = writer.encode(contents, format, desiredWidth, desiredHeight, hints)
        // Width and height are read back from the matrix rather than taken from the requested
        // size.
        val width = result.width
        val height = result.height
        val pixels = IntArray(width * height)

        for (y in 0 until height) {
            // The pixels are stored row by row: pixel (x, y) sits at y*width + x, the same order
            // setPixels reads with stride width.
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (result[x, y]) BLACK else WHITE
            }
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    private fun guessAppropriateEncoding(contents: CharSequence): String? {
        // Any character outside Latin-1 needs UTF-8
        for (i in 0 until contents.length) {
            // For example, 'é' is 0xE9 and stays within Latin-1, while '€' is 0x20AC and makes the
            // method return UTF-8.
            if (contents[i].toInt() > 0xFF) {
                return "UTF-8"
            }
        }
        return null
    }
}
