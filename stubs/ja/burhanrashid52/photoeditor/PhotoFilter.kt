// Stand-in for PhotoEditor's (ja.burhanrashid52.photoeditor) PhotoFilter enum: the effects
// PhotoEditor.setFilterEffect applies to the source image (here as colour matrices).
package ja.burhanrashid52.photoeditor

enum class PhotoFilter {
    NONE,
    BLACK_WHITE,
    GRAY_SCALE,
    SEPIA,
    NEGATIVE,
    BRIGHTNESS,
    CONTRAST,
    SATURATE,
    TEMPERATURE,
    TINT
}
