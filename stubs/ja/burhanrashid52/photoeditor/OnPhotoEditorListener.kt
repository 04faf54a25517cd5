// Stand-in for PhotoEditor's (ja.burhanrashid52.photoeditor) OnPhotoEditorListener: what
// PhotoEditor reports about the views placed on the photo.
package ja.burhanrashid52.photoeditor

import android.view.View

interface OnPhotoEditorListener {
    /** A placed text was tapped: [rootView] is that text's view, to pass back to PhotoEditor.editText. */
    fun onEditTextChangeListener(rootView: View?, text: String?, colorCode: Int)

    fun onAddViewListener(viewType: ViewType?, numberOfAddedViews: Int)

    /** Older form of the removal callback, without the kind of view. */
    fun onRemoveViewListener(numberOfAddedViews: Int)

    fun onRemoveViewListener(viewType: ViewType?, numberOfAddedViews: Int)

    /** A finger went down on a placed view or started a brush stroke. */
    fun onStartViewChangeListener(viewType: ViewType?)

    /** The finger was lifted. */
    fun onStopViewChangeListener(viewType: ViewType?)
}
