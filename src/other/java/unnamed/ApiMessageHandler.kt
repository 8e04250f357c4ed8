/*
 * Answers BasicMessageChannel messages for the keep-screen-on feature, with the operation fixed by
 * the constructor's mode. Mode 0 passes a ToggleMessage to the delegate. Any other mode reads
 * FLAG_KEEP_SCREEN_ON from the activity's window. Both paths reply once: with a one-element list
 * on success, or with ObjectComparisons.describeThrowable output when their try block throws.
 */
package unnamed

import errors.MissingActivityException

import window.WindowToggler

import app.config.ObjectComparisons

import app.dispatch4.CollectionUtils

import android.app.Activity

import android.view.WindowManager

import io.flutter.plugin.common.BasicMessageChannel

/**
 * Handler per messaggi di tipo API.
 * Attiva o legge lo stato del flag "schermo sempre acceso" della finestra dell'activity.
 *
 * @param delegate Implementazione dell'API che esegue le operazioni.
 * @param mode Modalità operativa del gestore.
 */
class ApiMessageHandler(
    val delegate: KeepScreenOnApi,
    val mode: Int
) : BasicMessageChannel.MessageHandler<Any?> {

    override fun onMessage(
        message: Any?,
        reply: BasicMessageChannel.Reply<Any?>
    ) {
        // Only 0 selects toggling, so modes 1, -1 or any other value all read the flag.
        when (mode) {
            0 -> handleCallbackOperation(message, reply)
            else -> handleWindowFlagsRetrieval(reply)
        }
    }

    private fun handleCallbackOperation(
        message: Any?,
        reply: BasicMessageChannel.Reply<Any?>
    ) {
        // These casts run before the try, so a message that is not a list starting with a
        // ToggleMessage throws out of onMessage instead of producing an error reply.
        val args = message as List<*>
        val toggleMessage = args[0] as ToggleMessage
        val result = try {
            (delegate as WindowToggler).toggle(toggleMessage)
            // On success the reply is a list holding only null.
            CollectionUtils.wrapInList(null)
        } catch (throwable: Throwable) {
            ObjectComparisons.describeThrowable(throwable)
        }

        reply.reply(result)
    }

    private fun handleWindowFlagsRetrieval(
        reply: BasicMessageChannel.Reply<Any?>
    ) {
        val response = try {
            // Both the !! and the throw below are caught, so a missing reference or activity
            // becomes an error reply.
            val activityRef = (delegate as WindowToggler).activityRef!!
            val activity = activityRef.activity as Activity? ?: throw MissingActivityException()
            val windowFlags = activity.window.attributes
            // The infix and binds tighter than !=, so the flag bit is masked first and then
            // compared. Flags that include it give true.
            val keepScreenOn = windowFlags.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
            CollectionUtils.wrapInList(WindowFlagState(keepScreenOn))
        } catch (throwable: Throwable) {
            ObjectComparisons.describeThrowable(throwable)
        }

        reply.reply(response)
    }
}
