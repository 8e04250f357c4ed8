package app.backpress

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.FragmentActivity

/**
 * Runs a submitted runnable on the next draw, then detaches once the activity has reported fully
 * drawn.
 */
class FullyDrawnExecutor(
    @JvmField val activity: FragmentActivity,
) : ReportDrawnExecutor,
    ViewTreeObserver.OnDrawListener,
    Runnable {
    // Without a pending runnable, stop listening for draws after ten seconds.
    val deadlineMillis = SystemClock.uptimeMillis() + 10000
    /**
     * The deadline counts from construction. A later execute before the next draw replaces an
     * earlier runnable.
     */
    var pendingRunnable: Runnable? = null
    var listening = false

    // Adds this as a draw listener of the view, at most once.
    fun registerDrawListener(view: View) {
        if (!listening) {
            listening = true
            view.viewTreeObserver.addOnDrawListener(this@FullyDrawnExecutor)
        }
    }

    override fun execute(runnable: Runnable) {
        pendingRunnable = runnable
        val view = activity.window.decorView
        if (listening) {
            // invalidate must run on the UI thread, while postInvalidate works from any thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view.invalidate()
            } else {
                view.postInvalidate()
            }
        } else {
            // The listener is registered on the next frame, with a redraw asked for, and the
            // runnable runs on that draw.
            view.postOnAnimation {
                registerDrawListener(activity.window.decorView)
                activity.window.decorView.invalidate()
            }
        }
    }

    override fun onDraw() {
        val runnable = pendingRunnable
        if (runnable != null) {
            runnable.run()
            pendingRunnable = null
            val fullyDrawnReporter = activity.fullyDrawnReporter
            val reported = synchronized(fullyDrawnReporter.lock) {
                fullyDrawnReporter.fullyDrawnReported
            }
            if (reported) {
                // Clearing the flag lets a later execute register again.
                listening = false
                // Removal is posted because a draw listener cannot be removed while draws are
                // being dispatched.
                activity.window.decorView.post(this@FullyDrawnExecutor)
            }
        } else if (SystemClock.uptimeMillis() > deadlineMillis) {
            listening = false
            activity.window.decorView.post(this@FullyDrawnExecutor)
        }
    }

    override fun run() {
        activity.window.decorView.viewTreeObserver.removeOnDrawListener(this@FullyDrawnExecutor)
    }
}
