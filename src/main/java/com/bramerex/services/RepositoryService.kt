/*
 * Keeps the app's local Realm data (groups, parent messages, play times, photo albums, paint
 * templates, promoted apps, installed apps, daily usage, the kid profile, videos, events and
 * colour-by-number games) and exposes each read or write as an Arrow IO. Simple operations wrap a
 * query, task or save in orIO, paired with a RepositoryException whose message names the
 * operation. Composite operations use Arrow's binding block to chain these IO values with bind,
 * for example fetching a record, copying it with one field changed and saving it. Every table gets
 * its ids from a private helper that reads the highest stored id and adds one, so a save must call
 * that helper before it writes.
 */
package com.bramerex.services

import akme.AkmeException
import akme.extractDate
import akme.extractHour
import akme.orIO
import akme.toMinuteOfDay
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.conversions.repository2app.toAppPromoted
import com.bramerex.conversions.repository2app.toAppPromotedRepository
import com.bramerex.conversions.repository2app.toAppRepository
import com.bramerex.conversions.repository2app.toDaily
import com.bramerex.conversions.repository2app.toEventRepository
import com.bramerex.conversions.repository2app.toImageAlbumRepository
import com.bramerex.conversions.repository2app.toPlayTimeGroupAppRepository
import com.bramerex.conversions.repository2app.toTemplatePaintRepository
import com.bramerex.conversions.repository2app.toVideoRepository
import com.bramerex.models.AppPromoted
import com.bramerex.models.AppPromotedRepository
import com.bramerex.models.AppPromotedStatus
import com.bramerex.models.AppRepository
import com.bramerex.models.Application
import com.bramerex.models.ColorByNumberRepository
import com.bramerex.models.Daily
import com.bramerex.models.DailyRepository
import com.bramerex.models.DayOfWeek
import com.bramerex.models.Event
import com.bramerex.models.EventRepository
import com.bramerex.models.GroupAppRepository
import com.bramerex.models.ImageAlbumRepository
import com.bramerex.models.ImageAlbumType
import com.bramerex.models.Kid
import com.bramerex.models.KidSex
import com.bramerex.models.BrameRexAppRepository
import com.bramerex.models.BrameRexApplication
import com.bramerex.models.ParentMessageRepository
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.PlayLimits
import com.bramerex.models.PlayState
import com.bramerex.models.PlayTimeGroupApp
import com.bramerex.models.PlayTimeGroupAppRepository
import com.bramerex.models.TemplatePaint
import com.bramerex.models.TemplatePaintRepository
import com.bramerex.models.Video
import com.bramerex.models.VideoRepository
import com.bramerex.ui.commons.widgets.TypeMessage
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.querySorted
import com.vicpin.krealmextensions.save
import com.vicpin.krealmextensions.saveAll
import io.realm.Sort
import java.util.Calendar
import java.util.Date

class RepositoryService {

    companion object {
        /**
         * Single kid id used when saveGroup creates a group; methods that take a kidId parameter
         * use that parameter, which shadows this constant inside them.
         */
        const val kidId = 1L
    }

    /**
     * Returns the matching row or null; callers that update through it skip the save when null
     * comes back.
     */
    private fun getGroupAppRepository(id: Long) = GroupAppRepository().queryFirst(
            GroupAppByIdFilter(id)
    )

    fun getGroupApps() = orIO(AkmeException.RepositoryException("Error getting groups apps")) {
        GroupAppsQuery()
    }

    fun getGroupApp(id: Long) = orIO(AkmeException.RepositoryException("Error getting groups apps")) {
        GroupAppQuery(id)()
    }

    /**
     * When no group has this id the let block does not run, so nothing is written.
     */
    fun updateNameGroup(id: Long, name: String): IO<Unit> = orIO(AkmeException.RepositoryException("Error update name group")) {
        getGroupAppRepository(id)?.let {
            it.name = name
            it.save()
        }
    }

