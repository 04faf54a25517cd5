/*
 * Device status record; batteryLevel defaults to -1, and parentId is "status".
 */
package com.bramerex.models

data class StatusDatabase(
    val lastAppOpened: String = "",
    val screen: Boolean = false,
    val batteryLevel: Int = -1
) : Database {
    companion object {
        const val parentId = "status"
    }
}
