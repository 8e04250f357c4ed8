/*
 * Builds the audio track's chain when invoked. Samples read from the source pass through format,
 * config, sink, request and callback steps in that order, and each step that takes a media type
 * gets AUDIO.
 */
package app.pipeline

import android.media.MediaFormat
import app.audio.AudioSinkStep
import app.callback.CodecCallback
import app.codecsteps.ConfigCodecStep
import app.codecsteps.FormatCodecStep
import app.codecsteps.RequestStep
import app.config.QueryProcessor
import app.functions.ZeroArgFunction
import app.media.MediaType2
import app.options.TrackConfig
import app.request.MediaSampleRequest
import app.sink.FrameSink
import app.source.TrackSource
import app.steps.CallbackStep
import app.steps.SourceReaderStep

class AudioEncoderInitializer(
    val source: TrackSource,
    val config: TrackConfig,
    val frameSink: FrameSink,
    val errorSink: FrameSink,
    val format: MediaFormat,
    val sessionFactory: MediaSampleRequest,
    val codecCallback: CodecCallback,
) : ZeroArgFunction {

    /**
     * SourceReaderStep is constructed first; then getFormat(AUDIO)!! throws NullPointerException
     * if the source has no audio format, before any step is chained.
     */
    override fun invoke(): Any = QueryProcessor.chain(
        SourceReaderStep(source, MediaType2.AUDIO),
        FormatCodecStep(source.getFormat(MediaType2.AUDIO)!!)
    )
        .then(ConfigCodecStep(MediaType2.AUDIO, config))
        .then(AudioSinkStep(frameSink, errorSink, format))
        .then(RequestStep(sessionFactory, MediaType2.AUDIO))
        .then(CallbackStep(codecCallback, MediaType2.AUDIO))
}
