package com.bramerex.models

/**
 * Parent device data model
 */
data class ParentDevice(
    val id: String,
    val modelDevice: String
) : App
