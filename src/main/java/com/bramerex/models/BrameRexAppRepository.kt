package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Kids Launcher App Repository
 */
open class BrameRexAppRepository(
    @PrimaryKey
    var id: Long? = null,
    var code: String = "",
    var kidId: Long = 1,
    var groupId: Long = 1,
) : RealmObject(), Repository
