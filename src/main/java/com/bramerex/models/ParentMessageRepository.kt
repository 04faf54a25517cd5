package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Parent messages managed by realm data model
 */
open class ParentMessageRepository(
    @PrimaryKey
    var id: Long? = null,
    var message: String = "",
    var playState: String = "",
    var typeMessage: String = ""
) : RealmObject(), Repository
