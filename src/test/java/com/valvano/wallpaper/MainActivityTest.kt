/*
 * Launches the app the way the launcher would, under Robolectric, and checks what the first start
 * leaves behind: exactly one enqueued sync with no delay that needs a network, the bootstrapped
 * flag set, and the activity finishing. A second test checks that the ids in R resolve to real
 * resources.
 */
package com.valvano.wallpaper

import androidx.work.NetworkType
import androidx.work.WorkInfo
import com.valvano.wallpaper.data.WallpaperPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchBootstrapsTheSyncChainAndFinishes() {
        val context = testApp()

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Fails if the manifest's launcher entry is not MainActivity, so the launch below goes
        // through the real entry point.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        // single() fails if bootstrap enqueued no work or more than one.
        val work = chain(context).single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        // A zero delay lets the first sync run as soon as a network is available, unlike the
        // 60-minute wait between later runs.
        assertEquals(0L, work.initialDelayMillis)
        assertTrue(runBlocking { WallpaperPreferences(context).isBootstrapped.first() })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resourcesResolveByTheIdsInR() {
        val res = testApp().resources
        assertEquals("Jessie Wallpaper", res.getString(R.string.app_name))
        assertEquals("Theme.JessieWallpaper", res.getResourceEntryName(R.style.Theme_JessieWallpaper))
        assertEquals("Theme.JessieWallpaper.Transparent", res.getResourceEntryName(R.style.Theme_JessieWallpaper_Transparent))
        for (id in listOf(R.drawable.ic_launcher_foreground, R.mipmap.ic_launcher, R.mipmap.ic_launcher_round)) {
            assertTrue(res.getDrawable(id, null).intrinsicWidth > 0)
        }
        // The size check also fails on an empty raw resource, not only on a missing one.
        assertTrue(res.openRawResource(R.raw.wallpaper_updated).use { it.readBytes().size } > 1000)
    }
}