    fun saveGroup(name: String) = orIO(AkmeException.RepositoryException("Error saving group app")) {
        GroupAppRepository(nextGroupAppId(), name, kidId).save()
    }

    fun deleteGroupApp(id: Long) = orIO(AkmeException.RepositoryException("Error deleting group app")) {
        DeleteGroupAppTask(id)()
    }

    /**
     * Takes the largest stored id plus one, or 1 when the table is empty: with ids 3 and 7 stored
     * the next group gets 8. The same pattern repeats for every table below.
     */
    private fun nextGroupAppId() = GroupAppRepository().querySorted("id", Sort.DESCENDING)
            .firstOrNull()?.id?.plus(1) ?: 1

    private fun getParentMessageRepository(id: Long) = ParentMessageRepository().queryFirst(
            ParentMessageByIdFilter(id)
    )

    fun getParentMessages() = orIO(AkmeException.RepositoryException("Error getting parent messages")){
        GetParentMessagesLambda()
    }

    fun getParentMessage(id: Long) = orIO(AkmeException.RepositoryException("Error getting parent message")){
        ParentMessageQuery(id)()
    }

    /**
     * Overwrites all three fields of an existing message; a null state or type is stored as an
     * empty string rather than left unchanged. A missing id leaves the table untouched.
     */
    fun updateParentMessage(id: Long, message: String, state: PlayState?, typeMessage: TypeMessage?): IO<Unit> = orIO(AkmeException.RepositoryException("Error update parrent message")) {
        getParentMessageRepository(id)?.let {
            it.message = message
            it.playState = state?.id ?: ""
            it.typeMessage = typeMessage?.id ?: ""
            it.save()
        }
    }

    fun saveParentMessage(message: String, state: PlayState?, typeMessage: TypeMessage?) = orIO(AkmeException.RepositoryException("Error saving group app")) {
        // Converts null state and type to empty strings in the same way as updateParentMessage, so
        // both paths store the same field format.
        ParentMessageRepository(nextParentMessageId(), message, state?.id ?: "", typeMessage?.id ?: "").save()
    }

    fun deleteParentMessage(id: Long) = orIO(AkmeException.RepositoryException("Error deleting group app")) {
        DeleteParentMessageTask(id)()
    }

    private fun nextParentMessageId() = ParentMessageRepository().querySorted("id", Sort.DESCENDING)
            .firstOrNull()?.id?.plus(1) ?: 1

    fun savePlayTimeGroup(playTime: PlayTimeGroupApp) = orIO(AkmeException.RepositoryException("Error update play time group")) {
        // The id is computed before conversion, so the converter receives the next free play time
        // id.
        playTime.toPlayTimeGroupAppRepository(nextPlayTimeId()).save()
    }

    /**
     * The nullable day is handed straight to DeletePlayTimeTask.
     */
    fun deletePlayTime(dayOfWeek: DayOfWeek?) = orIO(AkmeException.RepositoryException("Error deleting play time group")) {
        DeletePlayTimeTask(dayOfWeek)()
    }

    private fun nextPlayTimeId() = PlayTimeGroupAppRepository().querySorted("id", Sort.DESCENDING)
            .firstOrNull()?.id?.plus(1) ?: 1

    fun getPhotoAlbum(kidId: Long) = orIO(AkmeException.RepositoryException("Error getting images of album")){
        GetPhotoAlbumLambda(kidId)()
    }

    fun getPhotoAlbumByType(kidId: Long, imageAlbumType: ImageAlbumType) = orIO(AkmeException.RepositoryException("Error getting images of album")){
        GetPhotoAlbumByTypeLambda(kidId, imageAlbumType)()
    }

    fun savePhotoAlbum(photoAlbum: PhotoAlbum) = orIO(AkmeException.RepositoryException("Error saving images of album")) {
        photoAlbum.toImageAlbumRepository(nextPhotoAlbumId()).save()
    }

    fun deletePhotoAlbums(id: Long) = orIO(AkmeException.RepositoryException("Error deleting image of album")){
        DeletePhotoAlbumsTask(id)()
    }

