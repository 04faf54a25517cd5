/*
 * Realm-stored record pairing a string payload with a template type id, defaulting to the path
 * type.
 */
package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class TemplatePaintRepository(
    @PrimaryKey var id: Long? = null,
    var data: String = "",
    var templateType: Int = TemplatePaintType.PathTemplatePaintType.id
) : RealmObject(), Repository
