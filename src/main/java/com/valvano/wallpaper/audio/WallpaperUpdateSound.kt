package com.valvano.wallpaper.audio

import android.content.Context
import android.media.MediaPlayer
import com.valvano.wallpaper.R
import com.valvano.wallpaper.util.AppLog

class WallpaperUpdateSound(private val context: Context) {

    /**
     * Plays once and releases the player on completion; no player means no sound, not an error.
     */
    fun play() {
        val player = MediaPlayer.create(context, R.raw.wallpaper_updated)
        if (player == null) {
            AppLog.w(COMPONENT, "Update sound unavailable")
            return
        }
        player.setOnCompletionListener { it.release() }
        player.start()
    }

    companion object {
        private const val COMPONENT = "Sound"
    }
}
