/*
 * Suspends while it writes a Long into the context's preferences DataStore, under a long-typed key
 * named by key.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.edit

internal suspend inline fun SharedPreferencesPlugin.setInt(key: String, value: Long) {
    val preferenceKey = androidx.datastore.preferences.core.longPreferencesKey(key)
    context.sharedPreferencesDataStore.edit { it[preferenceKey] = value }
}
