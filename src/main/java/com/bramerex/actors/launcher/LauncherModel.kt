/*
 * Turns launcher commands into deferred IO programs that read from the repository, context, album,
 * events and remote services, then publish the results into observable State fields for the
 * launcher UI. The public send, sendGettingString and sendGettingListOfString dispatch on the
 * Commands subtype, and any command a method does not handle falls through to command.toIO(). The
 * time-related commands share todayDailyState as a cache, and applicationsState feeds the
 * used-minutes calculation. Loading today's state before reloading the time state gives the limit
 * fields a value to read.
 */
package com.bramerex.actors.launcher

import akme.State
import akme.getDayOfWeek
import akme.logD
import akme.toKey
import androidx.lifecycle.ViewModel
import arrow.core.Try
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.conversions.repository2app.toApplication
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.Event
import com.bramerex.models.EventAction
import com.bramerex.models.GroupApp
import com.bramerex.models.ImageAlbumType
import com.bramerex.models.Kid
import com.bramerex.models.ParentsDatabase
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.TodayDailyState
import com.bramerex.models.TodayUsedUpTimeState
import com.bramerex.models.TypeApplication
import com.bramerex.models.Video
import com.bramerex.models.inDayOfWeek
import com.bramerex.models.removeDuplicates
import com.bramerex.models.toIO
import com.bramerex.models.toMap
import com.bramerex.services.AlbumService
import com.bramerex.services.ApiService
import com.bramerex.services.ContextService
import com.bramerex.services.EventsService
import com.bramerex.services.FirebaseInstanceService
import com.bramerex.services.FirebaseService
import com.bramerex.services.RepositoryService
import java.io.FileInputStream
import java.util.Date

/**
 * Because every public method only builds arrow IO values inside binding, no repository or network
 * work runs until the caller runs the returned IO.
 */