    private fun nextPhotoAlbumId() = ImageAlbumRepository().querySorted("id", Sort.DESCENDING)
            .firstOrNull()?.id?.plus(1) ?: 1

    fun getTemplatesPaint() = orIO(AkmeException.RepositoryException("Error getting templates")){
        GetTemplatesPaintLambda()
    }

    fun saveTemplatesPaint(template: TemplatePaint) = orIO(AkmeException.RepositoryException("Error saving template")) {
        template.toTemplatePaintRepository(nextTemplatesPaintId()).save()
    }

    fun deleteTemplatesPaint(id: Long) = orIO(AkmeException.RepositoryException("Error deleting template")) {
        DeleteTemplatesPaintTask(id)()
    }

    private fun nextTemplatesPaintId() = TemplatePaintRepository().querySorted("id", Sort.DESCENDING)
            .firstOrNull()?.id?.plus(1) ?: 1

    /**
     * Private lookup that updateStatusAppPromoted composes with a save inside a binding block.
     */
    private fun getPromotedAppRepository(code: String) = orIO(AkmeException.RepositoryException("Error getting apps promoted")){
        GetPromotedAppRepositoryLambda(code)()
    }

    /**
     * Same as the code lookup above but keyed by package name, used by
     * updateStatusAppPromotedByPackageName.
     */
    private fun getPromotedAppRepositoryByPackageName(packageName: String) = orIO(AkmeException.RepositoryException("Error getting apps promoted")){
        GetPromotedAppRepositoryByPackageNameLambda(packageName)()
    }

    fun isInstalledSomePromotedApp() = orIO(AkmeException.RepositoryException("Error getting apps promoted")){
        IsInstalledSomePromotedAppLambda()
    }

    fun getPromotedAppByCode(code: String) = orIO(AkmeException.RepositoryException("Error getting apps promoted")){
        GetPromotedAppByCodeLambda(code)()
    }

    fun getVisiblePromotedApps() = orIO(AkmeException.RepositoryException("Error getting apps promoted")){
        GetVisiblePromotedAppsLambda()
    }

    /**
     * Reads the stored row, converts it to AppPromoted, replaces only its status and saves it
     * again with the row's own id, so no new id is taken. If no row has this code the let block is
     * skipped and no save runs.
     */
    fun updateStatusAppPromoted(code: String, status: AppPromotedStatus): IO<Unit> = binding {
        getPromotedAppRepository(code).bind()?.let {
            saveAppPromoted(it.toAppPromoted().copy(status = status), it.id).bind()
        }
    }

    /**
     * Same read, copy and save sequence as updateStatusAppPromoted, keyed by package name instead
     * of code.
     */
    fun updateStatusAppPromotedByPackageName(packageName: String, status: AppPromotedStatus): IO<Unit> = binding {
        getPromotedAppRepositoryByPackageName(packageName).bind()?.let {
            saveAppPromoted(it.toAppPromoted().copy(status = status), it.id).bind()
        }
    }

    /**
     * Saves each stored promoted app in turn with the new status, reusing each row's id; with an
     * empty table nothing is saved.
     */
    fun updateStatusOnAllAppsPromoted(status: AppPromotedStatus): IO<Unit> = binding {
        AppPromotedRepository().queryAll().forEach {
            saveAppPromoted(it.toAppPromoted().copy(status = status), it.id).bind()
        }
    }

    /**
     * A given id is reused; only when id is null is the next free id taken, so a new promoted app
     * needs no id.
     */
    fun saveAppPromoted(appPromoted: AppPromoted, id: Long? = null) = orIO(AkmeException.RepositoryException("Error saving app promoted")) {
        appPromoted.toAppPromotedRepository(id ?: nextAppPromotedId()).save()
    }

    private fun nextAppPromotedId() = AppPromotedRepository().querySorted("id", Sort.DESCENDING)
            .firstOrNull()?.id?.plus(1) ?: 1

    fun getApps(kidId: Long) = orIO(AkmeException.RepositoryException("Error getting apps")) {
        GetAppsTask(kidId)()
    }

