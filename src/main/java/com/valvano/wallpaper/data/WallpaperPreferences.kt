/*
 * Keeps the last applied wallpaper hash and a bootstrapped flag in a Preferences DataStore, read
 * as Flows and written by suspending edits.
 */
package com.valvano.wallpaper.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class WallpaperPreferences(private val context: Context) {

    /**
     * Emits null until a hash has been saved.
     */
    val lastAppliedHash: Flow<String?> =
        context.dataStore.data.map { preferences -> preferences[KEY_LAST_APPLIED_HASH] }

    /**
     * An absent key reads as false, the same as a stored false.
     */
    val isBootstrapped: Flow<Boolean> =
        context.dataStore.data.map { preferences -> preferences[KEY_BOOTSTRAPPED] == true }

    suspend fun setLastAppliedHash(hash: String) {
        // edit suspends until the new value is written, after which the flows emit it.
        context.dataStore.edit { preferences ->
            preferences[KEY_LAST_APPLIED_HASH] = hash
        }
    }

    suspend fun setBootstrapped(value: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_BOOTSTRAPPED] = value
        }
    }

    companion object {
        private val KEY_LAST_APPLIED_HASH = stringPreferencesKey("last_applied_hash")
        private val KEY_BOOTSTRAPPED = booleanPreferencesKey("bootstrapped")
    }
}
