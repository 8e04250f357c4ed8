/*
 * Reads and writes the camera settings in the preferences file named after the package with
 * "_preferences". get builds a new wrapper each time, and all wrappers share that file.
 */
package app.media2

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

/**
 * The camera screen's settings, in the app's default preferences file.
 */
class PreferencesProvider(val context: Context) {

    val prefs: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun setCameraPhotoMode(photoMode: Boolean) {
        // apply writes in the background; later reads through prefs see the new value at once.
        prefs.edit().putBoolean("camera_photo_mode", photoMode).apply()
    }

    /**
     * A missing key yields an empty string, never null.
     */
    fun getOtgUri(): String = prefs.getString("otg_tree_uri_2", "") ?: ""

    fun getSdCardUri(): String = prefs.getString("tree_uri_2", "") ?: ""

    fun setSdCardUri(uri: String) {
        prefs.edit().putString("tree_uri_2", uri).apply()
    }

    fun isDarkTheme(): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    companion object {
        fun get(context: Context) = PreferencesProvider(context)
    }
}
