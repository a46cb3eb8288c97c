/*
 * Runs wallpaper sync as one-time WorkManager requests kept under a single unique work name, each
 * needing a connected network. bootstrap queues a run with no delay, ensureScheduled adds an
 * hourly-delayed run only when none is pending, and scheduleNext replaces whatever is queued under
 * that name. bootstrap and ensureScheduled, and enqueue through it, first cancel two other unique
 * work names.
 */
package com.valvano.wallpaper.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.valvano.wallpaper.util.AppLog
import java.util.concurrent.TimeUnit

object WallpaperScheduler {
    private const val COMPONENT = "Scheduler"
    private const val CHAIN_WORK_NAME = "wallpaper_sync_chain"
    private const val LEGACY_PERIODIC_WORK_NAME = "wallpaper_sync"
    private const val LEGACY_ONE_TIME_WORK_NAME = "wallpaper_sync_now"
    const val SYNC_INTERVAL_MINUTES = 60L

    private val networkConstraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun bootstrap(context: Context) {
        cancelLegacyWork(context)
        scheduleNext(context, delayMinutes = 0L)
    }

    fun ensureScheduled(context: Context) {
        cancelLegacyWork(context)
        // Checking first keeps a queued run at its original delay, where an unconditional call
        // would reset it to a full interval.
        if (hasPendingSync(context)) {
            logPendingWork(context)
        } else {
            AppLog.i(COMPONENT, "No pending sync — scheduling next run in $SYNC_INTERVAL_MINUTES min")
            scheduleNext(context, delayMinutes = SYNC_INTERVAL_MINUTES)
        }
    }

    fun scheduleNext(context: Context, delayMinutes: Long = SYNC_INTERVAL_MINUTES) {
        val request = OneTimeWorkRequest.Builder(WallpaperSyncWorker::class.java)
            .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
            .setConstraints(networkConstraints)
            .build()
        // REPLACE cancels any unfinished request under this name, so a 0-minute call runs a sync
        // now and drops the scheduled one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            CHAIN_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
        AppLog.i(COMPONENT, "Next sync in ${delayMinutes}min (work=$CHAIN_WORK_NAME)")
    }

    private fun cancelLegacyWork(context: Context) {
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(LEGACY_PERIODIC_WORK_NAME)
        workManager.cancelUniqueWork(LEGACY_ONE_TIME_WORK_NAME)
    }

    private fun hasPendingSync(context: Context): Boolean {
        // get() blocks the calling thread until WorkManager's query completes; BootReceiver calls
        // this from a Default-dispatcher coroutine.
        val workInfos = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork(CHAIN_WORK_NAME)
            .get()
        // isFinished is true for succeeded, failed and cancelled, so an enqueued, blocked or
        // running entry counts as pending.
        return workInfos.any { !it.state.isFinished }
    }

    private fun logPendingWork(context: Context) {
        val infos = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork(CHAIN_WORK_NAME)
            .get()
        val states = infos.joinToString { it.state.name }
        AppLog.d(COMPONENT, "Sync already scheduled: $states")
    }

    /** Ensure a sync is scheduled. Does not replace pending work. */
    fun enqueue(context: Context) {
        ensureScheduled(context)
    }

    /** Manual / forced run (enqueued immediately). */
    fun enqueueOneTimeSync(context: Context) {
        scheduleNext(context, delayMinutes = 0L)
    }
}
