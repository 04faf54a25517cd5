/*
 * Maps storage records to app models and back again. Most to-repository functions take the storage
 * id as a parameter. Most reverse functions drop that id, except where the model itself carries
 * one: GroupApp, ParentMessage, PhotoAlbum, TemplatePaint and Video. Enum-like fields are stored
 * as ids or codes and resolved through lookups such as apply, get and toSex. Kid's playLimits list
 * is flattened into seven fixed column pairs and always rebuilt as a list of seven. Some absent
 * values use markers: a day of 100 means no weekday, an empty string means no state, and a video
 * id of 0 means no stored id.
 */
package com.bramerex.conversions.repository2app

import akme.zipIndex
import com.bramerex.models.AppPromoted
import com.bramerex.models.AppPromotedRepository
import com.bramerex.models.AppPromotedStatus
import com.bramerex.models.AppRepository
import com.bramerex.models.Application
import com.bramerex.models.Daily
import com.bramerex.models.DailyRepository
import com.bramerex.models.DayOfWeek
import com.bramerex.models.Event
import com.bramerex.models.EventAction
import com.bramerex.models.EventRepository
import com.bramerex.models.ExifOrientation
import com.bramerex.models.GroupApp
import com.bramerex.models.GroupAppRepository
import com.bramerex.models.ImageAlbumRepository
import com.bramerex.models.ImageAlbumType
import com.bramerex.models.Kid
import com.bramerex.models.KidRepository
import com.bramerex.models.KidSex
import com.bramerex.models.BrameRexAppRepository
import com.bramerex.models.BrameRexApplication
import com.bramerex.models.ParentMessage
import com.bramerex.models.ParentMessageRepository
import com.bramerex.models.PhotoAlbum
import com.bramerex.models.PlayLimits
import com.bramerex.models.PlayState
import com.bramerex.models.PlayTimeGroupApp
import com.bramerex.models.PlayTimeGroupAppRepository
import com.bramerex.models.StorageVideo
import com.bramerex.models.TemplatePaint
import com.bramerex.models.TemplatePaintRepository
import com.bramerex.models.TemplatePaintType
import com.bramerex.models.TypeApplication
import com.bramerex.models.Video
import com.bramerex.models.VideoRepository
import com.bramerex.ui.commons.widgets.TypeMessage
import java.util.Date

/**
 * The record has no play times, so the caller must supply them; they are attached without any
 * filtering by groupId.
 */
fun GroupAppRepository.toGroupApp(playTimes: List<PlayTimeGroupApp>): GroupApp = GroupApp(
    id = id,
    name = name,
    playTimes = playTimes,
    kidId = kidId
)

/**
 * An empty playState or typeMessage string becomes null, and any other string is resolved with
 * apply; no reverse mapping for this record appears here.
 */
fun ParentMessageRepository.toParentMessage(): ParentMessage = ParentMessage(
    id = id,
    message = message,
    playState = if (playState.isEmpty()) null else PlayState.apply(playState),
    typeMessage = if (typeMessage.isNotEmpty()) TypeMessage.apply(typeMessage) else null
)

// A stored day of 100 means the play time applies to no specific weekday
fun PlayTimeGroupAppRepository.toPlayTimeGroupApp(): PlayTimeGroupApp = PlayTimeGroupApp(
    playTimeLimit = playTimeLimit,
    day = if (day == 100) null else DayOfWeek.get(day),
    allowed = allowed,
    groupId = groupId
)

/**
 * This is the inverse of the day-100 marker. A null day is stored as 100, and toPlayTimeGroupApp
 * turns that back into null. Any other day is stored as its day field and resolved again with
 * DayOfWeek.get.
 */
fun PlayTimeGroupApp.toPlayTimeGroupAppRepository(id: Long): PlayTimeGroupAppRepository =
    PlayTimeGroupAppRepository(
        id = id,
        playTimeLimit = playTimeLimit,
        day = day?.day ?: 100,
        allowed = allowed,
        groupId = groupId
    )

/**
 * Status is stored as its code, and toAppPromoted restores it with AppPromotedStatus.apply.
 */
fun AppPromoted.toAppPromotedRepository(id: Long): AppPromotedRepository =
    AppPromotedRepository(
        id = id,
        appName = appName,
        packageName = packageName,
        url = url,
        code = code,
        status = status.code
    )

/**
 * The repository id is dropped because AppPromoted has no id field here.
 */
fun AppPromotedRepository.toAppPromoted(): AppPromoted = AppPromoted(
    appName = appName,
    packageName = packageName,
    url = url,
    code = code,
    status = AppPromotedStatus.apply(status)
)

/**
 * A promoted app gets an empty className and a fixed groupId of 1. Its typeApplication wraps this
 * AppPromoted, so the original promotion data travels with the Application.
 */
