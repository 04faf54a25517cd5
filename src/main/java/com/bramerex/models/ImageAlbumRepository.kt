/*
 * Realm-stored record of one album image, keyed by a nullable Long id, with its path, type id
 * (Photo by default), time, optional orientation and kid id.
 */
package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ImageAlbumRepository(
    @PrimaryKey
    var id: Long? = null,
    var path: String = "",
    var photoType: Int = ImageAlbumType.Photo.id,
    var time: Long = 0L,
    var orientation: Int? = null,
    var kidId: Long = 1
): RealmObject(), Repository