    fun getAppsByGroup(kidId: Long, groupId: Long) = orIO(AkmeException.RepositoryException("Error getting apps")){
        GetAppsByGroupTask(kidId, groupId)()
    }

    fun getAppsByGroups(kidId: Long, groupIds: List<Long>) = orIO(AkmeException.RepositoryException("Error getting apps")){
        GetAppsByGroupsTask(kidId, groupIds)()
    }

    fun deleteApp(app: Application) = orIO(AkmeException.RepositoryException("Error deleting app")) {
        DeleteAppTask(app)()
    }

    fun deleteAppInAllGroups(packageName: String, className: String) = orIO(AkmeException.RepositoryException("Error deleting app")){
        DeleteAppInAllGroupsTask(packageName, className)()
    }

    fun saveApp(app: Application) = orIO(AkmeException.RepositoryException("Error saving app")) {
        app.toAppRepository(nextAppId()).save()
    }

    fun saveApps(apps: List<Application>) = orIO(AkmeException.RepositoryException("Error saving apps")) {
        // None of the new rows are stored yet, so ids are handed out consecutively from the current maximum
        val firstId = nextAppId()
        // Example: if the highest stored app id is 10 and three apps are passed, they are saved
        // with ids 11, 12 and 13 in list order.
        apps.mapIndexed { index, app -> app.toAppRepository(firstId + index) }.saveAll()
    }

    private fun nextAppId() = AppRepository().querySorted("id", Sort.DESCENDING)
            .firstOrNull()?.id?.plus(1) ?: 1

    fun getBrameRexApps(kidId: Long) = orIO(AkmeException.RepositoryException("Error getting apps")) {
        BrameRexAppsQuery(kidId)()
    }

    fun deleteBrameRexApp(app: BrameRexApplication) = orIO(AkmeException.RepositoryException("Error deleting app")){
        DeleteBrameRexAppTask(app)()
    }

    fun saveBrameRexApp(app: BrameRexApplication) = orIO(AkmeException.RepositoryException("Error saving app")) {
        // Only a new id and the application's type code are stored.
        BrameRexAppRepository(nextBrameRexAppId(), app.typeApplication.code).save()
    }

    private fun nextBrameRexAppId() = BrameRexAppRepository().querySorted("id", Sort.DESCENDING)
            .firstOrNull()?.id?.plus(1) ?: 1

    /**
     * Splits the date with extractDate and filters dailies on its three parts a, b and c, so the
     * time of day is not part of the match.
     */
    private fun getDailyRepository(date: Date) = date.extractDate().let {
        DailyRepository().queryFirst(
                DailyByDateFilter(it.a, it.b, it.c)
        )
    }

    fun getDailies() = orIO(AkmeException.RepositoryException("Error getting dailies")) {
        DailiesQuery()
    }

    /**
     * Returns the stored daily for the date when one exists. Otherwise it builds a new daily with
     * Daily.now(), saves it under the next daily id and returns that new value.
     */
    fun getDailyOrCreate(date: Date = Date()) = binding {
        getDaily(date).bind() ?: Daily.now().also { dailyNew ->
            saveDaily(nextDailyId(), dailyNew).bind()
        }
    }

    fun getDaily(date: Date = Date()) = orIO(AkmeException.RepositoryException("Error getting daily")) {
        getDailyRepository(date)?.toDaily()
    }

    /**
     * The default id is evaluated on each call, so omitting it stores the daily under the next
     * free id.
     */
    fun saveDaily(id: Long = nextDailyId(), daily: Daily) = orIO(AkmeException.RepositoryException("Error saving daily")) {
        SaveDailyAction(daily, id)()
    }

    /**
     * Adds to the existing total instead of replacing it: 30 stored minutes plus a time of 15
     * leaves 45. Nothing is saved when no daily exists for the date.
     */
    fun saveAddTimeLimitDaily(time: Int, date: Date = Date()): IO<Unit> = orIO(AkmeException.RepositoryException("Error adding time limit")) {
        getDailyRepository(date)?.let {
            it.minutesAdded += time
            it.save()
        }
    }

