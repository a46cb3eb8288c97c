package com.valvano.wallpaper.util

import android.util.Log

/**
 * One log tag for the whole app; each line names the component that wrote it.
 */
object AppLog {
    private const val TAG = "JessieWallpaper"

    fun d(component: String, message: String, throwable: Throwable? = null) {
        Log.d(TAG, "[$component] $message", throwable)
    }

    fun i(component: String, message: String, throwable: Throwable? = null) {
        Log.i(TAG, "[$component] $message", throwable)
    }

    fun w(component: String, message: String, throwable: Throwable? = null) {
        Log.w(TAG, "[$component] $message", throwable)
    }

    fun e(component: String, message: String, throwable: Throwable? = null) {
        Log.e(TAG, "[$component] $message", throwable)
    }

    /**
     * The first 8 characters, enough to tell hashes apart in the logs.
     */
    fun hashPreview(hash: String): String = hash.take(8)
}
