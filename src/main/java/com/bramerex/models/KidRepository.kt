package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Kids Repository
 */
open class KidRepository (
    @PrimaryKey
    var id: Long? = null,
    var name: String = "",
    var color: Int = 0,
    var sex: Int = 0,
    var age: Int = 0,
    var showPhotos: Boolean = true,
    var showVideos: Boolean = true,
    var hideOnlineApps: Boolean = false,
    var setDaysIndividually: Boolean = false,
    var playTimeLimit0: Int = 0,
    var bedTimeAlarm0: Int = 0,
    var playTimeLimit1: Int = 0,
    var bedTimeAlarm1: Int = 0,
    var playTimeLimit2: Int = 0,
    var bedTimeAlarm2: Int = 0,
    var playTimeLimit3: Int = 0,
    var bedTimeAlarm3: Int = 0,
    var playTimeLimit4: Int = 0,
    var bedTimeAlarm4: Int = 0,
    var playTimeLimit5: Int = 0,
    var bedTimeAlarm5: Int = 0,
    var playTimeLimit6: Int = 0,
    var bedTimeAlarm6: Int = 0
) : RealmObject(), Repository
