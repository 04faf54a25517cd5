/*
 * Realm-stored form of a video, keeping storage type as an Int, creation time as a Long, and kidId
 * defaulting to 1.
 */
package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class VideoRepository(
        @PrimaryKey
        var id: Long? = null,
        var storageType: Int = 0,
        var path: String = "",
        var name: String? = null,
        var created: Long = 0,
        var kidId: Long = 1
) : RealmObject(), Repository
