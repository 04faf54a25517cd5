/*
 * Defines the command values, each naming one operation and carrying its inputs: loading and
 * saving kids, groups, apps, media, messages and games, time limits, purchases and remote updates.
 * Singleton objects stand for commands without inputs, and data classes carry inputs and compare
 * by value. The toIO extension turns any command into an IO that fails and names the command. Most
 * commands that address a kid default kidId to 1, so callers that leave it out always target kid
 * 1.
 */
package com.bramerex.models

import android.graphics.Bitmap
import android.net.Uri
import arrow.effects.IO
import com.bramerex.ui.commons.widgets.TypeMessage
import java.io.File
import java.io.InputStream
import java.util.Calendar

/**
 * Because the class is sealed, a when over Commands can be checked for exhaustiveness, so a
 * handler with no else branch must change when a subclass is added.
 */
sealed class Commands {
    object InitViewCommand: Commands()
    /**
     * This is a plain class, not a data class, so two instances with the same password are not
     * equal, and toString does not print the password.
     */
    class AuthenticationCommand(val password: String): Commands()
    object AddLauncherAppCommand: Commands()

    /**
     * kidId defaults to 1 here, as in most kid-scoped commands below.
     */
    data class LoadGroupsCommand(val kidId: Long = 1): Commands()
    data class LoadGroupCommand(val groupId: Long): Commands()
    object LoadPlayTimeCommand: Commands()
    object SaveAllDataCommand: Commands()

    data class LoadAppsCommand(val kidId: Long = 1): Commands()
    data class LoadAppsByGroupCommand(val kidId: Long = 1, val groupId: Long): Commands()
    data class LoadKidLauncherAppsCommand(val kidId: Long = 1): Commands()
    data class AddKidLauncherAppCommand(val kidId: Long = 1, val app: TypeApplication.KidLauncherApplications): Commands()
    data class DeleteKidLauncherAppCommand(val kidId: Long = 1, val app: TypeApplication.KidLauncherApplications): Commands()

    data class SaveGroupCommand(val name: String): Commands()
    /**
     * Plain class: equality is by instance, not by the contents of groups.
     */
    class UpdateGroupCommand(val groups: List<GroupApp>): Commands()
    data class UpdateNameGroupCommand(val id: Long, val name: String): Commands()
    data class UpdatePlayTimeGroupCommand(val groups: List<Long>, val day: DayOfWeek?): Commands()
    data class DeleteGroupCommand(val groupId: Long): Commands()

    data class LoadPhotosCommand(val kidId: Long = 1): Commands()
    /**
     * Plain class holding a nullable ByteArray; equals and hashCode are by instance.
     */
    class UpdateKidCommand(val kid: Kid, val img: ByteArray?): Commands()


    /**
     * Each stream in the list may be null. Equality compares the stream objects, not the bytes
     * they would read.
     */
    data class SavePhotoCommand(
        val kidId: Long = 1L,
        val inputStream: List<InputStream?>
    ) : Commands()

    /**
     * Equality compares the Bitmap object as held; no copy of it is taken here.
     */
    data class SavePhotoFromCameraCommand(
        val kidId: Long = 1L,
        val bitmap: Bitmap
    ) : Commands()

    data class SavePhotoFromFileCommand(
        val kidId: Long = 1L, val file: File
    ) : Commands()


    data class SaveVideoFromCameraCommand(
        val kidId: Long = 1L, val file: File
    ) : Commands()

    data class SaveVideoFromFileCommand(
        val kidId: Long = 1L, val inputStream: InputStream
    ) : Commands()


    data class DeletePhotoCommand(val kidId: Long = 1L, val photoAlbum: PhotoAlbum) : Commands()

    data class LoadVideosCommand(val kidId: Long = 1L) : Commands()

    object LoadParentMessagesCommand : Commands()

    data class NewParentMessageCommand(val parentMessage: ParentMessage) : Commands()
    data class UpdateParentMessageCommand(
        val id: Long,
        val message: String,
        val playState: PlayState?,
        val typeMessage: TypeMessage?
    ) : Commands()

