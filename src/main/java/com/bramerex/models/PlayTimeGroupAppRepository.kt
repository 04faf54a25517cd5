/*
 * Realm-persisted form of a group play-time rule, with the day stored as an Int.
 */
package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Every parameter has a default, so Realm gets the no-argument constructor it requires.
 */
open class PlayTimeGroupAppRepository(
    @PrimaryKey
    var id: Long? = null,
    var playTimeLimit: Int = 0,
    var day: Int = 0,
    var allowed: Boolean = false,
    var groupId: Long = 1
): RealmObject(), Repository {
    companion object {
        const val allDays = 100
    }
}
