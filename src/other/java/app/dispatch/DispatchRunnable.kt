/*
 * Casts a single target object to the type its task number expects and runs one short step on it.
 * The class holds no state beyond the target and the number. Several steps take the target's own
 * lock or monitor before reading fields, and many only forward the target to a listener or static
 * helper. The longest path is task 17, through refreshNetworkState, which rebuilds a bandwidth
 * estimator's state after the network type changes.
 */
package app.dispatch

import audio.NoisyAudioReceiver

import bandwidth.NetworkListener

import bridge.CallbackPlugin

import callbacks.StreamOpenCallback
import callbacks.TransactionFunction

import concurrent.PendingFuture

import core.ConnectionState
import core.NoisyAudioManager
import core.PendingTransaction
import core.TransactionAttempt

import emoji.FontMetadataLoader

import endicon.ClearIconDelegate
import endicon.DropdownIconDelegate

import errors.ErrorReporter

import futures.FutureCompleter

import jobs.JobState

import listeners.TransactionCompleteListener

import metadata.EmojiMetadata

import network.NetworkTypes

import platform.NetworkTypeListenerRef

import queue.TaskQueue

import scheduling.QueuedRunnable
import scheduling.ScheduledTask

import session.SessionTask

import sheets.SettleTracker

import stream.DatastoreClient
import stream.ManagedStream
import stream.OnlineTracker
import stream.StreamState
import stream.StreamTask

import support.Assert
import support.FontFiles
import support.MetadataLoadCallback
import support.MetadataParser
import support.Strings

import sync.RemoteSync

import typeface.TypefaceFactory

import util.Logger
import util.WorkQueue

import work.PendingJob
import work.Worker
import work.WorkerCallback

import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.SystemClock
import android.os.Trace
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.core.impl.CameraStateRegistry
import androidx.camera.core.impl.DeferrableSurfaces
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.core.processing.concurrent.DualSurfaceProcessorNode
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.SilentAudioStream

import com.bumptech.glide.request.FutureTarget
import com.google.android.gms.tasks.Task
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout

import java.nio.MappedByteBuffer
import java.util.Locale

/** Runs one of several small tasks on [target], chosen by [taskId]. */
class DispatchRunnable(val target: Any, val taskId: Int) : Runnable {