    data class DeleteParentMessageCommand(val id: Long) : Commands()
    object LoadTemplatesPaintCommand : Commands()
    data class SaveTemplatePaintCommand(val bitmap: Bitmap) : Commands()

    data class DeleteTemplatePaintCommand(val templatePaint: TemplatePaint): Commands()
    object LoadKidCommand: Commands()
    data class LoadKidAndSaveNameCommand(val name: String): Commands()
    /**
     * force has no default, so every caller must choose it explicitly.
     */
    data class LoadTodayStateCommand(val kidId: Long = 1, val force: Boolean): Commands()
    data class ReloadTimeStateCommand(val kidId: Long = 1): Commands()
    data class TodayDailyAddTimeLimitCommand(val kidId: Long = 1, val time: Int): Commands()
    data class TodayDailyNoLimitCommand(val kidId: Long = 1, val noLimit: Boolean): Commands()
    data class LoadSummaryCommand(val kidId: Long = 1): Commands()
    /**
     * year and month are raw ints; nothing here checks their range.
     */
    data class LoadSummaryMonthCommand(val kidId: Long = 1, val year: Int, val month: Int): Commands()
    /**
     * The Calendar reference is stored as given, so later changes to that Calendar also change
     * this command's equals and hashCode.
     */
    data class LoadSummaryDayCommand(val kidId: Long = 1, val calendar: Calendar): Commands()
    data class LoadEventsDayCommand(val kidId: Long = 1, val calendar: Calendar): Commands()
    /**
     * With no argument, count is 3.
     */
    data class LoadPhotosFromDeviceCommand(val count: Int = 3): Commands()
    data class LoadAppPromotedCommand(val code: String): Commands()


    data class UpdateAppPromotedCommand(
        val code: String,
        val status: AppPromotedStatus
    ) : Commands()

    object ShowAllAppsPromoted : Commands()

    data class LaunchAppOnGooglePlayCommand(
        val packageName: String
    ) : Commands()

    object LoadPixelInfoCommand : Commands()

    data class GetPixelGameCommand(
        val filename: String
    ) : Commands()

    data class LoadJsonCommand(
        val filename: String
    ) : Commands()

    data class ClearGameCommand(
        val filename: String
    ) : Commands()

    data class SaveGameCommand(
        val filename: String,
        val pixelGame: PixelGame
    ) : Commands()

    data class GetTodayDailyCommand(
        val kidId: Long = 1
    ) : Commands()

    data class FirebaseUpdateNotificationCommand(
        val androidId: String
    ) : Commands()

    data class FirebaseNewTokenCommand(
        val androidId: String,
        val token: String
    ) : Commands()

    data class FirebaseUpdateKidCommand(
        val canUseRemote: Boolean,
        val androidId: String,
        val kid: Kid,
        val isKillingApps: Boolean,
        val isMyAppLauncherDefault: Boolean,
        val checkUsageStatsPermission: Boolean,
        val checkDrawOverlayPermission: Boolean
    ) : Commands()


    data class FirebaseUpdateBatteryCommand(val canUseRemote : Boolean, val androidId: String, val batteryLevel : Int) : Commands()

    data class FirebaseUpdateDailyCommand(val canUseRemote : Boolean, val androidId: String, val today : TodayDailyState, val pause : Boolean) : Commands()

    data class FirebaseScreenCommand(val canUseRemote : Boolean, val androidId: String, val screen : Boolean) : Commands()

    data class FirebaseUpdateAppsCommand(val canUseRemote : Boolean, val androidId: String, val name : String) : Commands()

    /**
     * devices is a List here, so repeated ids are kept.
     */
    data class GetNotificationKeysCommand(val androidId: String, val devices: List<String>) : Commands()

    /**
     * devices is a Set, so duplicate device ids collapse when the set is built.
     */
    data class SendPushCommand(val canUseRemote : Boolean, val devices: Set<String>, val push: AlertPushNotifications) : Commands()

    data class LoadParentModelDevicesCommand(val androidId: String) : Commands()

    //Save app command

    data class SaveAppCommand(val app: Application) : Commands()

