/*
 * Runs one of thirty fixed actions chosen by kind, each applied to a target object and a payload
 * given at construction. Most kinds cast the pair and forward it to a static helper, while the
 * rest carry their logic inline. Kind 6 folds a playback info update into a player once all its
 * pending operation acknowledgements are in, and decides whether a position discontinuity is
 * reported and where it starts. Kinds 8, 9 and 20 settle a TaskCompletionSource with a result or
 * an exception. Kind 26 posts a new kind 27 instance to a Handler, so the audio routing check runs
 * on that Handler's thread.
 */
package androidx.camera.core.processing.concurrent

import analytics.EventAction
import analytics.PlaybackMetricsReporter
import android.media.AudioDeviceInfo
import android.media.AudioRouting
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.os.Handler
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.video.internal.BufferProvider
import androidx.camera.video.internal.audio.AudioSource
import androidx.work.impl.workers.ConstraintTrackingWorker
import androidx.work.l
import async.ListenableResult
import audiosink.AudioOutput
import audiosink.OutputCapabilities
import capture.AudioSourceInput
import channel.ResultHandler
import checks.StateChecks
import com.geetest.captcha.x
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.I_2
import com.google.firebase.firestore.T_2
import com.google.firebase.firestore.local.P_2
import com.google.firebase.firestore.local.n_2
import com.google.firebase.messaging.FirebaseMessaging
import com.zallenor.im.MainActivity
import dev.steenbakker.mobile_scanner.BarcodeHandler
import dev.steenbakker.mobile_scanner.DeviceOrientationListener
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import java.util.Arrays
import media.OutputAudioAttributes
import media.PlayerTimeline
import output.AudioOutputHolder
import playback.PlaybackInfoUpdate
import player.CompositeTimeline
import player.MediaSourceHolder
import player.PlaybackSnapshot
import player.PlayerComponentListener
import player.PlayerImpl
import player.RendererCounters
import player.RendererUpdate
import render.AudioRoutingTracker
import render.RendererEventDispatcher
import sync.VersionStamp
import tasks.TaskResultCallable
import ui.CallViewController

/**
 * A runnable that runs one of several fixed actions, selected by [kind], on the objects [target] and
 * [payload].
 */
class PairActionRunnable(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val payload: Any?) : Runnable {

