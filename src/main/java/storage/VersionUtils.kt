/*
 * Wraps an SDK level check and starts tasks on new threads.
 */
package storage

import android.os.Build

object VersionUtils {
    fun hasLollipop(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    fun runInBackground(task: Runnable) {
        Thread(task).start()
    }
}