    override fun run() {
        when (taskId) {
            0 -> {
                val handler = target as ConnectivityEventHandler
                val eventSink = handler.eventSink
                val connectivityManager = handler.connectivity.manager as ConnectivityManager
                // Reads the capabilities of the currently active network and sends the converted
                // network type to the event sink.
                eventSink.success(NetworkTypes.fromCapabilities(connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)))
            }

            1 -> {
                val loader = target as FontMetadataLoader
                // A loader whose callback is already null has nothing to report to, so no font is
                // fetched.
                synchronized(loader.lock) {
                    if (loader.callback == null) {
                        return
                    }
                }
                try {
                    val font = loader.fetchFont()
                    val resultCode = font.resultCode
                    if (resultCode == 2) {
                        synchronized(loader.lock) {}
                    }
                    // Any non-zero code, including 2, becomes an exception that the outer catch
                    // passes to onFailed.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    val emojiMetadata: EmojiMetadata
                    try {
                        // Each beginSection is paired with an endSection in a finally, so the
                        // inner MetadataRepo section closes before the outer buildTypeface one
                        // even when parsing throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context = loader.context
                        val typeface: Typeface? = TypefaceFactory.create(context, arrayOf(font), 0)
                        val buffer: MappedByteBuffer? = FontFiles.map(loader.context, font.uri)
                        // Both the typeface and the mapped font file are required; either one
                        // being null fails the load.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            emojiMetadata = EmojiMetadata(typeface, MetadataParser.parse(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock because it may have been cleared
                    // while the font loaded; if it was cleared, the result is dropped.
                    synchronized(loader.lock) {
                        val callback: MetadataLoadCallback? = loader.callback
                        callback?.onLoaded(emojiMetadata)
                    }
                    loader.cleanUp()
                } catch (error: Throwable) {
                    // Any Throwable from fetching, building or parsing lands here, and so does one
                    // thrown by onLoaded, in which case the callback sees onFailed after onLoaded.
                    synchronized(loader.lock) {
                        val callback: MetadataLoadCallback? = loader.callback
                        callback?.onFailed(error)
                    }
                    // cleanUp runs on both the success path and the failure path.
                    loader.cleanUp()
                }
            }

            2 -> {
                val attempt = target as TransactionAttempt
                val remoteSync = attempt.remoteSync as RemoteSync
                // The update function runs against a new PendingTransaction over the sync's
                // datastore and must return a Task, whose completion TransactionCompleteListener
                // handles on the work queue's executor.
                val transaction = PendingTransaction(remoteSync.datastore as DatastoreClient)
                (((attempt.updateFunction as TransactionFunction).apply(transaction)) as Task<*>)
                    .addOnCompleteListener((attempt.workQueue as WorkQueue).executor, TransactionCompleteListener(1, attempt, transaction))
            }

            3 -> {
                val tracker = target as SettleTracker
                // Clearing the flag first lets a later settle request be posted again while this
                // step runs.
                tracker.settlingPosted = false
                val behavior = tracker.behavior as SideSheetBehavior<*>
                val dragHelper = behavior.i
                // Settling continues while the drag helper still reports motion; otherwise the
                // target state is applied only if the behavior is still recorded as
                // STATE_SETTLING.
                if (dragHelper != null && dragHelper.shouldContinueSettling()) {
                    tracker.continueSettlingTo(tracker.targetState)
                } else if (behavior.h == SideSheetBehavior.STATE_SETTLING) {
                    behavior.w(tracker.targetState)
                }
            }

            4 -> {
                (target as ClearIconDelegate).animateIcon(true)
            }

            5 -> {
                val delegate = target as DropdownIconDelegate
                val popupShowing = delegate.autoCompleteView.isPopupShowing
                delegate.setEndIconChecked(popupShowing)
                // The end icon's checked state follows whether the dropdown popup is open, and the
                // same value is kept in lastPopupShowing.
                delegate.lastPopupShowing = popupShowing
            }

            6 -> {
                (target as TextInputLayout).d.requestLayout()
            }

            7 -> {
                val managedStream = (target as StreamOpenCallback).stream as ManagedStream
                val simpleName = managedStream.javaClass.simpleName
                Logger.debug(simpleName, "(%x) Stream is open", System.identityHashCode(managedStream))
                // Marking the stream open and resetting its backoff makes later reconnect delays
                // start over.
                managedStream.state = StreamState.Open
                managedStream.backoff.reset()
                // The health-check task is scheduled only when none is pending, so repeated open
                // events never stack timers.
                if (managedStream.healthCheckTask == null) {
                    managedStream.healthCheckTask = managedStream.workQueue.enqueueAfterDelay(managedStream.timerId, ManagedStream.TASK_DELAY, StreamTask(managedStream, 1))
                }
            }

            8 -> {
                val tracker = target as OnlineTracker
                // The timer has fired, so its reference is dropped before the state changes.
                tracker.connectTimer = null
                // Reaching this point in any state other than UNKNOWN means the timer was not
                // cancelled on a transition.
                Assert.check(
                    "Timer should be canceled if we transitioned to a different state.",
                    tracker.state == ConnectionState.UNKNOWN
                )
                tracker.logWarning("Backend didn't respond within 10 seconds\n")
                tracker.setState(ConnectionState.OFFLINE)
            }

            9 -> {
                // An OutOfMemoryError is rethrown as a new OutOfMemoryError with the original as
                // its cause, so it stays an Error; any other cause is wrapped in a
                // RuntimeException.
                val cause = target as Throwable
                if (cause is OutOfMemoryError) {
                    val error =
                        OutOfMemoryError("Firestore (26.4.0) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.")
                    error.initCause(cause)
                    throw error
                } else {
                    throw RuntimeException(
                        "Internal error in Cloud Firestore (26.4.0).",
                        cause
                    )
                }
            }

            10 -> {
                val task = target as ScheduledTask
                (task.queue as WorkQueue).checkCurrentThread()
                // Only a task that still holds a future runs, and markDone precedes the action, so
                // the task is marked done even if the action throws.
                if (task.future != null) {
                    task.markDone()
                    (task.action as Runnable).run()
                }
            }

            11 -> {
                val job = target as PendingJob
                val handle = job.handle
                // The handle is cancelled only while it is neither finished nor cancelled; the
                // runner reference is dropped in every case, including when there is no handle.
                if (handle != null) {
                    val jobState = handle.state as JobState
                    if (!jobState.finished && !jobState.cancelled) {
                        handle.cancel()
                    }
                }
                job.runner = null
            }

            12 -> {
                (target as Worker).process()
            }

            13 -> {
                val host = (target as WorkerCallback).host
                // The callback is not run inline but queued as QueuedRunnable task 19 on the
                // host's executor.
                host.executor.execute(QueuedRunnable(host, 19))
            }

            14 -> {
                val future = target as FutureTarget<*>
                // A cancelled future is skipped because get() would throw CancellationException;
                // for the others, waiting surfaces any failure, which is reported rather than
                // thrown.
                if (!future.isCancelled) {
                    try {
                        future.get()
                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                    }
                }
            }

            15 -> {
                val manager = target as NoisyAudioManager
                (manager.context as Context).unregisterReceiver(manager.receiver as NoisyAudioReceiver)
            }

            16 -> {
                val receiver = target as NoisyAudioReceiver
                // Acts only while the manager still has its receiver registered, so a broadcast
                // that arrives after task 15 unregisters it changes nothing.
                if (receiver.manager.registered) {
                    receiver.listener.player.updatePlayback(3, false)
                }
            }

            17 -> {
                refreshNetworkState()
            }

            18 -> {
                val activeSession = (target as SessionTask).session
                // The session is resumed only if it is still active.
                if (activeSession.isActive()) {
                    activeSession.resume()
                }
            }

            19 -> {
                val channel = (target as CallbackPlugin).channel
                // Calls the method onCallback on the Flutter channel with no arguments.
                channel.invokeMethod("onCallback", null)
            }

            20 -> {
                val taskQueue = target as TaskQueue
                val pending = taskQueue.pending
                // Runs entries from the head and removes each one only after it has run, stopping
                // once a failure is recorded; with three entries and a failure set while the
                // second runs, the first two are removed and the third stays. An exception from
                // run() leaves that entry at the head.
                while (!pending.isEmpty() && taskQueue.failure == null) {
                    pending[0].runnable.run()
                    pending.removeAt(0)
                }
            }

            21 -> {
                // This task, tasks 22 to 28 and the default branch each hand the target straight
                // to a library listener or static helper.
                Camera2CameraControl.d(target as Camera2CameraControl)
            }

            22 -> {
                (target as CameraStateRegistry.OnOpenAvailableListener).onOpenAvailable()
            }

            23 -> {
                (target as CameraStateRegistry.OnConfigureAvailableListener).onConfigureAvailable()
            }

            24 -> {
                DeferrableSurfaces.b(target as FutureCompleter)
            }

            25 -> {
                Futures.g(target as PendingFuture)
            }

            26 -> {
                DualSurfaceProcessor.d(target as DualSurfaceProcessor)
            }

            27 -> {
                DualSurfaceProcessorNode.a(target as DualSurfaceProcessorNode)
            }

            28 -> {
                ProcessCameraProvider.b(target as ProcessCameraProvider)
            }

            else -> {
                SilentAudioStream.a(target as AudioStream.AudioStreamCallback)
            }
        }
    }

