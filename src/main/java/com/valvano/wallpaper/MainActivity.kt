package com.valvano.wallpaper

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.valvano.wallpaper.data.WallpaperPreferences
import com.valvano.wallpaper.sync.WallpaperScheduler
import kotlinx.coroutines.runBlocking

/**
 * Launcher entry: starts the sync chain, marks the app bootstrapped and closes.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Up to Android 9 the gallery copy is a file under the public Pictures folder.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
        } else {
            bootstrap()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        bootstrap()
    }

    private fun bootstrap() {
        WallpaperScheduler.bootstrap(this)
        runBlocking { WallpaperPreferences(this@MainActivity).setBootstrapped(true) }
        finish()
    }

    companion object {
        private const val REQUEST_STORAGE = 1
    }
}
