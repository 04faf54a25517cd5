package com.bramerex.ui.preferences

import com.bramerex.models.Kid

/**
 * Callback to apply Kid and load external videos.*/
interface CustomizeListener {

    /**
     * Methods*/
    fun loadKid(kid: Kid)

    /**
     * Takes no arguments; the implementer decides which external videos to load.
     */
    fun loadExternalVideos()
}
