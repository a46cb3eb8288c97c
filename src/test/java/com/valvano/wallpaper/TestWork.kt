package com.valvano.wallpaper

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.valvano.wallpaper.data.dataStore
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** The test app: WorkManager as WorkManagerTestInitHelper runs it, and empty preferences. */
fun testApp(): Application {
    val context = RuntimeEnvironment.getApplication()
    val config = Configuration.Builder()
        .setMinimumLoggingLevel(Log.DEBUG)
        .setExecutor(SynchronousExecutor())
        .build()
    WorkManagerTestInitHelper.initializeTestWorkManager(context, config)
    runBlocking { context.dataStore.edit { it.clear() } }
    return context
}

fun chain(context: Context): List<WorkInfo> =
    WorkManager.getInstance(context).getWorkInfosForUniqueWork("wallpaper_sync_chain").get()
