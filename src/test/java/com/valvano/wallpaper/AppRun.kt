package com.valvano.wallpaper

import android.app.WallpaperManager
import android.content.Intent
import android.provider.MediaStore.Images.Media
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the app against the config host on this machine (see README), with Robolectric doing
 * Android's part: launch, the first sync, the next one 60 minutes on, then a reboot.
 * Run only when named: mvn test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = testApp()
        val chimes = chimes(context)

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        runPendingSync(context)
        runPendingSync(context)
        broadcast(context, Intent.ACTION_BOOT_COMPLETED)

        val wallpaper = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM)
        val gallery = shadowOf(context.contentResolver).insertStatements
        println("== What a user would notice")
        println("wallpaper: ${wallpaper?.let { "${it.width}x${it.height}" } ?: "not set"}")
        println("gallery entries: ${gallery.map { it.contentValues.getAsString(Media.DISPLAY_NAME) }}")
        println("chime played: ${chimes.size} time(s)")
        for (work in chain(context)) {
            println("pending work: ${work.state}, in ${work.initialDelayMillis / 60_000} min")
        }
    }
}
