package com.bramerex.services

import akme.logD
import com.bramerex.models.PixelData
import com.bramerex.models.PixelGamePlain
import com.bramerex.models.PixelItemList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class JsonService {

    /**
     * Stable configuration parses strictly, so unknown keys in the input make parse throw.
     */
    val json = Json(JsonConfiguration.Stable)

    fun toPixelData(dataJson: String) = json.parse(PixelData.serializer(), dataJson)

    fun toJSON(data: PixelData) = json.stringify(PixelData.serializer(), data)

    fun toPixelGamePlain(dataJson: String) = json.parse(PixelGamePlain.serializer(), dataJson)

    fun toJSON(data: PixelGamePlain) = json.stringify(PixelGamePlain.serializer(), data)

    fun toPixelInfoList(dataJson: String): PixelItemList {
        // The raw JSON is logged before parsing, so input that fails to parse still shows up in
        // the log.
        "$dataJson".logD("KL_TEST")
        return json.parse(PixelItemList.serializer(), dataJson)
    }
}
