package videotools

import android.app.Activity
import android.graphics.Bitmap
import java.io.File

/** Writes a video frame as a JPEG file in the app's cache; Dart gets the file's path. */
object BitmapEncoder {
    fun encode(bitmap: Bitmap, activity: Activity): String {
        val file = File(activity.cacheDir, "frame_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.absolutePath
    }
}
