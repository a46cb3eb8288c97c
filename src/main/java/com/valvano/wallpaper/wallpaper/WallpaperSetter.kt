/*
 * Sets the system wallpaper from an image behind a content uri by streaming it from the resolver
 * into WallpaperManager.
 */
package com.valvano.wallpaper.wallpaper

import android.app.WallpaperManager
import android.content.Context
import android.net.Uri
import com.valvano.wallpaper.util.AppLog
import java.io.IOException

class WallpaperSetter(private val context: Context) {

    /**
     * Streams the saved gallery image into WallpaperManager; an unreadable uri is an IOException.
     */
    fun applyFromUri(uri: Uri) {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Could not open $uri")
        // use closes the stream even if setStream throws, so the success log below runs only after
        // the wallpaper was actually set.
        input.use { WallpaperManager.getInstance(context).setStream(it) }
        AppLog.i(COMPONENT, "Wallpaper set from $uri")
    }

    companion object {
        private const val COMPONENT = "WallpaperSetter"
    }
}
