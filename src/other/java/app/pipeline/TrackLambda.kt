/*
 * Picks one of three actions by kind, casting five untyped arguments to what that branch needs.
 * Kind 0 builds the video track's chain and returns it. Kind 1 logs a throwable and any other kind
 * logs an exception through PLog. Each of those two posts a non-fatal-exception event first, only
 * when the settings check passes, and returns Unit.
 */
package app.pipeline

import android.media.MediaFormat
import app.callback.CodecCallback
import app.codecsteps.ConfigCodecStep
import app.codecsteps.FormatCodecStep
import app.codecsteps.RequestStep
import app.config.QueryProcessor
import app.events.LogEventBus
import app.functions.ZeroArgFunction
import app.media.MediaType2
import app.options.TrackConfig
import app.request.MediaSampleRequest
import app.source.TrackSource
import app.steps.CallbackStep
import app.steps.SourceReaderStep
import app.video.VideoFormatStep
import app.video.VideoStep
import com.blackbox.plog.pLogs.PLog
import com.blackbox.plog.pLogs.events.EventTypes
import com.blackbox.plog.pLogs.events.LogEvents
import com.blackbox.plog.pLogs.models.LogLevel

class TrackLambda(
    val firstArg: Any?,
    val secondArg: Any?,
    val thirdArg: Any?,
    val fourthArg: Any?,
    val fifthArg: Any?,
    val kind: Int,
) : ZeroArgFunction {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any = when (kind) {
        0 -> {
            val source = firstArg as TrackSource
            // The type is fixed to VIDEO, so no argument carries it.
            val type = MediaType2.VIDEO
            val config = secondArg as TrackConfig
            val format = thirdArg as MediaFormat
            val sessionFactory = fourthArg as MediaSampleRequest
            val codecCallback = fifthArg as CodecCallback
            // Compared with the audio chain, VideoFormatStep (the output format plus the source's
            // rotation) and VideoStep sit between config and request; getFormat(VIDEO)!! throws
            // NullPointerException if the source has no video format.
            QueryProcessor.chain(SourceReaderStep(source, type), FormatCodecStep(source.getFormat(type)!!))
                .then(ConfigCodecStep(type, config))
                .then(VideoFormatStep(format, source.metadata.rotation()))
                .then(VideoStep())
                .then(RequestStep(sessionFactory, type))
                .then(CallbackStep(codecCallback, type))
        }
        1 -> {
            val plog = PLog
            val logResult = plog.isLogsConfigValid(
                firstArg as String,
                secondArg as String,
                thirdArg as String,
                fourthArg as LogLevel,
                throwable = fifthArg as Throwable?
            )
            if (logResult.first) {
                LogEventBus.post(LogEvents(EventTypes.NON_FATAL_EXCEPTION_REPORTED, throwable = fifthArg as Throwable?))
                plog.writeLogsAsync(
                    plog.formatErrorMessage(thirdArg as String, throwable = fifthArg as Throwable?),
                    fourthArg as LogLevel
                )
            }
            Unit
        }
        else -> {
            // Every kind other than 0 and 1 lands here, so fifthArg must then be an Exception or
            // null.
            val plog = PLog
            val logResult = plog.isLogsConfigValid(
                firstArg as String,
                secondArg as String,
                thirdArg as String,
                fourthArg as LogLevel,
                fifthArg as Exception?
            )
            if (logResult.first) {
                // The posted event carries the value as exception rather than throwable, matching
                // the argument the check received.
                LogEventBus.post(LogEvents(EventTypes.NON_FATAL_EXCEPTION_REPORTED, exception = fifthArg as Exception?))
                plog.writeLogsAsync(
                    plog.formatErrorMessage(thirdArg as String, exception = fifthArg as Exception?),
                    fourthArg as LogLevel
                )
            }
            Unit
        }
    }
}
