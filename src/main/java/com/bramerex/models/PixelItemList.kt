/*
 * Serializable list of PixelItem entries, each itself serializable, typed as App.
 */
package com.bramerex.models

import kotlinx.serialization.Serializable

@Serializable
data class PixelItemList(val items: List<PixelItem>): App
