/*
 * Stores an app entry as a Realm object, with package and class names plus kid and group ids.
 */
package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Kid and group ids both default to 1.
 */
open class AppRepository(@PrimaryKey open var id: Long? = null,
                         open var appName: String = "",
                         open var packageName: String = "",
                         open var className: String = "",
                         open var kidId: Long = 1,
                         open var groupId: Long = 1) : RealmObject(), Repository
