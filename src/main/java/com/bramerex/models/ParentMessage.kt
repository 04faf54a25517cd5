/*
 * Holds a parent's message with an optional id, play state and type; position turns the play state
 * or type into one integer index.
 */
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
     * Recomputed on every read; a non-null playState decides the result and typeMessage is then
     * ignored, e.g. Normal with EatTypeMessage gives 1, not 12.
     */
    val position: Int
        get() = when {
            playState != null -> {
                // Play states take 0–4 and message types take 5–17, so a play-state index never
                // equals a message-type index.
                when (playState) {
                    PlayState.Starting -> 0
                    PlayState.Normal -> 1
                    PlayState.Finishing -> 2
                    PlayState.PlayOver -> 3
                    PlayState.BedTime -> 4
                }
            }
            else -> when (typeMessage) {
                // The spinner position of each type (AddParentMessageDialog); null maps to 0.
                // Listing each keeps this exhaustive so new types need a position.
                TypeMessage.NoPhotosTypeMessage -> 5
                TypeMessage.AppNotAllowedTypeMessage -> 10
                TypeMessage.BedTimeTypeMessage -> 8
                TypeMessage.BreakTypeMessage -> 17
                TypeMessage.EatTypeMessage -> 12
                TypeMessage.HomeworkTypeMessage -> 14
                TypeMessage.PickUpToysTypeMessage -> 13
                TypeMessage.PlayOverTypeMessage -> 7
                TypeMessage.NoVideosTypeMessage -> 6
                TypeMessage.Warning10MinutesTypeMessage -> 9
                TypeMessage.TimeFinishedTypeMessage -> 11
                TypeMessage.ShowerTypeMessage -> 15
                TypeMessage.TutorTypeMessage -> 16
                // This 0 equals Starting's, so position alone can't tell a message with neither
                // field set from a Starting one.
                null -> 0
            }
        }
}