    fun saveNoLimitDaily(noLimit: Boolean, date: Date = Date()): IO<Unit> = orIO(AkmeException.RepositoryException("Error adding time limit")) {
        getDailyRepository(date)?.let {
            it.noLimit = noLimit
            it.save()
        }
    }

    /**
     * Like the other daily setters, this changes only the daily found for the given date and does
     * nothing when none exists.
     */
    fun saveWarning10MinutesShowed(warning10MinutesShowed: Boolean, date: Date = Date()): IO<Unit> = orIO(AkmeException.RepositoryException("Error adding time limit")) {
        getDailyRepository(date)?.let {
            it.warning10MinutesShowed = warning10MinutesShowed
            it.save()
        }
    }

    /**
     * The date argument only chooses which daily to change. The new start is always taken from the
     * current time through extractHour and toMinuteOfDay.
     */
    fun resetPlayStartToNow(date: Date = Date()): IO<Unit> = orIO(AkmeException.RepositoryException("Error adding time limit")) {
        getDailyRepository(date)?.let {
            it.playTimeStart = Date().extractHour().toMinuteOfDay()
            it.save()
        }
    }

    private fun nextDailyId() = DailyRepository().querySorted("id", Sort.DESCENDING)
            .firstOrNull()?.id?.plus(1) ?: 1

    /**
     * When no kid is stored it saves Kid.empty() and then returns a second Kid.empty() value. A
     * stored kid is returned as is and nothing is saved.
     */
    fun getKidOrCreate() = binding {
        val kidFetch = getKid().bind()
        // The elvis operator runs the save only when the fetch returned null; the result of the
        // save is discarded.
        kidFetch ?: saveKid(Kid.empty()).bind()
        kidFetch ?: Kid.empty()
    }

    fun getKid() = orIO(AkmeException.RepositoryException("Error getting kid")) {
        KidQuery()
    }

    fun saveKid(kid: Kid) = orIO(AkmeException.RepositoryException("Error saving kid")) {
        SaveKidAction(kid)()
    }

    /**
     * Every kid setter from here down reads the kid through getKidOrCreate, copies it with one
     * field changed and saves the copy. On an empty table the first call therefore writes an empty
     * kid and then the changed one.
     */
    fun saveKidShowPhotos(showPhotos: Boolean) = binding {
        saveKid(getKidOrCreate().bind().copy(showPhotos = showPhotos)).bind()
    }

    fun saveKidShowVideos(showVideos: Boolean) = binding {
        saveKid(getKidOrCreate().bind().copy(showVideos = showVideos)).bind()
    }

    fun saveKidHideOnlineApps(hideOnlineApps: Boolean) = binding {
        saveKid(getKidOrCreate().bind().copy(hideOnlineApps = hideOnlineApps)).bind()
    }

    /**
     * Stores setDaysIndividually as false; the existing playLimits list is kept unchanged.
     */
    fun saveKidAllWeek() = binding {
        saveKid(getKidOrCreate().bind().copy(setDaysIndividually = false)).bind()
    }

    fun saveKidDaysIndividually() = binding {
        saveKid(getKidOrCreate().bind().copy(setDaysIndividually = true)).bind()
    }

    /**
     * Replaces the whole play limits list with a single entry, so any per-day limits set earlier
     * are dropped.
     */
    fun saveKidAllWeekTimes(times: PlayLimits) = binding {
        saveKid(getKidOrCreate().bind().copy(playLimits = listOf(times))).bind()
    }

    fun saveKidColor(color: Int) = binding {
        saveKid(getKidOrCreate().bind().copy(color = color)).bind()
    }

    fun saveKidSex(sex: KidSex) = binding {
        saveKid(getKidOrCreate().bind().copy(sex = sex)).bind()
    }

    fun saveKidName(name: String) = binding {
        saveKid(getKidOrCreate().bind().copy(name = name)).bind()
    }

