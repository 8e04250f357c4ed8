package lifecycle

import com.blackbox.plog.utils.AppExceptionHandler
import kotlin.jvm.internal.Lambda

/**
 * Passes an uncaught exception to the system handler (mode 0), or first to the Crashlytics
 * handler and then to the system handler (any other mode).
 */
internal class UncaughtExceptionAction(
    private val handler: AppExceptionHandler,
    private val thread: Thread,
    private val error: Throwable,
    private val mode: Int
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                handler.systemHandler.uncaughtException(thread, error)
            }
            else -> {
                // The Crashlytics handler runs first, so it sees the error before the system
                // handler, which may end the process.
                handler.crashlyticsHandler.uncaughtException(thread, error)
                handler.systemHandler.uncaughtException(thread, error)
            }
        }
    }
}
