package com.bramerex.models

import com.bramerex.ui.commons.widgets.TypeMessage

/**
 * Messages data model
 */
data class ParentMessage(
    val id: Long? = null,
    val message: String,
    val playState: PlayState? = null,
    val typeMessage: TypeMessage? = null
) : App {

    /**
     * Recomputed on each read; a non-null playState takes precedence over typeMessage.
     */
    val position: Int
        get() = when {
            playState != null -> {
                // Exhaustive over PlayState, so a new state won't compile until it is mapped.
                when (playState) {
                    PlayState.Starting -> 0
                    PlayState.Normal -> 1
                    PlayState.Finishing -> 2
                    PlayState.BedTime -> 3
                    PlayState.PlayOver -> 4
                }
            }
            else -> when (typeMessage) {
                // Every type, and null, maps to 0; listing each keeps this exhaustive so new types
                // need a position.
                TypeMessage.NoPhotosTypeMessage -> 0
                TypeMessage.AppNotAllowedTypeMessage -> 0
                TypeMessage.BedTimeTypeMessage -> 0
                TypeMessage.BreakTypeMessage -> 0
                TypeMessage.EatTypeMessage -> 0
                TypeMessage.HomeworkTypeMessage -> 0
                TypeMessage.PickUpToysTypeMessage -> 0
                TypeMessage.PlayOverTypeMessage -> 0
                TypeMessage.NoVideosTypeMessage -> 0
                TypeMessage.Warning10MinutesTypeMessage -> 0
                TypeMessage.TimeFinishedTypeMessage -> 0
                TypeMessage.ShowerTypeMessage -> 0
                TypeMessage.TutorTypeMessage -> 0
                null -> 0
            }
        }
}