class LauncherModel(val contextService: ContextService,
                    val albumService: AlbumService,
                    val eventsService: EventsService,
                    val repositoryService: RepositoryService,
                    val firebaseService: FirebaseService,
                    val firebaseInstanceService: FirebaseInstanceService,
                    val apiService: ApiService) : ViewModel() {

    /**
     * Each State is written only by the commands below, and todayDailyState is also read back as a
     * cache by the time-limit commands.
     */
    val todayDailyState = State<TodayDailyState>()
    val applicationsState = State<List<Application>>()
    val groupsState = State<List<GroupApp>>()
    val videosState = State<List<Video>>()
    val photosState = State<List<PhotoAlbum>>()
    val kidState = State<Kid>()
    val lastUsedUpMinutesTodayState = State<TodayUsedUpTimeState>()
    val isInstalledSomePromotedApp = State<Boolean>()

    /**
     * With force false and a cached value for today, the cached object is updated with the new
     * minutes and re-posted. Otherwise kid and daily are reloaded and a fresh state is created, so
     * settings just saved to the repository take effect.
     */
    private fun updateTodayDailyState(usedUpMinutes: Int, force: Boolean): IO<Unit> = binding {

        val todayDailyValue = todayDailyState.getValue()
        if (todayDailyValue?.isToday() == true
            && !force
            && !todayDailyState.isNull()
        ) todayDailyState.getValueUnsafe().update(usedUpMinutes).also { todayDailyState.postValue() }
        else {
            val kid = repositoryService.getKidOrCreate().bind()
            val daily = repositoryService.getDailyOrCreate().bind()
            todayDailyState.postValue(TodayDailyState.create(kid, daily, usedUpMinutes))
        }
    }

    private fun getUsedToMinutesToday(kidId: Long): IO<Int> = binding {
        // The repository is queried only while applicationsState holds no value, so after
        // LoadAppsCommand the used minutes are computed against the launcher's visible app list.
        val apps: List<Application> = applicationsState.getValue() ?: repositoryService.getApps(kidId).bind()
        eventsService.getUsedUpMinutesToday(kidId, apps).bind()
    }

    fun send(command: Commands): IO<Unit> = when (command) {
        is Commands.LoadAppsCommand -> binding {

            val kid = repositoryService.getKidOrCreate().bind()
            val groupsDayService = contextService.groupsDayService.bind()
            val groups = repositoryService.getGroupApps().bind()

            // The stored group selection applies only on the day whose key it carries. On any
            // other day, groups are picked by day of week instead.
            val isTodayDay = groupsDayService == Date().toKey()

            // An empty selection falls back to id 1, and ids missing from the stored groups are
            // dropped. For example, selected [] with groups 1,2,3 yields [1], while selected [4,2]
            // yields [2]. The day of week is passed only when kid.setDaysIndividually is set;
            // otherwise null is passed.
            val groupsIds =
                if (isTodayDay) contextService.groupsIdsService.bind().let { if(it.isEmpty()) listOf(1L) else it }
                .let { selected -> groups.filter { selected.contains(it.id) }.mapNotNull { it.id } }
                else groups.inDayOfWeek(Date().takeIf { kid.setDaysIndividually }?.getDayOfWeek())
                    .mapNotNull { it.id }
            val appsInGroups = repositoryService.getAppsByGroups(command.kidId, groupsIds).bind()

            // All groups are posted, not just the ones selected for today.
            groupsState.postValue(groups)

            val brameRexApps = repositoryService.getBrameRexApps(command.kidId).bind()
            val kidsApps = brameRexApps.map { it.typeApplication }

            // These are built-in launcher apps that the kid's stored BrameRex apps do not already
            // contain.
            val missingApps = TypeApplication.KidLauncherApplications.all()
                .filter { kidsApps.contains(it).not() }

            // Only KidLauncherApplication entries survive, and each of the four listed apps is
            // shown only when kid.showPhotos is true. Normal and promoted types are always dropped
            // here.
            val missingAppsMapped = Application.getApplications(missingApps)
                .filter {
                    when(val typeApplication = it.typeApplication){
                        is TypeApplication.NormalApplication -> false
                        is TypeApplication.KidLauncherApplication -> when(typeApplication.app){
                            TypeApplication.KidLauncherApplications.Camera -> kid.showPhotos
                            TypeApplication.KidLauncherApplications.PhotoEditor -> kid.showPhotos
                            TypeApplication.KidLauncherApplications.Paint -> kid.showPhotos
                            TypeApplication.KidLauncherApplications.ColorByNumber -> kid.showPhotos
                        }
                        is TypeApplication.KidLauncherAppPromoted -> false

                    }
                }

            val appPromoted = repositoryService.getVisiblePromotedApps().bind().map { it.toApplication() }

            // Group apps come first, then built-ins, then promoted apps, so removeDuplicates sees
            // them in that order before the final sort by name.
            val apps = (appsInGroups + missingAppsMapped + appPromoted).removeDuplicates().sortedBy { it.name }

            applicationsState.postValue(apps)

        }
        is Commands.LoadPhotosCommand -> binding {
            val photos = repositoryService.getPhotoAlbum(command.kidId).bind()
            photosState.postValue(photos)
        }
        is Commands.LoadVideosCommand -> binding {
            val videos = repositoryService.getVideos(command.kidId).bind()
            val videosAlbum = albumService.getAlbumVideos(command.kidId).bind()
            // Album videos precede repository videos in the posted list.
            videosState.postValue(videosAlbum + videos)
        }
        is Commands.LoadKidCommand -> binding {
            val kid = repositoryService.getKidOrCreate().bind()
            val parentMessages = repositoryService.getParentMessages().bind()
            val onlyMyMessages = contextService.onlyMyMessages.bind()
            kidState.postValue(kid.copy(parentMessages = parentMessages, onlyMyMessages = onlyMyMessages))
        }

        is Commands.LoadTodayStateCommand -> binding {
            // Passing command.force through lets the caller bypass the cached today state.
            val usedMinutes = getUsedToMinutesToday(command.kidId).bind()
            updateTodayDailyState(usedMinutes, command.force).bind()
        }
        is Commands.ReloadTimeStateCommand -> binding {
            val usedMinutes = getUsedToMinutesToday(command.kidId).bind()
            // Both values come from whatever todayDailyState holds now, so before it is loaded the
            // limit is null and noLimit defaults to false.
            val playTimeLimit = todayDailyState.getValue()?.playTimeLimit
            val noLimit = todayDailyState.getValue()?.noLimit ?: false
            lastUsedUpMinutesTodayState.postValue(TodayUsedUpTimeState(
                usedUpMinutes = usedMinutes,
                playTimeLimit = playTimeLimit,
                noLimitToday = noLimit
            ))
            // The promoted-app flag is posted only after the time state has been posted.
            isInstalledSomePromotedApp.postValue(repositoryService.isInstalledSomePromotedApp().bind())
        }



        is Commands.TodayDailyAddTimeLimitCommand -> binding {
            // Minutes are measured before the new limit is saved. Forcing the update then rebuilds
            // the state from the repository so the saved limit is picked up.
            val usedMinutes = getUsedToMinutesToday(command.kidId).bind()
            repositoryService.saveAddTimeLimitDaily(command.time).bind()
            updateTodayDailyState(usedMinutes, true).bind()
        }

        is Commands.TodayDailyNoLimitCommand -> binding {
            val usedMinutes = getUsedToMinutesToday(command.kidId).bind()
            repositoryService.saveNoLimitDaily(command.noLimit).bind()
            updateTodayDailyState(usedMinutes, true).bind()
        }
        is Commands.FirebaseUpdateKidCommand ->
            if (command.canUseRemote) firebaseService.updateKid(
                command.androidId,
                command.kid,
                command.isKillingApps,
                command.isMyAppLauncherDefault,
                command.checkUsageStatsPermission,
                command.checkDrawOverlayPermission
            ) else IO.unit
        is Commands.FirebaseUpdateDailyCommand ->
            if (command.canUseRemote) firebaseService.updateDaily(command.androidId, command.today, command.pause) else IO.unit
        is Commands.FirebaseScreenCommand ->
            if (command.canUseRemote) firebaseService.updateScreen(command.androidId, command.screen) else IO.unit
        is Commands.FirebaseUpdateAppsCommand ->
            if (command.canUseRemote) firebaseService.updateApps(command.androidId, command.name) else IO.unit
        is Commands.FirebaseUpdateBatteryCommand ->
            if (command.canUseRemote) firebaseService.updateBatteryLevel(command.androidId, command.batteryLevel) else IO.unit
        is Commands.SendPushCommand -> binding {
            // When canUseRemote is false, nothing is sent. Otherwise each device receives the same
            // map, one push after another, and the push results are discarded.
            if (command.canUseRemote) {
                val mapPush = command.push.toMap()
                command.devices.map {
                    apiService.push(
                        it,
                        mapPush
                    ).bind()
                }
            }
        }
        is Commands.SavePhotoFromFileCommand -> binding {
            // If the file cannot be opened, the command finishes quietly without saving a photo,
            // without recording an event, and without deleting the source file.
            val inputStream = Try { FileInputStream(command.file) }.fold({ null }, { it }) ?: return@binding
            val result = albumService.copyPhoto(1, inputStream).bind()
            // copyPhoto's pair supplies the copied file path and its orientation.
            val photo = PhotoAlbum(file = result.first.absolutePath, photoType = ImageAlbumType.Photo, date = Date(), orientation = result.second)
            repositoryService.savePhotoAlbum(photo).bind()
            val event = Event(kidId = command.kidId, actionType = EventAction.TakePhotoAction, data = photo.file, time = Date())
            repositoryService.saveEvent(event).bind()
            // The source file is removed only after both the photo and its event have been saved,
            // so a failure earlier in the chain leaves it in place.
            albumService.deleteFile(command.file).bind()
        }
        is Commands.SaveVideoFromFileCommand -> binding {
            val result = albumService.copyVideo(1, command.inputStream).bind()
            val event = Event(kidId = command.kidId, actionType = EventAction.CaptureVideoAction, data = "", time = Date())
            repositoryService.saveEvent(event).bind()
        }
        else -> command.toIO()
    }


    /**
     * This returns null when the stored cloud token equals the current instance token. Otherwise
     * it registers a notification key, records it remotely, and returns the new token, which this
     * method does not store in contextService.
     */
    fun sendGettingString(command: Commands): IO<String?> = when (command) {
        is Commands.FirebaseUpdateNotificationCommand -> binding {

            val cloudToken = contextService.cloudToken.bind()
            val tokenResult = firebaseInstanceService.getToken().bind()
            "tokens equal: ${cloudToken == tokenResult}".logD()
            if (cloudToken == tokenResult) null
            else {
                "Storing token on Remote Database".logD()
                val notificationKey = apiService.createNotificationKey(tokenResult).bind()
                firebaseService.updateRelations(
                    command.androidId,
                    notificationKey.notificationKeyName,
                    notificationKey.notificationKey
                ).bind()
                tokenResult
            }
        }


        else -> command.toIO()
    }

    fun sendGettingListOfString(command: Commands): IO<List<String>> = when (command) {
        is Commands.GetNotificationKeysCommand -> binding {
            // Devices are looked up one at a time, so the returned keys follow the order of
            // command.devices, and a failed lookup fails the whole IO.
            command.devices.map {
                firebaseService.getParentByDevice(command.androidId, it).map(ParentsDatabase::notificationKey).bind()
            }
        }
        else -> command.toIO()
    }

}
