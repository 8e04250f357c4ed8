package helpers

import android.content.Context
import storage.DocumentPaths

object PathResolver {
    /**
     * "/" for a path on the internal storage, else the root of its volume ("/storage/ABCD-1234").
     */
    fun getRootPath(context: Context, path: String): String =
        if (path.startsWith(StorageHelper.getStoragePath(context))) "/" else "/storage/" + DocumentPaths.getVolumeName(context, path)

    fun resolvePath(path: String, context: Context, documentPath: String): String =
        getRootPath(context, path).trimEnd('/') + "/" + documentPath
}
