/*
 * Converts JSON strings to and from PixelData and PixelGamePlain, and decodes PixelItemList,
 * through one shared Json instance and each model's generated serializer.
 */
package com.bramerex.services

import akme.logD
import com.bramerex.models.PixelData
import com.bramerex.models.PixelGamePlain
import com.bramerex.models.PixelItemList
import kotlinx.serialization.json.Json

class JsonService {

    /**
     * The default configuration parses strictly, so unknown keys in the input make decoding throw.
     */
    val json = Json { }

    fun toPixelData(dataJson: String) = json.decodeFromString(PixelData.serializer(), dataJson)

    fun toJSON(data: PixelData) = json.encodeToString(PixelData.serializer(), data)

    fun toPixelGamePlain(dataJson: String) = json.decodeFromString(PixelGamePlain.serializer(), dataJson)

    fun toJSON(data: PixelGamePlain) = json.encodeToString(PixelGamePlain.serializer(), data)

    /**
     * Writes the raw input to the log under the KL_TEST tag, then decodes it.
     */
    fun toPixelInfoList(dataJson: String): PixelItemList {
        "$dataJson".logD("KL_TEST")
        return json.decodeFromString(PixelItemList.serializer(), dataJson)
    }
}
