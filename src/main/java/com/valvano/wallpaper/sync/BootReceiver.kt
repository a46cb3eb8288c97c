/*
 * Re-creates the wallpaper sync schedule after device boot, only once the app's bootstrapped
 * preference reads true, and ignores any other broadcast action.
 */
package com.valvano.wallpaper.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valvano.wallpaper.data.WallpaperPreferences
import com.valvano.wallpaper.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val COMPONENT = "Boot"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        // goAsync lets the coroutine outlive onReceive, and finish in the finally block releases
        // the broadcast even if reading preferences or scheduling throws.
        val pendingResult = goAsync()
        scope.launch {
            try {
                AppLog.i(COMPONENT, "Device booted — checking wallpaper sync schedule")
                val prefs = WallpaperPreferences(context)
                if (prefs.isBootstrapped.first()) {
                    WallpaperScheduler.ensureScheduled(context)
                } else {
                    AppLog.d(COMPONENT, "App not bootstrapped yet, skipping schedule")
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later broadcasts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
