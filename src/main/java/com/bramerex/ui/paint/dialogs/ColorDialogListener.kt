/*
 * Receives the colour string picked in ColorDialogFragment.
 */
package com.bramerex.ui.paint.dialogs

interface ColorDialogListener {
    fun loadColor(color: String)
}
