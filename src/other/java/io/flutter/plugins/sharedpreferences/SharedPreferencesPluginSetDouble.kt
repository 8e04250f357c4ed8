/*
 * Suspends while it writes a Double into the context's preferences DataStore, under a double-typed
 * key named by key.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.edit

internal suspend inline fun SharedPreferencesPlugin.setDouble(key: String, value: Double) {
    val preferenceKey = androidx.datastore.preferences.core.doublePreferencesKey(key)
    context.sharedPreferencesDataStore.edit { it[preferenceKey] = value }
}
