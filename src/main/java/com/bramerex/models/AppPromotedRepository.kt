/*
 * Stores a promoted app as a Realm object, keeping its status as the plain string code of an
 * AppPromotedStatus.
 */
package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Id defaults to null and status to the visible code.
 */
open class AppPromotedRepository(@PrimaryKey open var id: Long? = null,
                                 open var appName: String = "",
                                 open var packageName: String = "",
                                 open var url: String = "",
                                 open var code: String = "",
                                 open var status: String = AppPromotedStatus.AppPromotedVisible.code) : RealmObject(), Repository
