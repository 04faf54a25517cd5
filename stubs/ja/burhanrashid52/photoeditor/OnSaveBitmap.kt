// Stand-in for PhotoEditor's (ja.burhanrashid52.photoeditor) OnSaveBitmap callback of PhotoEditor.saveAsBitmap.
package ja.burhanrashid52.photoeditor

import android.graphics.Bitmap

interface OnSaveBitmap {
    fun onBitmapReady(saveBitmap: Bitmap?)

    fun onFailure(e: Exception)
}
