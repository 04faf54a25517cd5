// Stand-in for DrawView's (com.byox.drawview) DrawingMode enum.
package com.byox.drawview.enums

enum class DrawingMode {
    /** Touches draw with the current tool. */
    DRAW,
    /** Touches erase what was drawn, along the finger's path. */
    ERASER
}
