package com.bramerex.models

import android.net.Uri

// Nested command types that save or delete kid and app settings, and ones that save
// local or online videos.

sealed class Commands {

    /**
     * Data classes compare by value, so two commands with equal fields are equal and hash alike.
     */
    data class DeleteAppComponentCommand(

            val packageName: String,
            val className: String) : Commands()

    data class SaveBrameRexAppCommand(

            val app: BrameRexApplication

    ) : Commands()

    data class DeleteBrameRexAppCommand(

            val app: BrameRexApplication

    ) : Commands()

    data class SaveKidShowPhotosCommand(

            val showPhotos: Boolean

    ) : Commands()

    data class SaveKidShowVideosCommand(

            val showVideos: Boolean

    ) : Commands()


    data class SaveKidHideOnlineAppsCommand(

            val hideOnlineApps: Boolean

    ) : Commands()

    data class SaveKidColorCommand(

            val color: Int

    ) : Commands()

    data class SaveKidSexCommand(

            val sex: KidSex

    ) : Commands()

    data class SaveKidNameCommand(

            val name: String

    ) : Commands()

    /**
     * Holds no data, so one shared instance serves every use and compares by identity.
     */
    object SaveKidAllWeekCommand : Commands()

    object SaveKidDaysIndividuallyCommand : Commands()

    data class SaveKidAllWeekTimesCommand(

            val times: PlayLimits

    ) : Commands()

    /**
     * The type does not limit day; any Int is accepted here.
     */
    data class SaveKidDayCommand(

            val day: Int,
            val times: PlayLimits

    ) : Commands()

    /**
     * An empty list fits the type; each String stays paired with its Uri.
     */
    data class SaveLocalVideoCommand(

            val videos: List<Pair<String, Uri>>

    ) : Commands()

    /**
     * Only video is required; name may be null.
     */
    data class SaveUrlOnlineVideoCommand(

            val name: String?,
            val video: String

    ) : Commands()
}
