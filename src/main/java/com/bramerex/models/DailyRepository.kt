/*
 * Per-day play-time record stored by Realm, dated by separate year, month and day numbers.
 */
package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Open, with a default for every property, as Realm requires.
 */
open class DailyRepository(
        @PrimaryKey var id: Long? = null,
        var year: Int = 0,
        var month: Int = 0,
        var day: Int = 0,
        var playTimeStart: Int = 0,
        var minutesAdded: Int = 0,
        var noLimit: Boolean = false,
        var warning10MinutesShowed: Boolean = false
): RealmObject(), Repository
