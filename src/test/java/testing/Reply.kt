package testing

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** What Dart gets back for one call: success value, error code, or not implemented. */
class Reply : MethodChannel.Result {
    private val done = CountDownLatch(1)
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    val answered get() = done.count == 0L

    override fun success(result: Any?) { value = result; done.countDown() }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode; this.errorMessage = errorMessage; done.countDown()
    }
    override fun notImplemented() { notImplemented = true; done.countDown() }

    /** Waits for a reply from a worker thread, running the main looper meanwhile. */
    fun await(seconds: Long = 30): Reply {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!answered && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            done.await(20, TimeUnit.MILLISECONDS)
        }
        check(answered) { "no reply within $seconds s" }
        return this
    }

    override fun toString() = when {
        notImplemented -> "notImplemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "success $value"
    }
}
