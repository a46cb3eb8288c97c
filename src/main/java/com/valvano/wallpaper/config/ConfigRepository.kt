/*
 * Downloads a JSON config and turns it into a WallpaperConfig: fetchConfig sends a GET, rejects
 * non-success status codes and missing bodies with IOException, and passes the body text to
 * WallpaperConfig.parse.
 */
package com.valvano.wallpaper.config

import com.valvano.wallpaper.network.HttpClients
import com.valvano.wallpaper.util.AppLog
import java.io.IOException
import kotlin.jvm.Throws
import okhttp3.Request
import org.json.JSONException

class ConfigRepository(
    private val configUrl: String = "https://raw.githubusercontent.com/example-user/wallpaper-server/refs/heads/main/server.json",
) {
    @Throws(IOException::class, JSONException::class)
    fun fetchConfig(): WallpaperConfig {
        AppLog.d(COMPONENT, "Fetching config from $configUrl")
        val request = Request.Builder()
            .url(configUrl)
            .get()
            .build()
        // execute() blocks the calling thread; use closes the response on the return and on every
        // throw inside the block.
        HttpClients.default.newCall(request).execute().use { response ->
            AppLog.d(COMPONENT, "Config response HTTP ${response.code}")
            // Any code outside 200..299, such as 404, fails here before the body is read.
            if (!response.isSuccessful) {
                throw IOException("Config HTTP ${response.code}")
            }
            val body = response.body?.string() ?: throw IOException("Empty config response")
            val config = WallpaperConfig.parse(body)
            AppLog.d(COMPONENT, "Config parsed: imageUrl=${config.imageUrl}, hash=${AppLog.hashPreview(config.hash)}")
            return config
        }
    }

    companion object {
        private const val COMPONENT = "Config"
    }
}
