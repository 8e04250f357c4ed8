package helpers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import app.media2.PreferencesProvider

object StorageHelper {

    fun preferences(context: Context) = PreferencesProvider.get(context)

    /**
     * Rows of [uri], newest first.
     */
    fun query(context: Context, uri: Uri, projection: Array<String>): Cursor? =
        context.contentResolver.query(uri, projection, null, null, MediaStore.MediaColumns._ID + " DESC")

    /**
     * The Android permission behind the screen's permission ids.
     */
    fun permissionName(context: Context, id: Int): String = when (id) {
        1 -> Manifest.permission.WRITE_EXTERNAL_STORAGE
        2 -> Manifest.permission.READ_EXTERNAL_STORAGE
        3 -> Manifest.permission.CAMERA
        4 -> Manifest.permission.RECORD_AUDIO
        18 -> Manifest.permission.READ_MEDIA_IMAGES
        19 -> Manifest.permission.READ_MEDIA_VIDEO
        23 -> Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        else -> throw IllegalArgumentException("Unknown permission id $id")
    }

    fun hasPermission(context: Context, id: Int): Boolean =
        context.checkSelfPermission(permissionName(context, id)) == PackageManager.PERMISSION_GRANTED

    fun getStoragePath(context: Context): String = Environment.getExternalStorageDirectory().absolutePath

    fun showToast(context: Context, duration: Int, text: String) {
        Toast.makeText(context, text, duration).show()
    }

    fun showError(context: Context, error: Exception) {
        showToast(context, Toast.LENGTH_LONG, error.message ?: error.toString())
    }

    /**
     * The file path (the _data column) of a content Uri, or null when it has none.
     */
    fun getPathFromUri(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? = try {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    } catch (_: Exception) {
        null
    }
}
