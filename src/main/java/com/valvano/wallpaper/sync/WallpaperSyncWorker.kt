package com.valvano.wallpaper.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.valvano.wallpaper.BuildConfig
import com.valvano.wallpaper.audio.WallpaperUpdateSound
import com.valvano.wallpaper.config.ConfigRepository
import com.valvano.wallpaper.data.WallpaperPreferences
import com.valvano.wallpaper.network.ImageDownloader
import com.valvano.wallpaper.network.ImageHashMismatchException
import com.valvano.wallpaper.storage.WallpaperImageStore
import com.valvano.wallpaper.util.AppLog
import com.valvano.wallpaper.wallpaper.WallpaperSetter
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Background worker that syncs the wallpaper.
 *
 * Uses [CoroutineWorker] so suspending calls (DataStore, network) run on a background thread.
 *
 * Return values:
 * - [ListenableWorker.Result.success] — no change, or wallpaper applied successfully
 * - [ListenableWorker.Result.retry] — hash mismatch, or network error (WorkManager retries per policy)
 * - [ListenableWorker.Result.failure] — unexpected error
 *
 * After sync: sound plays only on actual apply; the scheduler advances to the next run
 * unless a retry is pending.
 */
class WallpaperSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        private const val COMPONENT = "SyncWorker"
    }

    override suspend fun doWork(): ListenableWorker.Result {
        val preferences = WallpaperPreferences(applicationContext)
        val configRepository = ConfigRepository(BuildConfig.CONFIG_URL)
        val imageDownloader = ImageDownloader()
        val imageStore = WallpaperImageStore(applicationContext)
        val wallpaperSetter = WallpaperSetter(applicationContext)
        val updateSound = WallpaperUpdateSound(applicationContext)

        // runAttemptCount starts at 0, so the first run logs attempt 1.
        AppLog.i(COMPONENT, "Sync started (attempt ${runAttemptCount + 1})")

        val result = try {
            val config = configRepository.fetchConfig()
            val lastHash = preferences.lastAppliedHash.first()

            AppLog.d(
                COMPONENT,
                "Config hash=${AppLog.hashPreview(config.hash)}, lastApplied=${lastHash?.let { AppLog.hashPreview(it) } ?: "none"}"
            )

            // lastHash is null before any wallpaper has been applied, so the first run always
            // downloads.
            if (config.hash == lastHash) {
                AppLog.i(COMPONENT, "No change — hash matches last applied wallpaper")
                Result.success()
            } else {
                AppLog.i(COMPONENT, "New wallpaper — downloading ${config.imageUrl}")

                // Download verifies hash internally; throws if mismatch
                val savedUri = imageDownloader.downloadAndSave(
                    imageUrl = config.imageUrl,
                    expectedHash = config.hash,
                    store = imageStore
                )

                wallpaperSetter.applyFromUri(savedUri)
                // Reached only when the hash changed and the apply returned, so a run with no
                // change stays silent.
                updateSound.play()
                // Stored only after the wallpaper is applied, so if anything before this throws,
                // the old hash remains and the next run downloads and applies again.
                preferences.setLastAppliedHash(config.hash)
                AppLog.i(
                    COMPONENT,
                    "Wallpaper applied (hash=${AppLog.hashPreview(config.hash)})"
                )
                Result.success()
            }
        } catch (e: ImageHashMismatchException) {
            AppLog.w(COMPONENT, "Hash mismatch, WorkManager will retry", e)
            Result.retry()
        } catch (e: IOException) {
            AppLog.w(COMPONENT, "Network error, WorkManager will retry: ${e.message}", e)
            Result.retry()
        } catch (e: CancellationException) {
            // WorkManager stopped this run and runs it again itself; the chain stays as it is.
            throw e
        } catch (e: Exception) {
            AppLog.e(COMPONENT, "Sync failed permanently", e)
            Result.failure()
        }

        // Retry: WorkManager re-runs doWork; keep the current sync chain.
        // Success/failure: advance to the next scheduled run.
        if (result == Result.retry()) {
            AppLog.d(COMPONENT, "Waiting for WorkManager retry — chain not advanced yet")
        } else {
            // Runs after failure too, so one failed sync does not stop the schedule.
            WallpaperScheduler.scheduleNext(applicationContext)
        }

        return result
    }
}
