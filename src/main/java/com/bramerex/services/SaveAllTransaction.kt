/*
 * Stores a collection of Realm models in the supplied Realm, inserting each one or updating it by
 * primary key.
 */
package com.bramerex.services

import com.vicpin.krealmextensions.hasPrimaryKey
import com.vicpin.krealmextensions.initPk
import com.vicpin.krealmextensions.isAutoIncrementPK

import io.realm.Realm
import io.realm.RealmModel

internal class SaveAllTransaction(private val models: Collection<RealmModel>) : (Realm) -> Unit {

    override fun invoke(realm: Realm) {
        // Only the first model decides whether keys are initialised for the whole collection, and
        // an empty collection makes first() throw.
        models.first().takeIf { it.isAutoIncrementPK() }?.also { models.initPk(realm) }
        models.forEach { model ->
            model.takeIf { it.hasPrimaryKey(realm) }
                ?.also { realm.copyToRealmOrUpdate(it) }
                ?: realm.copyToRealm(model)
        }
    }
}
