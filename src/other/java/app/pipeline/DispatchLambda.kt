/*
 * Runs one of several unrelated actions chosen by kind, casting the four untyped arguments to what
 * that branch needs, so a wrong type throws ClassCastException. Kind 0 builds a track chain and
 * returns it. Kinds 1 to 3 write to PLog only after its settings check passes. Kind 4 works on a
 * fragment. Every other kind reports an uncaught exception and relaunches the activity. Every
 * branch except kind 0 returns Unit.
 */
package app.pipeline

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import androidx.fragment.app.h0_2
import androidx.fragment.app.n_2
import androidx.fragment.app.o_2
import app.callback.CodecCallback
import app.config.QueryProcessor
import app.events.LogEventBus
import app.functions.ZeroArgFunction
import app.media.MediaType2
import app.options.TrackConfig
import app.source.TrackSource
import app.steps.CallbackStep
import app.steps.ConfigStep
import app.steps.FormatStep
import app.steps.SourceReaderStep
import com.blackbox.plog.pLogs.PLog
import com.blackbox.plog.pLogs.events.EventTypes
import com.blackbox.plog.pLogs.events.LogEvents
import com.blackbox.plog.pLogs.models.LogLevel
import com.blackbox.plog.utils.AppExceptionHandler
import java.util.Objects
import kotlin.jvm.internal.t_2

class DispatchLambda(
    val kind: Int,
    val firstArg: Any?,
    val secondArg: Any?,
    val thirdArg: Any?,
    val fourthArg: Any?,
) : ZeroArgFunction {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any = when (kind) {
        0 -> {
            val source = firstArg as TrackSource
            val type = secondArg as MediaType2
            val config = thirdArg as TrackConfig
            val callback = fourthArg as CodecCallback
            // Here ConfigStep comes before FormatStep; getFormat(type)!! throws
            // NullPointerException when the source has no format for type.
            QueryProcessor.chain(SourceReaderStep(source, type), ConfigStep(type, config))
                .then(FormatStep(source.getFormat(type)!!))
                .then(CallbackStep(callback, type))
        }
        1 -> {
            val plog = PLog
            val logResult = plog.isLogsConfigValid(
                firstArg as String,
                secondArg as String,
                thirdArg as String,
                fourthArg as LogLevel
            )
            // The write happens only when the check's first value is true; its second value is
            // cast to String and used as the text, at the same level.
            if (logResult.first) plog.writeLogsAsync(logResult.second as String, fourthArg as LogLevel)
            Unit
        }
        2 -> {
            val plog = PLog
            val logResult = plog.isLogsConfigValid(
                firstArg as String,
                secondArg as String,
                "",
                thirdArg as LogLevel,
                throwable = fourthArg as Throwable?
            )
            if (logResult.first) {
                // Only when the check passes, this branch posts a non-fatal-exception event
                // carrying the throwable, then writes the formatted error.
                LogEventBus.post(LogEvents(EventTypes.NON_FATAL_EXCEPTION_REPORTED, throwable = fourthArg as Throwable?))
                plog.writeLogsAsync(
                    plog.formatErrorMessage("", throwable = fourthArg as Throwable?),
                    thirdArg as LogLevel
                )
            }
            Unit
        }
        3 -> {
            val plog = PLog
            val logResult = plog.isLogsConfigValid(
                firstArg as String,
                secondArg as String,
                "",
                thirdArg as LogLevel,
                fourthArg as Exception?
            )
            // Kind 3 writes the formatted exception but posts no event.
            if (logResult.first) {
                plog.writeLogsAsync(
                    plog.formatErrorMessage("", exception = fourthArg as Exception?),
                    thirdArg as LogLevel
                )
            }
            Unit
        }
        4 -> {
            val fragment = firstArg as o_2
            val viewGroup = secondArg as ViewGroup?
            val bundle = thirdArg
            fragment.q = fragment.f.i(viewGroup, bundle)
            // When q comes back null, only r is set and fourthArg is left untouched; otherwise
            // fourthArg's a gets a new n_2 built from the fragment, bundle and view group.
            if (fragment.q == null) {
                fragment.r = true
            } else {
                (fourthArg as t_2).a = n_2(fragment, bundle, viewGroup)
                if (h0_2.I(2)) {
                    Objects.toString(fragment.d)
                    Objects.toString(fragment.e)
                }
            }
            Unit
        }
        else -> {
            // The wrapped handler receives the thread and throwable first, and either may be null;
            // only then is the activity relaunched.
            val handler = (firstArg as AppExceptionHandler).crashlyticsHandler
            val thread = secondArg as Thread?
            val throwable = thirdArg as Throwable?
            handler.uncaughtException(thread, throwable)
            val activity = fourthArg as Activity
            // relaunch the activity in a fresh task, passing on the crash
            val intent = activity.intent
                .putExtra("appExceptionHandler_restarted", true)
                .putExtra("appExceptionHandler_lastException", throwable)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            // The intent is read from the activity and flagged before finish is called, and the
            // relaunch is started after it.
            activity.finish()
            activity.startActivity(intent)
            Unit
        }
    }
}
