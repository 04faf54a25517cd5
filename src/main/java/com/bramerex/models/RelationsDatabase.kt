/*
 * Relations record holding a notification key name, the key, and a map from parent ids to flags.
 */
package com.bramerex.models

data class RelationsDatabase(
        val notificationKeyName: String = "",
        val notificationKey: String = "",
        val parentIds: Map<String, Boolean> = mapOf()
) : Database {
    companion object {
        const val parentId = "relations"
    }
}
