/*
 * Runs one of a fixed set of argument-free static actions chosen by the integer kind given at
 * construction, and keeps no state of its own. Kinds 2 and 3 both empty the shared task list on
 * BackgroundTaskService, and kind 3 may also stop that service.
 */
package androidx.camera.core.processing

import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver
import com.zallenor.im.services.BackgroundTaskService
import io.sentry.android.core.internal.util.AndroidThreadChecker
import io.sentry.android.ndk.SentryNdk

/**
 * A runnable that runs one of several fixed actions, selected by [kind].
 */
class StaticActionRunnable(@JvmField val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> DefaultSurfaceProcessor.j()
            1 -> DualSurfaceProcessor.b()
            2 -> {
                // Clear tasks list
                BackgroundTaskService.tasks.clear()
            }
            3 -> {
                // Stop foreground service
                BackgroundTaskService.tasks.clear()
                // Stopping happens only while the static foregroundStarted flag is set and an
                // instance exists; the flag is cleared afterwards, so running kind 3 again just
                // clears the already empty list.
                if (BackgroundTaskService.foregroundStarted) {
                    BackgroundTaskService.instance?.let { service ->
                        service.stopForeground(true)
                        BackgroundTaskService.instance!!.stopSelf()
                        BackgroundTaskService.foregroundStarted = false
                    }
                }
            }
            4 -> AndroidThreadChecker.a()
            5 -> SentryNdk.a()
            else -> AlarmManagerSchedulerBroadcastReceiver.a
        }
    }
}
