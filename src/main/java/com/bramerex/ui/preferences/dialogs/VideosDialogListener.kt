/*
 * Declares a single callback for saving a specific video.
 */
package com.bramerex.ui.preferences.dialogs

interface VideosDialogListener {

    fun saveBigBuckBunny()

}