    /** Resets the bandwidth estimate after the network type has changed. */
    private fun refreshNetworkState() {
        val ref = target as NetworkTypeListenerRef
        // When get() returns null, nothing happens.
        val listener = ref.listenerRef.get() as NetworkListener?
        if (listener != null) {
            val networkType = ref.observer.getNetworkType()
            val estimator = listener.estimator
            // All estimator reads and writes here happen under its monitor, so code that locks the
            // same estimator sees the reset as one step.
            synchronized(estimator) {
                val previousType = estimator.networkType
                // After the first type is recorded, later changes apply only when
                // resetOnNetworkChange is set. With previous 0 and new 4 the reset proceeds; with
                // previous 4, new 4 and a country code already known, it returns early.
                if (previousType == 0 || estimator.resetOnNetworkChange) {
                    if (previousType == networkType && estimator.countryCode != null) {
                        return
                    }
                    estimator.networkType = networkType
                    // Types 1, 0 and 8 are recorded but leave the bitrate estimate and the samples
                    // untouched.
                    if (networkType == 1 || networkType == 0 || networkType == 8) {
                        return
                    }
                    // The country code is looked up once: the telephony network ISO code if it is
                    // non-empty, otherwise the default locale's country, both upper-cased.
                    if (estimator.countryCode == null) {
                        val context: Context? = estimator.context
                        val countryCode: String
                        val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                        val networkCountryIso: String? = telephonyManager?.networkCountryIso
                        if (!TextUtils.isEmpty(networkCountryIso)) {
                            countryCode = Strings.toUpperInvariant(networkCountryIso)
                        } else {
                            countryCode = Strings.toUpperInvariant(Locale.getDefault().country)
                        }
                        estimator.countryCode = countryCode
                    }
                    // The estimate restarts from the initial bitrate for the new type, and the
                    // pending sample is reported with its elapsed time only while streams are
                    // active, otherwise with 0 ms.
                    estimator.bitrateEstimate = estimator.initialBitrateFor(networkType)
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    estimator.notifyBandwidthSample(
                        if (estimator.streamCount > 0) (elapsedRealtime - estimator.sampleStartTimeMs).toInt() else 0,
                        estimator.sampleBytesTransferred,
                        estimator.bitrateEstimate
                    )
                    // Starts a new sample window and clears the totals and the percentile state,
                    // so samples from the old network do not feed later estimates.
                    estimator.sampleStartTimeMs = elapsedRealtime
                    estimator.sampleBytesTransferred = 0
                    estimator.totalBytes = 0
                    estimator.totalElapsedMs = 0
                    val percentile = estimator.percentile
                    percentile.samples.clear()
                    percentile.sortOrder = -1
                    percentile.nextSampleIndex = 0
                    percentile.totalWeight = 0
                }
            }
        }
    }
}
