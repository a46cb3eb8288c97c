package com.valvano.wallpaper.sync

import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import com.valvano.wallpaper.chain
import com.valvano.wallpaper.data.WallpaperPreferences
import com.valvano.wallpaper.testApp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val context = testApp()

    /** Sends the broadcast as Android does and waits for the receiver's goAsync work to end. */
    private fun broadcast(action: String) {
        context.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
        for (registered in shadowOf(context).registeredReceivers) {
            val receiver = shadowOf(registered.broadcastReceiver)
            if (receiver.wentAsync()) {
                shadowOf(receiver.originalPendingResult).future.get(10, TimeUnit.SECONDS)
            }
        }
    }

    @Test
    fun bootKeepsASyncPendingOnceBootstrapped() {
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertTrue(chain(context).isEmpty())

        runBlocking { WallpaperPreferences(context).setBootstrapped(true) }
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        val scheduled = chain(context).single()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        assertEquals(TimeUnit.MINUTES.toMillis(60), scheduled.initialDelayMillis)

        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(listOf(scheduled.id), chain(context).map { it.id })
    }

    @Test
    fun otherBroadcastsChangeNothing() {
        runBlocking { WallpaperPreferences(context).setBootstrapped(true) }
        broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        assertTrue(chain(context).isEmpty())
    }
}
