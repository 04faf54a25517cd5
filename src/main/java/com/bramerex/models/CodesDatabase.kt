/*
 * Holds one code's name and whether it is used.
 */
package com.bramerex.models

data class CodesDatabase(
    val name: String = "",
    val used: Boolean = false) : Database {

    companion object {
        const val parentId = "codes"
    }
}
