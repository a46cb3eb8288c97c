package com.valvano.wallpaper

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.valvano.wallpaper.data.dataStore
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The app as a fresh install: WorkManager as WorkManagerTestInitHelper runs it, no preferences. */
fun testApp(): Application {
    val context = RuntimeEnvironment.getApplication()
    val config = Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    WorkManagerTestInitHelper.initializeTestWorkManager(context, config)
    runBlocking { context.dataStore.edit { it.clear() } }
    return context
}

fun chain(context: Context): List<WorkInfo> =
    WorkManager.getInstance(context).getWorkInfosForUniqueWork("wallpaper_sync_chain").get()

/**
 * Runs the chain's pending sync as WorkManager does once its delay and the network constraint are
 * met; returns its id when it has stopped running (its own scheduleNext replaces it).
 */
fun runPendingSync(context: Context): UUID {
    val id = chain(context).single { it.state == WorkInfo.State.ENQUEUED }.id
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    driver.setInitialDelayMet(id)
    driver.setAllConstraintsMet(id)
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
        // The worker is started from the main thread, then runs on a background dispatcher.
        shadowOf(Looper.getMainLooper()).idle()
        val info = WorkManager.getInstance(context).getWorkInfoById(id).get()
        if (info?.state != WorkInfo.State.RUNNING) return id
        check(System.currentTimeMillis() < deadline) { "sync did not finish" }
        Thread.sleep(20)
    }
}

/** Sends a broadcast as Android does and waits for the receivers' goAsync work to finish. */
fun broadcast(context: Application, action: String) {
    context.sendBroadcast(Intent(action))
    shadowOf(Looper.getMainLooper()).idle()
    for (registered in shadowOf(context).registeredReceivers) {
        val receiver = shadowOf(registered.broadcastReceiver)
        if (receiver.wentAsync()) {
            shadowOf(receiver.originalPendingResult).future.get(10, TimeUnit.SECONDS)
        }
    }
}

/** Lets the platform play the update sound; the list collects each player made from then on. */
fun chimes(context: Context): List<ShadowMediaPlayer> {
    val sound = "android.resource://${context.packageName}/${R.raw.wallpaper_updated}"
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), ShadowMediaPlayer.MediaInfo(300, 0))
    val players = Collections.synchronizedList(mutableListOf<ShadowMediaPlayer>())
    ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    return players
}
