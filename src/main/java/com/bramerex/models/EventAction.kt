/*
 * Defines a closed set of singleton event kinds, each tagged with a fixed integer id, and converts
 * between the objects and their ids. toAction turns a raw id back into its object, and
 * eventForFinishApp picks out the kinds that count as finishing an app. Ids must stay unique and
 * unchanged, since toAction matches on them.
 */
package com.bramerex.models

sealed class EventAction(val id: Int) {

    object UnknownAction : EventAction(0)
    object LaunchAppAction : EventAction(1)
    object LaunchCameraAction : EventAction(2)
    object LaunchVideoAction : EventAction(3)
    object TakePhotoAction : EventAction(4)
    object WatchVideoAction : EventAction(5)
    object TurnOnScreenAction : EventAction(6)
    object TurnOffScreenAction : EventAction(7)
    object ResumeLauncherAction : EventAction(8)
    /**
     * No object uses id 9, so toAction(9) yields UnknownAction.
     */
    object AppKilledAction : EventAction(10)
    object LaunchAlbumAction : EventAction(11)
    object LaunchKidPreferencesAction : EventAction(12)
    object DestroyLauncherAction : EventAction(13)
    object ParentalControlAccessByPINAction : EventAction(14)
    object RestrictedAccessAction: EventAction(15)
    object UnrestrictedAccessAction: EventAction(16)
    object AddTimeTodayAction: EventAction(17)
    object NowAction: EventAction(18)
    object CaptureVideoAction: EventAction(19)
    object LaunchPhotoEditorAction: EventAction(20)
    object LaunchPaintAction: EventAction(21)
    object DrawPictureAction: EventAction(22)
    object TemplatePaintCreatedAction: EventAction(23)
    object PhotoEditedAction: EventAction(24)
    object LaunchColorByNumberAction: EventAction(25)

    companion object {
        /**
         * Returns true only for ResumeLauncherAction and LaunchKidPreferencesAction. Every other
         * kind gives false, UnknownAction included.
         */
        fun eventForFinishApp(event: EventAction) = event == ResumeLauncherAction || event == LaunchKidPreferencesAction

        /**
         * Compares the id against each object's id in turn and never returns null. Any id no
         * object uses falls to else and gives UnknownAction: 0, 9, negative ids and anything above
         * 25. For example, 20 gives LaunchPhotoEditorAction and 26 gives UnknownAction. A new
         * object needs its own branch here, or its id decodes as UnknownAction.
         */
        fun toAction(id: Int) = when (id) {
            LaunchAppAction.id -> LaunchAppAction
            LaunchCameraAction.id -> LaunchCameraAction
            LaunchVideoAction.id -> LaunchVideoAction
            TakePhotoAction.id -> TakePhotoAction
            WatchVideoAction.id -> WatchVideoAction
            TurnOnScreenAction.id -> TurnOnScreenAction
            TurnOffScreenAction.id -> TurnOffScreenAction
            ResumeLauncherAction.id -> ResumeLauncherAction
            AppKilledAction.id -> AppKilledAction
            LaunchAlbumAction.id -> LaunchAlbumAction
            LaunchKidPreferencesAction.id -> LaunchKidPreferencesAction
            DestroyLauncherAction.id -> DestroyLauncherAction
            ParentalControlAccessByPINAction.id -> ParentalControlAccessByPINAction
            RestrictedAccessAction.id -> RestrictedAccessAction
            UnrestrictedAccessAction.id -> UnrestrictedAccessAction
            AddTimeTodayAction.id -> AddTimeTodayAction
            NowAction.id -> NowAction
            CaptureVideoAction.id -> CaptureVideoAction
            LaunchPaintAction.id -> LaunchPaintAction
            DrawPictureAction.id -> DrawPictureAction
            LaunchPhotoEditorAction.id -> LaunchPhotoEditorAction
            TemplatePaintCreatedAction.id -> TemplatePaintCreatedAction
            PhotoEditedAction.id -> PhotoEditedAction
            LaunchColorByNumberAction.id -> LaunchColorByNumberAction
            else -> UnknownAction
        }
    }


}
