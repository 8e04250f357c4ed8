/*
 * Resolves a download URL to a path relative to the app_flutter/download folder beside filesDir,
 * and returns that path only when a file exists there, otherwise null.
 */
package app.download

import android.app.Service
import java.io.File

abstract class ImageFinder {
    companion object {
        @JvmStatic
        fun findDownloadedImage(url: String, context: Service): String? {
                return if (url.isNotEmpty()) {
                    val internalDir = File(context.filesDir.parentFile, "app_flutter/download")

                    val filePathPattern = Regex("(${
                        if (url.contains("secret/")) "/secret/Image/" else "/Image/"
                    }.+)")

                    val matchResult = filePathPattern.find(url)
                    val filePath = matchResult?.value

                    val absPath = filePath?.let { File(internalDir, it).absolutePath }
                    if (absPath.isNullOrEmpty() || !File(absPath).exists()) return null
                    return filePath
                } else null
            }

    }
}