    /**
     * Replaces the entry at index day in a mutable copy of the kid's play limits. The index must
     * already exist: after saveKidAllWeekTimes the list holds one entry, so only day 0 is valid
     * and any other value throws IndexOutOfBoundsException inside the binding block.
     */
    fun saveKidDay(day: Int, times: PlayLimits) = binding {
        val kid = getKidOrCreate().bind()
        val items = kid.playLimits.toMutableList()
        items[day] = times
        saveKid(kid.copy(playLimits = items)).bind()
    }

    fun getVideos(kidId: Long) = orIO(AkmeException.RepositoryException("Error getting videos")){
        GetVideosLambda(kidId)()
    }

    fun getVideo(id: Long) = orIO(AkmeException.RepositoryException("Error getting video")){
        GetVideoLambda(id)()
    }

    fun updateVideo(video: Video) = orIO(AkmeException.RepositoryException("Error saving video")){
        UpdateVideoAction(video)()
    }

    /**
     * New videos get the next free id; edits to existing videos go through updateVideo instead,
     * which takes no id from here.
     */
    fun saveVideo(video: Video) = orIO(AkmeException.RepositoryException("Error saving video")){
        video.toVideoRepository(nextVideoId()).save()
    }

    /**
     * Loads the video, copies it with the new name and saves it through updateVideo, which keeps
     * the existing record. An unknown id makes this do nothing.
     */
    fun saveVideoName(id: Long, name: String): IO<Unit> = binding {
        getVideo(id).bind()?.let { updateVideo(it.copy(name = name)).bind() }
    }

    fun deleteVideo(video: Video) = orIO(AkmeException.RepositoryException("Error deleting video")){
        DeleteVideoTask(video)()
    }

    private fun nextVideoId() = VideoRepository().querySorted("id", Sort.DESCENDING)
            .firstOrNull()?.id?.plus(1) ?: 1

    fun getEventsByDay(kidId: Long, calendar: Calendar) = orIO(AkmeException.RepositoryException("Error getting events by day")){
        EventsByDayQuery(kidId, calendar)()
    }

    fun getLastEvent(kidId: Long) = orIO(AkmeException.RepositoryException("Error getting last event action")){
        LastEventQuery(kidId)()
    }

    /**
     * Every event is stored under a fresh id from nextEventId, so saving the same event twice
     * creates two rows.
     */
    fun saveEvent(event: Event) = orIO(AkmeException.RepositoryException("Error saving events")) {
        event.toEventRepository(nextEventId()).save()
    }

    /**
     * Deletes by kid and calendar, the same two keys that getEventsByDay uses to read.
     */
    fun deleteEvents(kidId: Long, calendar: Calendar) = orIO(AkmeException.RepositoryException("Error deleting events")){
        DeleteEventsTask(kidId, calendar)()
    }

    private fun nextEventId() = EventRepository().querySorted("id", Sort.DESCENDING)
            .firstOrNull()?.id?.plus(1) ?: 1

    fun getColorByNumber(jsonName: String) = orIO(AkmeException.RepositoryException("Error getting json by name")){
        ColorByNumberByJsonName(jsonName)()
    }

    fun getColorByNumbers() = orIO(AkmeException.RepositoryException("Error getting ColorByNumber on repository")){
        ColorByNumbersQuery()
    }

    fun updateOrCreateColorByNumber(jsonName: String, jsonGame: String) = orIO(AkmeException.RepositoryException("Error saving ColorByNumber")){
        // Passes this service to the action, so the action has access to nextColorByNumberId.
        UpdateOrCreateColorByNumberAction(this, jsonName, jsonGame)()
    }

    /**
     * Internal rather than private so code outside the class in the same module can call it. Like
     * the other id helpers it returns 1 for an empty table.
     */
    internal fun nextColorByNumberId() = ColorByNumberRepository().querySorted("id", Sort.DESCENDING)
            .firstOrNull()?.id?.plus(1) ?: 1
}