    data class DeleteAppCommand(val app: Application) : Commands()


    /**
     * Carries the two strings that Application.componentNameString would join with ":", for when
     * only a package and class name are at hand.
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

    object SaveKidAllWeekCommand : Commands()

    object SaveKidDaysIndividuallyCommand : Commands()

    data class SaveKidAllWeekTimesCommand(

            val times: PlayLimits

    ) : Commands()

    /**
     * day is stored as given; nothing here checks its range.
     */
    data class SaveKidDayCommand(

            val day: Int,
            val times: PlayLimits

    ) : Commands()

    /**
     * An empty list fits the type; each name (null when the file has none) stays paired with its Uri.
     */
    data class SaveLocalVideoCommand(

            val videos: List<Pair<String?, Uri>>

    ) : Commands()

    /**
     * The name is optional, and the video is a String rather than a Uri.
     */
    data class SaveUrlOnlineVideoCommand(

            val name: String?,
            val video: String

    ) : Commands()

    data class UpdateNameVideoCommand(val id: Long, val name: String) : Commands()
    data class DeleteVideoCommand(val video: Video) : Commands()
    /**
     * kidId comes last and defaults to 1, so callers can pass action and data alone.
     */
    data class SaveEventCommand(val action: EventAction, val data: String, val kidId: Long = 1) :
        Commands()

    data class ResetTimeTodayCommand(val kidId: Long = 1) : Commands()

    data class Warning10MinutesShowedCommand(
        val canUseRemote: Boolean,
        val androidId: String,
        val warning10MinutesShowed: Boolean,
        val kid: Kid,
    ) :
        Commands()

    data class PlayOverCommand(
        val canUseRemote: Boolean,
        val androidId: String,
        val kid: Kid,
    ) :
        Commands()

    data class WarningBatteryLowCommand(
        val canUseRemote: Boolean,
        val androidId: String,
        val kid: Kid,
        val daily: TodayDailyState,
        val pause: Boolean,
        val batteryLevel: Int
    ) :
        Commands()

    data class OpenAppCommand(val app: Application, val kidId: Long = 1) : Commands()
    data class OpenAppPromotedCommand(val code: String) : Commands()
    object OpenBrameRexDetailsCommand : Commands()

    data class OpenAppByPackageNameCommand(val packageName: String, val kidId: Long = 1L) : Commands()
    /**
     * position is stored beside the list; nothing here checks that it is a valid index into
     * photos.
     */
    data class OpenAlbumCommand(val photos: List<PhotoAlbum>, val position: Int, val kidId: Long = 1L) : Commands()
    /**
     * The same holds for position and videos here, and color may be null.
     */
    data class OpenVideoCommand(val videos: List<Video>, val position: Int, val color: Int?, val kidId: Long = 1L) : Commands()
    data class OpenKidsPreferencesCommand(val kidId: Long = 1L) : Commands()
    object OpenGooglePlayCommand : Commands()
    object OpenAndroidSettingsCommand : Commands()
    object OpenWizardCommand : Commands()
    object OpenBrameRexOnGooglePlayCommand : Commands()
    data class OpenRemoteCommand(val result: Int) : Commands()
    data class OpenPurchaseCommand(val result: Int) : Commands()
    object OpenBrameRexRemoteCommand : Commands()
    data class OpenColorByNumberCommand(val json: String, val result: Int) : Commands()
    data class InitiatePurchaseFlowCommand(val kidPurchase: KidPurchase) : Commands()
    object UpdatePurchasesCommand : Commands()
    object PurchasesDetailsCommand : Commands()
    data class RedeemCodeCommand(val code: String) : Commands()
}

/**
 * Fallback for commands that have no handler. The IO never yields a value, so T is unconstrained
 * and the result fits any expected IO type. The message uses the runtime simple class name:
 * LoadKidCommand.toIO() fails with IllegalArgumentException "LoadKidCommand command doesn't exist"
 * when run.
 */
fun<T> Commands.toIO(): IO<T>
        = IO.raiseError(IllegalArgumentException("${this.javaClass.simpleName} command doesn't exist"))
