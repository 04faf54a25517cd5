/*
 * Models a play session's state as fixed singletons, each with a string id. apply maps an id back
 * to its state.
 */
package com.bramerex.models

sealed class PlayState(val id: String) {
    object Starting: PlayState("starting")
    object Normal: PlayState("normal")
    object Finishing: PlayState("finishing")
    object PlayOver: PlayState("play_over")
    object BedTime: PlayState("bed_time")

    companion object {
        /**
         * Any unrecognised id falls through to Normal, as does "normal" itself.
         */
        fun apply(id: String) = when (id) {
            Starting.id ->  Starting
            Finishing.id ->  Finishing
            PlayOver.id ->  PlayOver
            BedTime.id ->  BedTime
            else -> Normal
        }
    }
}
