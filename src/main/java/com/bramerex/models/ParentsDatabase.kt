package com.bramerex.models

/**
 * Database model of the parent and its device
 */
data class ParentsDatabase(
    val notificationKeyName: String = "",
    val notificationKey: String = "",
    val modelDevice: String = ""
) : Database {

    /**
     * Companion constant, shared by all instances and excluded from equals and copy.
     */
    companion object {
        const val parentId = "parents"
    }
}
