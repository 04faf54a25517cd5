// Stand-in for PhotoEditor's (ja.burhanrashid52.photoeditor) ViewType enum: the kind of thing placed on the photo.
package ja.burhanrashid52.photoeditor

enum class ViewType {
    BRUSH_DRAWING,
    TEXT,
    IMAGE,
    EMOJI
}
