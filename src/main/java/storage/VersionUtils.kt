package storage

import android.os.Build

object VersionUtils {
    fun hasLollipop(): Boolean = Build.VERSION.SDK_INT >= 21

    fun runInBackground(task: Runnable) {
        Thread(task).start()
    }
}
