// Stand-in for krealmextensions' RealmConfigStore (not served by any registry): remembers which
// Realm configuration the extension functions use for each model class.
package com.vicpin.krealmextensions

import io.realm.RealmConfiguration
import io.realm.RealmModel
import java.util.concurrent.ConcurrentHashMap

object RealmConfigStore {
    private val configurations = ConcurrentHashMap<Class<out RealmModel>, RealmConfiguration>()

    fun <T : RealmModel> init(modelClass: Class<T>, realmCfg: RealmConfiguration) {
        configurations[modelClass] = realmCfg
    }

    internal fun fetchConfiguration(modelClass: Class<out RealmModel>): RealmConfiguration? = configurations[modelClass]
}
