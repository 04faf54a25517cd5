/*
 * A Realm-persisted game record; field defaults give Realm its no-argument constructor.
 */
package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ColorByNumberRepository(
    @PrimaryKey var id: Long? = null,
    var jsonName: String = "",
    var jsonGame: String = ""
) : RealmObject(), Repository
