/*
 * Realm-persisted event record with a nullable primary key, a kid id, an integer action type, a
 * data string and a time.
 */
package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class EventRepository(
        @PrimaryKey
        var id: Long? = null,
        var kidId: Long = 1,
        var actionType: Int = 0,
        var data: String = "",
        var time: Long = 0
) : RealmObject(), Repository
