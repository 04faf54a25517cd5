/*
 * Maps the app's current play or pause state to one of a fixed set of on-screen message kinds, and
 * maps a stored string id back to that kind. Each kind is a singleton object carrying its own id.
 * getTypeMessage chooses a kind from live state. apply turns a saved id back into the same object,
 * so a kind survives being stored as a string. An id that matches no kind falls back to
 * BreakTypeMessage.
 */
package com.bramerex.ui.commons.widgets

import com.bramerex.models.PlayState
import com.bramerex.models.RestingTime

/**
 * id is the key that apply matches on, so every object needs a distinct id; if two shared one, the
 * later object could never be returned by apply.
 */
sealed class TypeMessage(val id: String) {
    object NoPhotosTypeMessage : TypeMessage("no-photos")
    object NoVideosTypeMessage : TypeMessage("no-videos")

    object PlayOverTypeMessage : TypeMessage("play-over")
    object BedTimeTypeMessage : TypeMessage("bed-time")
    object Warning10MinutesTypeMessage : TypeMessage("warning-10")
    object AppNotAllowedTypeMessage : TypeMessage("app-not-allowed")
    object TimeFinishedTypeMessage : TypeMessage("time-finished")
    object EatTypeMessage : TypeMessage("eat")
    object PickUpToysTypeMessage : TypeMessage("pickup-toys")
    object HomeworkTypeMessage : TypeMessage("homework")
    object ShowerTypeMessage : TypeMessage("shower")
    object TutorTypeMessage : TypeMessage("tutor")
    object BreakTypeMessage : TypeMessage("break")


    companion object {
        /**
         * The first matching branch wins. When not paused, only PlayOver and BedTime get their own
         * message, and restingTime is ignored. When paused, playState is ignored and restingTime
         * decides. For example, isPause=true with Eat gives EatTypeMessage, and isPause=false with
         * any other play state reaches else and gives PlayOverTypeMessage. Five kinds are never
         * returned here: NoPhotos, NoVideos, Warning10Minutes, AppNotAllowed and TimeFinished.
         */
        fun getTypeMessage(playState: PlayState, isPause: Boolean, restingTime: RestingTime): TypeMessage {
            return when {
                !isPause && playState == PlayState.PlayOver -> PlayOverTypeMessage
                !isPause && playState == PlayState.BedTime -> BedTimeTypeMessage

                isPause && restingTime == RestingTime.Eat -> EatTypeMessage
                isPause && restingTime == RestingTime.PickUpToys -> PickUpToysTypeMessage
                isPause && restingTime == RestingTime.Homework -> HomeworkTypeMessage
                isPause && restingTime == RestingTime.Shower -> ShowerTypeMessage
                isPause && restingTime == RestingTime.Tutor -> TutorTypeMessage

                // Any pause whose resting time matched none of the five cases above lands here.
                isPause -> BreakTypeMessage

                else -> PlayOverTypeMessage
            }
        }

        /**
         * Every object except BreakTypeMessage is listed, because Break is reached through else;
         * an empty or unknown id therefore also yields BreakTypeMessage.
         */
        fun apply(id: String): TypeMessage {
            return when (id) {
                NoPhotosTypeMessage.id -> NoPhotosTypeMessage
                NoVideosTypeMessage.id -> NoVideosTypeMessage

                PlayOverTypeMessage.id -> PlayOverTypeMessage
                BedTimeTypeMessage.id -> BedTimeTypeMessage
                Warning10MinutesTypeMessage.id -> Warning10MinutesTypeMessage
                AppNotAllowedTypeMessage.id -> AppNotAllowedTypeMessage
                TimeFinishedTypeMessage.id -> TimeFinishedTypeMessage
                EatTypeMessage.id -> EatTypeMessage
                PickUpToysTypeMessage.id -> PickUpToysTypeMessage
                HomeworkTypeMessage.id -> HomeworkTypeMessage
                ShowerTypeMessage.id -> ShowerTypeMessage
                TutorTypeMessage.id -> TutorTypeMessage

                else -> BreakTypeMessage
            }
        }
    }
}
