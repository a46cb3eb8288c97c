/*
 * Parses the config JSON into an image URL and a SHA-256 hash, rejecting entries that fail
 * validation.
 */
package com.valvano.wallpaper.config

import java.util.Locale
import kotlin.jvm.Throws
import org.json.JSONException
import org.json.JSONObject

data class WallpaperConfig(
    val imageUrl: String,
    val hash: String,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(json: String): WallpaperConfig {
            val obj = JSONObject(json)
            val imageUrl = obj.getString("imageUrl").trim()
            // Lowercasing before the check lets an uppercase hash such as "AB12..." pass the
            // lowercase-only pattern.
            val hash = obj.getString("hash").trim().lowercase(Locale.ROOT)

            // Failed checks throw IllegalArgumentException; missing keys throw JSONException.
            require(imageUrl.startsWith("https://")) { "imageUrl must use HTTPS" }
            require(HashValidator.HEX_PATTERN.matches(hash)) { "hash must be SHA-256 hex" }

            return WallpaperConfig(imageUrl = imageUrl, hash = hash)
        }
    }
}
