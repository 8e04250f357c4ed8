package flutter

import android.os.Handler
import android.os.Looper
import app.codec.DispatchRunnable
import app.image.SuccessTask
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Utility class to provide common behavior when replying results to Method Channel calls.
 *
 * When handling calls from Flutter, calls must be replied with a result. This class provides
 * an interface for replying with [success][MethodChannel.Result.success] or
 * [error][MethodChannel.Result.error].
 *
 * Note that these methods run within a [Handler] on the main thread so this class may be used by
 * non-UI threads. Also, each call should only be replied to once. This class will ignore any calls
 * to reply after the first call.
 */
internal class ResultReplier(private val call: MethodCall, private val result: MethodChannel.Result) {
    /**
     * The flag is set on the calling thread before anything is posted, so a second reply is
     * dropped there.
     */
    var replied = false

    init {
        // Touching the handler makes sure the main-thread handler exists once the first replier is
        // built.
        mainHandler.hasMessages(0)
    }

    /**
     * Send success result to [MethodChannel.Result] on the main thread.
     *
     * The result will only be sent on the first call when this or [replyError] is called.
     */
    fun replySuccess(output: Any?) {
        if (replied) {
            return
        }
        // The flag is set before posting, so a success followed by an error sends only the
        // success.
        replied = true
        val task = SuccessTask(result, output, 1)
        // Result methods run on the main thread, so this method can be called from any thread.
        mainHandler.post(task)
    }

    /**
     * Send error result to [MethodChannel.Result] on the main thread.
     *
     * The result will only be sent on the first call when this or [ResultReplier.replySuccess] is
     * called.
     *
     * @param errorCode an error code String to be sent in [MethodChannel.Result.error]
     * @param errorMessage an error message String to be sent in [MethodChannel.Result.error]
     * @param errorDetails an error details object to be sent in [MethodChannel.Result.error]
     */
    fun replyError(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        if (replied) {
            return
        }
        // Once either reply has been sent, later success or error calls return here without
        // posting.
        replied = true
        val task =
            DispatchRunnable(4, result, errorCode, errorMessage, errorDetails)
        mainHandler.post(task)
    }

    companion object {
        /**
         * A Handler bound to the main thread.
         *
         * Used to ensure all messages to result are handled on the main thread.
         */
        private val mainHandler: Handler = Handler(Looper.getMainLooper())
    }
}