fun AppPromoted.toApplication(): Application = Application(
    name = appName,
    packageName = packageName,
    className = "",
    groupId = 1,
    typeApplication = TypeApplication.KidLauncherAppPromoted(this)
)

/**
 * typeApplication is not passed, so Application's default value for it applies.
 */
fun AppRepository.toApplication(): Application = Application(
    name = appName,
    packageName = packageName,
    className = className,
    groupId = groupId
)

/**
 * typeApplication is not stored. An Application converted here and read back through toApplication
 * loses any AppPromoted wrapper.
 */
fun Application.toAppRepository(id: Long): AppRepository = AppRepository(
    id = id,
    appName = name,
    packageName = packageName,
    className = className,
    groupId = groupId
)

/**
 * Only code and groupId are read; KidLauncherApplications.get turns the code into the application
 * type.
 */
fun BrameRexAppRepository.toBrameRexApplication(): BrameRexApplication =
    BrameRexApplication(
        typeApplication = TypeApplication.KidLauncherApplications.get(code),
        groupId = groupId
    )

/**
 * time is read as epoch milliseconds through Date(long), and a null orientation stays null instead
 * of being looked up.
 */
fun ImageAlbumRepository.toPhotoAlbum(): PhotoAlbum = PhotoAlbum(
    id = id,
    file = path,
    photoType = ImageAlbumType.toImageAlbumType(id = photoType),
    date = Date(time),
    orientation = orientation?.let { ExifOrientation.toExifOrientation(it) }
)

/**
 * This is the inverse of toPhotoAlbum: photoType and orientation are stored as their ids, and the
 * date as its millisecond time.
 */
fun PhotoAlbum.toImageAlbumRepository(id: Long): ImageAlbumRepository = ImageAlbumRepository(
    id = id,
    path = file,
    photoType = photoType.id,
    time = date.time,
    orientation = orientation?.id
)

/**
 * The template type is stored as its id and restored by TemplatePaintType.apply in
 * toTemplatePaint.
 */
fun TemplatePaint.toTemplatePaintRepository(id: Long): TemplatePaintRepository =
    TemplatePaintRepository(
        id = id,
        data = data,
        templateType = templateType.id
    )

fun TemplatePaintRepository.toTemplatePaint(): TemplatePaint = TemplatePaint(
    id = id, data = data, templateType = TemplatePaintType.apply(templateType)
)

/**
 * year, month and day are copied unchanged with no offset, and the repository id is dropped.
 */
fun DailyRepository.toDaily(): Daily = Daily(
    year = year,
    month = month,
    day = day,
    playTimeStart = playTimeStart,
    minutesAdded = minutesAdded,
    noLimit = noLimit,
    warning10MinutesShowed = warning10MinutesShowed
)

fun Daily.toRepository(id: Long): DailyRepository = DailyRepository(
    id = id,
    year = year,
    month = month,
    day = day,
    playTimeStart = playTimeStart,
    minutesAdded = minutesAdded,
    noLimit = noLimit,
    warning10MinutesShowed = warning10MinutesShowed
)

/**
 * This always yields exactly seven PlayLimits. Entry N comes from the column pair playTimeLimitN
 * and bedTimeAlarmN, so list position is the only link between an entry and its columns.
 */
fun KidRepository.toKid(): Kid = Kid(
    name = name,
    color = color,
    sex = KidSex.toSex(sex),
    age = age,
    showPhotos = showPhotos,
    showVideos = showVideos,
    hideOnlineApps = hideOnlineApps,
    setDaysIndividually = setDaysIndividually,
    playLimits = listOf(
        PlayLimits(
            playTimeLimit = playTimeLimit0,
            bedTimeAlarm = bedTimeAlarm0
        ),
        PlayLimits(
            playTimeLimit = playTimeLimit1,
            bedTimeAlarm = bedTimeAlarm1
        ),
        PlayLimits(
            playTimeLimit = playTimeLimit2,
            bedTimeAlarm = bedTimeAlarm2
        ),
        PlayLimits(
            playTimeLimit = playTimeLimit3,
            bedTimeAlarm = bedTimeAlarm3
        ),
        PlayLimits(
            playTimeLimit = playTimeLimit4,
            bedTimeAlarm = bedTimeAlarm4
        ),
        PlayLimits(
            playTimeLimit = playTimeLimit5,
            bedTimeAlarm = bedTimeAlarm5
        ),
        PlayLimits(
            playTimeLimit = playTimeLimit6,
            bedTimeAlarm = bedTimeAlarm6
        )
    )
)

/**
 * Writes playLimits into the seven column pairs by list position, which is the inverse of
 * KidRepository.toKid.
 */