    /**
     * Only kinds 7 and 24 take a lock, and only kind 26 hands work to another thread, by posting a
     * follow-up to a Handler; everything else runs on whichever thread calls run.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Each branch casts target and payload to fixed types, so a mismatched pair throws
        // ClassCastException; values above 28 and negatives run the last branch.
        when (kind) {
            // Kinds 0 to 5 pass the pair unchanged to static helpers, and kind 3 is the only one
            // whose payload is a Throwable.
            0 -> DualSurfaceProcessor.g(target as DualSurfaceProcessor, payload as SurfaceRequest)
            1 -> DualSurfaceProcessor.f(target as DualSurfaceProcessor, payload as SurfaceOutput)
            2 -> AudioSource.d(target as AudioSource, payload as BufferProvider)
            3 -> AudioSource.c(target as AudioSource.AudioSourceCallback, payload as Throwable)
            4 -> AudioSource.f(target as AudioSource, payload as AudioSourceInput)
            5 -> AudioSource.i(target as AudioSource, payload as AudioSource.AudioSourceCallback)
            6 -> {
                val playerImpl = target as PlayerImpl
                val update = payload as PlaybackInfoUpdate
                // Acknowledgements are counted down first, and the update is applied only when the
                // count reaches zero. For example, with 3 pending and an update carrying 2, the
                // count becomes 1 and nothing is applied; a later update carrying 1 brings it to 0
                // and applies that later snapshot.
                playerImpl.pendingOperationAcks -= update.operationAcks
                val pendingAcks = playerImpl.pendingOperationAcks
                // Starts true and is cleared below when no discontinuity is pending or when the
                // new snapshot matches the current period and position.
                var positionDiscontinuity = true
                // The reason and the pending flag are recorded even while acknowledgements remain,
                // so they carry over to the update that finally brings the count to zero; a later
                // discontinuity overwrites the reason.
                if (update.positionDiscontinuity) {
                    playerImpl.pendingDiscontinuityReason = update.discontinuityReason
                    playerImpl.pendingDiscontinuity = true
                }
                if (pendingAcks == 0) {
                    val newTimeline = (update.playbackInfo as PlaybackSnapshot).timeline
                    val wasEmpty = playerImpl.playbackInfo.timeline.isEmpty()
                    var windowIndex = -1
                    // Going from a non-empty to an empty timeline resets the masking window index
                    // to -1 and its position to 0.
                    if (!wasEmpty && newTimeline.isEmpty()) {
                        playerImpl.maskingWindowIndex = -1
                        playerImpl.maskingWindowPositionMs = 0L
                    }
                    // The new timeline must be a CompositeTimeline whose child count equals the
                    // number of media source holders, or checkState fails; each holder then gets
                    // the child at its own index.
                    if (!newTimeline.isEmpty()) {
                        val timelines = Arrays.asList(*(newTimeline as CompositeTimeline).childTimelines)
                        StateChecks.checkState(timelines.size == playerImpl.mediaSourceHolders.size)
                        for (index in 0 until timelines.size) {
                            (playerImpl.mediaSourceHolders[index] as MediaSourceHolder).timeline =
                                timelines[index] as PlayerTimeline
                        }
                    }
                    // -9223372036854775807L marks an unset time
                    var discontinuityWindowStartPositionUs = -9223372036854775807L
                    if (playerImpl.pendingDiscontinuity) {
                        val bothEmpty = (update.playbackInfo as PlaybackSnapshot).timeline.isEmpty() &&
                            playerImpl.playbackInfo.timeline.isEmpty()
                        val samePeriod =
                            (update.playbackInfo as PlaybackSnapshot).periodId == playerImpl.playbackInfo.periodId
                        val samePosition = (update.playbackInfo as PlaybackSnapshot).discontinuityStartPositionUs ==
                            playerImpl.playbackInfo.positionUs
                        // No discontinuity is reported when both timelines are empty, or when the
                        // period is unchanged and the new discontinuity start equals the current
                        // position.
                        if (bothEmpty || samePeriod && samePosition) {
                            positionDiscontinuity = false
                        }
                        if (positionDiscontinuity) {
                            // The window index is read before updatePlaybackInfo, so it reflects
                            // the state that is being replaced.
                            windowIndex = playerImpl.currentWindowIndex()
                            // For a non-ad period in a non-empty timeline, the start is shifted
                            // into window time. getPeriodByUid is called for its effect on the
                            // player's period object, whose positionInWindowUs is read next. A
                            // start of 2,000,000 us with positionInWindowUs 500,000 gives
                            // 2,500,000.
                            if (!newTimeline.isEmpty() && !(update.playbackInfo as PlaybackSnapshot).periodId.isAd()) {
                                val info = update.playbackInfo as PlaybackSnapshot
                                val periodId = info.periodId
                                val startPositionUs = info.discontinuityStartPositionUs
                                val periodUid = periodId.periodUid
                                val period = playerImpl.period
                                newTimeline.getPeriodByUid(periodUid, period)
                                discontinuityWindowStartPositionUs = startPositionUs + period.positionInWindowUs
                            } else {
                                discontinuityWindowStartPositionUs =
                                    (update.playbackInfo as PlaybackSnapshot).discontinuityStartPositionUs
                            }
                        }
                    } else {
                        // Without a pending discontinuity, the window index stays -1 and the start
                        // stays at the unset marker.
                        windowIndex = -1
                        positionDiscontinuity = false
                    }
                    // Cleared before the update call, so the next batch of acknowledgements starts
                    // without a stale discontinuity.
                    playerImpl.pendingDiscontinuity = false
                    playerImpl.updatePlaybackInfo(
                        update.playbackInfo as PlaybackSnapshot,
                        1,
                        positionDiscontinuity,
                        playerImpl.pendingDiscontinuityReason,
                        discontinuityWindowStartPositionUs,
                        windowIndex,
                        false
                    )
                }
            }
            7 -> {
                val trackingWorker = target as ConstraintTrackingWorker
                val innerFuture = payload as ListenableResult
                // The flag check and the future update both happen while holding the worker's lock
                // object, so code synchronizing on the same object cannot run between them.
                synchronized(trackingWorker.b) {
                    if (trackingWorker.c) {
                        val future = trackingWorker.d
                        future.set(l())
                    } else {
                        trackingWorker.d.setFuture(innerFuture)
                    }
                }
            }
            8 -> {
                val messaging = target as FirebaseMessaging
                val completion = payload as TaskCompletionSource<Any?>
                // Any Exception from the call goes to the completion source instead of escaping
                // run, so the source gets exactly one of a result or an exception.
                try {
                    completion.setResult(messaging.a())
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }
            // Same pattern with an arbitrary callable; its return value, null included, becomes
            // the task result.
            9 -> {
                val callable = target as TaskResultCallable
                val completion = payload as TaskCompletionSource<Any?>
                try {
                    completion.setResult(callable.call())
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }
            // The result handler's success is always called with payload, which may be null.
            10 -> {
                val handler = target as ResultHandler
                handler.result.success(payload)
            }
            // Kinds 11 to 15 each forward one media metrics event type, so the payload type must
            // match the kind.
            11 -> PlaybackMetricsReporter.reportTrackChange(target as PlaybackMetricsReporter, payload as TrackChangeEvent)
            12 -> PlaybackMetricsReporter.reportNetworkEvent(target as PlaybackMetricsReporter, payload as NetworkEvent)
            13 -> PlaybackMetricsReporter.reportPlaybackError(target as PlaybackMetricsReporter, payload as PlaybackErrorEvent)
            14 -> PlaybackMetricsReporter.reportPlaybackMetrics(target as PlaybackMetricsReporter, payload as PlaybackMetrics)
            15 -> PlaybackMetricsReporter.reportPlaybackState(target as PlaybackMetricsReporter, payload as PlaybackStateEvent)
            16 -> {
                val activity = target as MainActivity
                val controller = payload as CallViewController
                val helper = activity.rtcHelper
                if (helper.inCall) {
                    // First participant that is not marked inactive
                    val participant = helper.participants.values.firstOrNull { !it.inactive }
                    // If every participant is inactive, or there are none, nothing is shown.
                    if (participant != null) {
                        // The second argument is always true here, since this line runs only when
                        // inCall is set.
                        controller.showParticipant(participant.uid, activity.rtcHelper.inCall)
                    }
                }
            }
            17 -> com.geetest.captcha.e_2.a(target as com.geetest.captcha.e_2, payload as com.geetest.captcha.l)
            18 -> com.geetest.captcha.views.a_2.b_2.a.a(target as com.geetest.captcha.views.a_2.b_2, payload as String)
            19 -> x.a(target as x, payload as String)
            20 -> {
                val firestore = target as FirebaseFirestore
                val completion = payload as TaskCompletionSource<Any?>
                // Success always completes with null. Only I_2 is caught, so any other exception
                // leaves the completion source unset and propagates out of run.
                try {
                    P_2.o(firestore.b, firestore.c, firestore.d)
                    completion.setResult(null)
                } catch (e: I_2) {
                    completion.setException(e)
                }
            }
            21 -> {
                val listener = target as com.google.firebase.firestore.P_2
                val snapshot = payload as T_2
                // The snapshot is handed unchanged to a success call reached through the
                // listener's nested fields.
                listener.b.b.success(snapshot)
            }
            // Kinds 22 and 23 each forward their payload to g on a different field of the same
            // local store type.
            22 -> {
                val localStore = target as n_2
                val bytes = payload as com.google.protobuf.l
                localStore.c.g(bytes)
            }
            23 -> {
                val localStore = target as n_2
                val version = payload as VersionStamp
                localStore.j.g(version)
            }
            24 -> {
                val eventDispatcher = target as RendererEventDispatcher
                // Acquire and release the counters' lock
                synchronized(payload as RendererCounters) {}
                // The empty synchronized block above makes this thread wait until no other thread
                // holds the counters' monitor; the event time is then built from the period
                // tracker's current period id.
                val componentListener = eventDispatcher.listener as PlayerComponentListener
                val analyticsDispatcher = componentListener.player.analytics
                analyticsDispatcher.dispatch(
                    analyticsDispatcher.createEventTime(analyticsDispatcher.periodTracker.currentPeriodId as source.PeriodId),
                    1013,
                    EventAction(25)
                )
            }
            25 -> {
                val eventDispatcher = target as RendererEventDispatcher
                val rendererUpdate = payload as RendererUpdate
                val componentListener = eventDispatcher.listener as PlayerComponentListener
                // The update object goes unchanged to the player's event sink.
                RendererEventDispatcher.dispatchUpdate(componentListener.player.eventSink, rendererUpdate)
            }
            26 -> {
                val tracker = target as AudioRoutingTracker
                // A null routed device posts nothing; otherwise the check moves to the tracker's
                // Handler as kind 27 with the same tracker.
                val routedDevice = (payload as AudioRouting).routedDevice
                if (routedDevice != null) {
                    (tracker.handler as Handler).post(PairActionRunnable(27, tracker, routedDevice))
                }
            }
            27 -> {
                val tracker = target as AudioRoutingTracker
                val device = payload as AudioDeviceInfo
                // Nothing happens without an audio track or a capabilities receiver, or when the
                // device equals the one already stored. Otherwise the device is stored first and
                // capabilities are rebuilt from the receiver's context, its attributes and that
                // device, so a repeat of the same device changes nothing.
                if (tracker.audioTrack != null) {
                    val capabilitiesReceiver =
                        ((tracker.outputHolder as AudioOutputHolder).output as AudioOutput).capabilitiesReceiver
                    if (capabilitiesReceiver != null && device != capabilitiesReceiver.routedDevice) {
                        capabilitiesReceiver.routedDevice = device
                        capabilitiesReceiver.onCapabilitiesChanged(
                            OutputCapabilities.fromDevice(
                                capabilitiesReceiver.context,
                                capabilitiesReceiver.attributes as OutputAudioAttributes,
                                device
                            )
                        )
                    }
                }
            }
            // The payload must be a Map; the generic cast is unchecked, so wrong key or value
            // types surface only when entries are read.
            28 -> BarcodeHandler.b(target as BarcodeHandler, payload as Map<String, Any?>)
            else -> DeviceOrientationListener.a(
                target as DeviceOrientationListener,
                payload as PlatformChannel.DeviceOrientation
            )
        }
    }
}
