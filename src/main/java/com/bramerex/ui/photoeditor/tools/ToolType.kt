package com.bramerex.ui.photoeditor.tools

/**
 * The tools of the photo editor's tool strip, in the order EditingToolsAdapter shows them.
 */
enum class ToolType {
    BRUSH,
    TEXT,
    ERASER,
    FILTER,
    EMOJI,
    STICKER
}
