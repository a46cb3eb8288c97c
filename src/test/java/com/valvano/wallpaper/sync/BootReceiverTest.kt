/*
 * Sends boot broadcasts through the test helper and checks the chain. Before the app is
 * bootstrapped nothing gets scheduled. Once bootstrapped, one sync is enqueued 60 minutes out, and
 * a repeated boot keeps that same work. A locked-boot broadcast schedules nothing.
 */
package com.valvano.wallpaper.sync

import android.content.Intent
import androidx.work.WorkInfo
import com.valvano.wallpaper.broadcast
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

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    /**
     * testApp clears preferences and resets WorkManager, and JUnit creates a new instance for each
     * test, so every test starts as a fresh install.
     */
    private val context = testApp()

    @Test
    fun bootKeepsASyncPendingOnceBootstrapped() {
        broadcast(context, Intent.ACTION_BOOT_COMPLETED)
        assertTrue(chain(context).isEmpty())

        runBlocking { WallpaperPreferences(context).setBootstrapped(true) }
        broadcast(context, Intent.ACTION_BOOT_COMPLETED)
        val scheduled = chain(context).single()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        assertEquals(TimeUnit.MINUTES.toMillis(60), scheduled.initialDelayMillis)

        broadcast(context, Intent.ACTION_BOOT_COMPLETED)
        // The id is unchanged, so a second boot neither adds another sync nor replaces the pending
        // one.
        assertEquals(listOf(scheduled.id), chain(context).map { it.id })
    }

    @Test
    fun otherBroadcastsChangeNothing() {
        runBlocking { WallpaperPreferences(context).setBootstrapped(true) }
        // Sent before the user unlocks the device; the test expects no work from it even when the
        // app is bootstrapped.
        broadcast(context, Intent.ACTION_LOCKED_BOOT_COMPLETED)
        assertTrue(chain(context).isEmpty())
    }
}
