// Stand-in for DrawView's (com.byox.drawview) DrawingTool enum: the shape a touch draws.
package com.byox.drawview.enums

enum class DrawingTool {
    PEN,
    LINE,
    ARROW,
    RECTANGLE,
    CIRCLE,
    ELLIPSE
}
