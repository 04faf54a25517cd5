// Stand-in for PhotoEditor's (ja.burhanrashid52.photoeditor) PhotoEditorView: a frame holding the
// photo (`source`), the brush overlay and, above them, the texts, emojis and images PhotoEditor places.
package ja.burhanrashid52.photoeditor

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

class PhotoEditorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** The photo being edited. */
    val source: ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
    }

    internal val brushDrawingView = BrushDrawingView(context)

    init {
        addView(source, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(brushDrawingView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
