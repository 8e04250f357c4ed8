/*
 * Checks an image path against the app's Flutter download folder and returns the matched part only
 * if that file exists there.
 */
package app.bridge2

import android.app.Service


import java.io.File
import java.util.regex.Pattern

abstract class ImagePathResolver {
    companion object {
        /**
         * Returns the image part of [imagePath] if that file exists under the Flutter download folder.
         */
        @JvmStatic
        fun resolveImagePath(imagePath: String, service: Service): String? {
            if (imagePath.isEmpty()) return null
            val flutterDir = File(service.filesDir.parentFile, "app_flutter/download")
            val isSecret = imagePath.contains("secret/", false)
            // A path containing "secret/" must match from "/secret/Image/", any other from the
            // first "/Image/". For example, "x/Image/a.png" yields "/Image/a.png", which is then
            // looked up under the download folder.
            val pattern = Pattern.compile("(${if (isSecret) "/secret/Image/" else "/Image/"}.+)")
            val matcher = pattern.matcher(imagePath)
            val pathStr = if (matcher.find())
                matcher.group()
            else
                null
            val resultPath: String? = if (pathStr != null) File(flutterDir, pathStr).absolutePath else null
            // The returned string is the matched part, not the absolute path that was checked.
            return if (resultPath != null && resultPath.isNotEmpty())
                if (File(resultPath).exists()) pathStr else null
            else
                null
        }
    }
}
