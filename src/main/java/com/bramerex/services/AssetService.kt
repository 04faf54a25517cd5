/*
 * Reads a named asset into a String inside an IO built by orIO with a JsonException, sizing the
 * buffer from available() and decoding the bytes as UTF-8.
 */
package com.bramerex.services

import akme.AkmeException
import akme.orIO
import android.content.res.AssetManager
import arrow.effects.IO

interface AssetService {

    fun getAssets(): AssetManager

    fun loadJSONFromAsset(filename: String): IO<String> = orIO(AkmeException.JsonException("Error converting JSON to PixelData Class")) {
        val stream = getAssets().open(filename)

        val size = stream.available()
        val buffer = ByteArray(size)

        stream.read(buffer)
        stream.close()

        String(buffer)

    }

}
