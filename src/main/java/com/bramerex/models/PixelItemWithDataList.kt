/*
 * Groups PixelItemWithData entries; unlike PixelItemList, it has no Serializable annotation.
 */
package com.bramerex.models

data class PixelItemWithDataList(val items: List<PixelItemWithData>): App
