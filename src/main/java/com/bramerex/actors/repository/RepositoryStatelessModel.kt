/*
 * Turns each command into an Arrow IO effect on the repository service. Most commands map straight
 * to one service call. A few first build values such as dates, events or Video records, then chain
 * calls in a binding block, where each `!` waits for one IO before the next starts. Any command
 * not matched here is turned into IO by its own toIO.
 */
package com.bramerex.actors.repository

import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.Event
import com.bramerex.models.EventAction
import com.bramerex.models.StorageVideo
import com.bramerex.models.Video
import com.bramerex.models.toIO
import com.bramerex.services.RepositoryService
import java.util.Calendar
import java.util.Date

/**
 * Holds no state beyond the service, so every result depends only on the command and the service.
 */
class RepositoryStatelessModel(val repositoryService: RepositoryService) {
    /**
     * The else branch at the end makes the when exhaustive, so every command yields an IO.
     */
    fun send(command: Commands): IO<Unit> = when (command) {
        is Commands.SaveKidNameCommand -> repositoryService.saveKidName(command.name)
        is Commands.SaveKidSexCommand -> repositoryService.saveKidSex(command.sex)
        is Commands.SaveKidAllWeekTimesCommand -> repositoryService.saveKidAllWeekTimes(command.times)
        is Commands.SaveKidDayCommand -> repositoryService.saveKidDay(command.day, command.times)
        is Commands.SaveKidColorCommand -> repositoryService.saveKidColor(command.color)
        is Commands.SaveKidAllWeekCommand -> repositoryService.saveKidAllWeek()
        is Commands.SaveKidDaysIndividuallyCommand -> repositoryService.saveKidDaysIndividually()
        is Commands.ResetTimeTodayCommand -> binding {
            // One instant feeds both the event deletion and the play-start reset, so the two steps
            // agree on the same "now".
            val now = Date()
            val calendarNow = Calendar.getInstance()
            calendarNow.time = now
            // Old events are deleted before the play start is reset, because `!` finishes each
            // call in order.
            !repositoryService.deleteEvents(command.kidId,calendarNow)
            !repositoryService.resetPlayStartToNow(now)
        }
        is Commands.SaveKidShowPhotosCommand -> repositoryService.saveKidShowPhotos(command.showPhotos)
        is Commands.SaveKidShowVideosCommand -> repositoryService.saveKidShowVideos(command.showVideos)
        is Commands.SaveKidHideOnlineAppsCommand -> repositoryService.saveKidHideOnlineApps(command.hideOnlineApps)
        is Commands.SaveBrameRexAppCommand -> repositoryService.saveBrameRexApp(command.app)
        is Commands.DeleteBrameRexAppCommand -> repositoryService.deleteBrameRexApp(command.app)
        is Commands.DeleteAppComponentCommand -> repositoryService.deleteAppInAllGroups(command.packageName,command.className)
        is Commands.DeleteAppCommand -> repositoryService.deleteApp(command.app)
        is Commands.SaveAppCommand -> repositoryService.saveApp(command.app)
        is Commands.SaveGroupCommand -> repositoryService.saveGroup(command.name)
        is Commands.UpdateNameGroupCommand -> repositoryService.updateNameGroup(command.id,command.name)
        is Commands.SaveEventCommand ->
            binding {
                // A resume event is skipped when the last stored event was already a resume
                val canSaveEvent = if (command.action == EventAction.ResumeLauncherAction) {
                    val lastEvent = !repositoryService.getLastEvent(command.kidId)
                    // If the last event is a resume, a new resume gives false and nothing is
                    // stored; any other last value lets it through.
                    lastEvent != EventAction.ResumeLauncherAction
                } else true
                if(canSaveEvent){
                    // The event's timestamp is taken when it is saved, not when the command was
                    // made.
                    val event = Event(command.kidId,command.action,command.data, Date())
                    !repositoryService.saveEvent(event)
                }
            }
        is Commands.UpdateNameVideoCommand -> repositoryService.saveVideoName(command.id,command.name)
        is Commands.DeleteVideoCommand -> repositoryService.deleteVideo(command.video)
        is Commands.SaveUrlOnlineVideoCommand ->
            binding {
                // The id is passed as 0, and the URL goes in unchanged as the video field.
                val videoObject =Video(0,StorageVideo.InternetStorageVideo,command.video,command.name, Date())
                !repositoryService.saveVideo(videoObject)
            }
        //local
        is Commands.SaveLocalVideoCommand ->
            binding<Unit> {
                // Each pair is split into a name and a video value; the video is stored as its
                // string form.
                val videos = command.videos.map{(name,video) ->
                    Video(0,StorageVideo.LocalStorageVideo,video.toString(),name, Date())}
                // The saves run one by one in list order; the list of results is dropped, and an
                // empty list saves nothing.
                videos.map { !repositoryService.saveVideo(it) }
            }
        else -> command.toIO()
    }
}
