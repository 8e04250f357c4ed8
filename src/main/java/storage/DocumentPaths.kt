/*
 * Splits a filesystem path into a storage volume name and a path inside that volume, then joins
 * them as "volume:path" to build a tree URI for the external storage documents provider.
 * getDocumentPath uses getVolumeName to choose which root to strip.
 */
package storage

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import helpers.StorageHelper

object DocumentPaths {
    /**
     * "primary" for the internal storage, else the volume id of "/storage/<id>/...".
     */
    fun getVolumeName(context: Context, path: String): String =
        if (path.startsWith(StorageHelper.getStoragePath(context))) "primary" else path.removePrefix("/storage/").substringBefore('/')

    /**
     * The path inside its volume, e.g. "DCIM/Camera".
     */
    fun getDocumentPath(context: Context, path: String): String {
        val volume = getVolumeName(context, path)
        // For "/storage/1A2B-3C4D/DCIM/x" the root is "/storage/1A2B-3C4D", and trimming leaves
        // "DCIM/x".
        val root = if (volume == "primary") StorageHelper.getStoragePath(context) else "/storage/$volume"
        return path.removePrefix(root).trim('/')
    }

    fun getTreeUri(context: Context, path: String): Uri =
        DocumentsContract.buildTreeDocumentUri(FileUtils.AUTHORITY, getVolumeName(context, path) + ":" + getDocumentPath(context, path))
}
