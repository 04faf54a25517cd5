/*
 * Serializable model holding a single file name, typed as App.
 */
package com.bramerex.models

import kotlinx.serialization.Serializable

@Serializable
data class PixelItem(val file: String): App
