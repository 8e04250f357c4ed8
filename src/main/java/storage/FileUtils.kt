/*
 * Tells whether a path is on internal storage, an SD card or a USB OTG device, and builds document
 * URIs for it. OTG paths and tree URIs are kept in the helper's preferences. isPathOnOtg reads the
 * OTG path that saveOtgPath writes, which is built from the stored partition name.
 */
package storage

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import helpers.StorageHelper

object FileUtils {
    const val AUTHORITY = "com.android.externalstorage.documents"

    fun getStorageRoot(context: Context, root: String): String =
        if (root == "/") StorageHelper.getStoragePath(context) else root

    fun isPathOnOtg(context: Context, path: String): Boolean {
        val otgPath = StorageHelper.preferences(context).prefs.getString("otg_real_path_2", "") ?: ""
        // An empty stored path means no OTG device is known, so no path matches.
        return otgPath.isNotEmpty() && path.startsWith(otgPath)
    }

    /**
     * Any path under /storage/ that is neither internal storage nor on the OTG path counts as SD.
     */
    fun isPathOnSd(context: Context, path: String): Boolean =
        !path.startsWith(StorageHelper.getStoragePath(context)) && path.startsWith("/storage/") && !isPathOnOtg(context, path)

    fun saveTreeUri(context: Context, path: String, uri: String) {
        StorageHelper.preferences(context).prefs.edit()
            .putString("android_data_tree_uri_" + DocumentPaths.getVolumeName(context, path), uri).apply()
    }

    /**
     * The Android/data folder of the path's volume, whose grant is asked for.
     */
    fun getDisplayPath(context: Context, path: String): String =
        getStorageRoot(context, helpers.PathResolver.getRootPath(context, path)).trimEnd('/') + "/Android/data"

    fun getInitialUri(context: Context, path: String): Uri =
        DocumentsContract.buildDocumentUri(AUTHORITY, DocumentPaths.getVolumeName(context, path) + ":" + DocumentPaths.getDocumentPath(context, path))

    fun saveOtgPath(context: Context) {
        val prefs = StorageHelper.preferences(context).prefs
        prefs.edit().putString("otg_real_path_2", "/storage/" + prefs.getString("otg_partition_2", "")).apply()
    }
}