fun Kid.toRepository(id: Long): KidRepository {
    // Every pair starts at 0, so a short list leaves the later columns at 0. For example, three
    // limits fill pairs 0 to 2 and store 0 in pairs 3 to 6, which toKid then reads back as seven
    // entries.
    var playTimeLimit0 = 0
    var bedTimeAlarm0 = 0
    var playTimeLimit1 = 0
    var bedTimeAlarm1 = 0
    var playTimeLimit2 = 0
    var bedTimeAlarm2 = 0
    var playTimeLimit3 = 0
    var bedTimeAlarm3 = 0
    var playTimeLimit4 = 0
    var bedTimeAlarm4 = 0
    var playTimeLimit5 = 0
    var bedTimeAlarm5 = 0
    var playTimeLimit6 = 0
    var bedTimeAlarm6 = 0

    // Each element is destructured with its index. The else branch ignores indexes past 6, so an
    // eighth or later limit is not stored.
    playLimits.zipIndex().forEach { (playLimit, index) ->
        when (index) {
            0 -> {
                playTimeLimit0 = playLimit.playTimeLimit
                bedTimeAlarm0 = playLimit.bedTimeAlarm
            }
            1 -> {
                playTimeLimit1 = playLimit.playTimeLimit
                bedTimeAlarm1 = playLimit.bedTimeAlarm
            }
            2 -> {
                playTimeLimit2 = playLimit.playTimeLimit
                bedTimeAlarm2 = playLimit.bedTimeAlarm
            }
            3 -> {
                playTimeLimit3 = playLimit.playTimeLimit
                bedTimeAlarm3 = playLimit.bedTimeAlarm
            }
            4 -> {
                playTimeLimit4 = playLimit.playTimeLimit
                bedTimeAlarm4 = playLimit.bedTimeAlarm
            }
            5 -> {
                playTimeLimit5 = playLimit.playTimeLimit
                bedTimeAlarm5 = playLimit.bedTimeAlarm
            }
            6 -> {
                playTimeLimit6 = playLimit.playTimeLimit
                bedTimeAlarm6 = playLimit.bedTimeAlarm
            }
            else -> {}
        }
    }

    // The id comes only from the caller; Kid supplies none of its own.
    return KidRepository(
        id = id,
        name = name,
        color = color,
        sex = sex.id,
        age = age,
        showPhotos = showPhotos,
        showVideos = showVideos,
        hideOnlineApps = hideOnlineApps,
        setDaysIndividually = setDaysIndividually,
        playTimeLimit0 = playTimeLimit0,
        bedTimeAlarm0 = bedTimeAlarm0,
        playTimeLimit1 = playTimeLimit1,
        bedTimeAlarm1 = bedTimeAlarm1,
        playTimeLimit2 = playTimeLimit2,
        bedTimeAlarm2 = bedTimeAlarm2,
        playTimeLimit3 = playTimeLimit3,
        bedTimeAlarm3 = bedTimeAlarm3,
        playTimeLimit4 = playTimeLimit4,
        bedTimeAlarm4 = bedTimeAlarm4,
        playTimeLimit5 = playTimeLimit5,
        bedTimeAlarm5 = bedTimeAlarm5,
        playTimeLimit6 = playTimeLimit6,
        bedTimeAlarm6 = bedTimeAlarm6
    )
}

/**
 * An explicit id wins. Otherwise the video's own id is used, and 0 becomes null. For example,
 * toVideoRepository() on a Video with id 0 gives null, with id 5 gives 5, and toVideoRepository(9)
 * gives 9 whatever the video's id is.
 */
fun Video.toVideoRepository(id: Long? = null): VideoRepository =
    VideoRepository(
        id = id ?: if (this.id == 0L) null else this@toVideoRepository.id,
        storageType = storageType.id,
        path = path,
        name = name,
        created = created.time
    )

/**
 * A null id reads back as 0, which matches the marker that toVideoRepository turns back into null.
 */
fun VideoRepository.toVideo(): Video = Video(
    id = id ?: 0,
    storageType = StorageVideo.toStorageVideo(id = storageType),
    path = path,
    name = name,
    created = Date(created)
)

/**
 * The id comes only from the parameter and defaults to null; the event's time is stored as epoch
 * milliseconds.
 */
fun Event.toEventRepository(id: Long? = null): EventRepository =
    EventRepository(
        id = id,
        kidId = kidId,
        actionType = actionType.id,
        data = data,
        time = time.time
    )

/**
 * The record's id is dropped, and the action id is resolved with EventAction.toAction.
 */
fun EventRepository.toEvent(): Event = Event(
    kidId = kidId,
    actionType = EventAction.toAction(id = actionType),
    data = data,
    time = Date(time)
)
