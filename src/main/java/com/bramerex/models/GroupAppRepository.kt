/*
 * Realm-persisted group record with a nullable primary key, a name and a kid id. defaultGroupId is
 * 1, the same id GroupApp.getDefault uses.
 */
package com.bramerex.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class GroupAppRepository(@PrimaryKey var id: Long? = null, var name: String = "",
                              var kidId: Long = 1) : RealmObject(), Repository {
    companion object {
        const val defaultGroupId = 1L
    }
}
