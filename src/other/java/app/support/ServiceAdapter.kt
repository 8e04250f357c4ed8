/*
 * Implements several unrelated callback, listener and parser interfaces in one class, where each
 * member reads the shared untyped target and casts it to the one type that member needs. The
 * integer type set by a constructor picks the branch in accept and picks what the single-argument
 * constructor stores in target. Results leave either through remote oneway binder transactions,
 * through a task completion source, or by posting to handlers and consumers. Callers must build
 * the instance with the constructor that stores the target type the members they call expect, or
 * those members fail with a ClassCastException.
 */
package app.support

import remote.CancelToken
import remote.CancelTokenProxy
import remote.RemoteRequest

import event.LogEvent

import app.codec.LazyResult
import app.codec.PendingTask

import identity.IdentityClient
import identity.IdentityService
import identity.IdentityServiceProxy
import identity.ResultCallback

import util.Consumer
import util.Logs
import util.ParsableByteArray

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.text.TextUtils

import app.config.Checks

import com.google.android.gms.common.api.f_2
import com.google.android.gms.common.api.g_2
import com.google.android.gms.common.api.internal.l
import com.google.android.gms.common.api.internal.m_2
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.tasks.OnTokenCanceledListener
import com.google.android.gms.tasks.TaskCompletionSource

import audio.AudioRenderer
import audio.DispatchTask

import app.backpress.MultiFunction

import webvtt.CueInfoBuilder
import webvtt.CueParser

import session.SessionListener
import session.SessionSource

import app.platform.ScopedHolder

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Proxy
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.LinkedList
import java.util.UUID

import kotlin.jvm.internal.d_2

import listener.ResultListener

import adapter.CallbackArgs
import adapter.CallbackHandler

import action.Action
import bridge.ConsumerHandler
import bridge.ListenerRegistration
import config.SessionConfig
import constants.Uuids
import cue.Cue
import cue.CueBuilder
import failure.Failure
import flags.FlagSet
import layout.LayoutConsumer
import location.AvailabilityListener
import pending.Waiter
import plugin.WakeupPlugin
import request.CredentialRequest
import service.ServiceClient
import service.ServiceProxy
import parcel.ParcelUtils
import marshal.ParcelHelper
import subtitle.CuesWithTiming
import subtitle.OutputOptions
import subtitle.SubtitleParser
import wakeup.WakeupEvent

class ServiceAdapter : CallbackHandler, m_2, ResultListener, l, OnTokenCanceledListener, SubtitleParser {
    /**
     * Selector fixed at construction; accept uses 2 versus any other value, and the
     * single-argument constructor uses 27 versus any other value.
     */
    val type: Int

    /**
     * Shared state for all members; its runtime type must match the member called, and
     * takeInputStream is the only member that resets it to null.
     */
    var target: Any? = null

    constructor(type: Int, flag: Boolean) {
        this.type = type
    }

    constructor(target: Any?, type: Int) {
        this.type = type
        this.target = target
    }

    /**
     * Opens the shared preferences as target and clears them only when the no-backup marker file
     * is newly created here, so later constructions with the marker present keep stored entries;
     * if creation throws IOException the preferences are left untouched.
     */
    constructor(context: Context) {
        type = 21
        val sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        target = sharedPreferences
        val noBackupFilesDir = context.noBackupFilesDir
        val file = File(noBackupFilesDir, "com.google.android.gms.appid-no-backup")
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    // The emptiness check and the clear both lock this instance, so a commit is
                    // skipped when there is nothing stored.
                    val empty = synchronized(this) { sharedPreferences.all.isEmpty() }
                    if (!empty) {
                        synchronized(this) {
                            sharedPreferences.edit().clear().commit()
                        }
                    }
                }
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Value 27 prepares the byte buffer that loadFrame reuses; every other value gets the flag set
     * used by applyState.
     */
    constructor(type: Int) {
        this.type = type
        when (type) {
            27 -> target = ParsableByteArray()

            else -> target = FlagSet()
        }
    }

    fun onUpdate(listener: SessionListener?) {}

    @Suppress("UNCHECKED_CAST")
    override fun accept(client: Any?, completion: Any?) {
        // Both branches complete or hand off this source; the caller's task finishes only through
        // it.
        val source = completion as TaskCompletionSource<Any?>
        when (type) {
            2 -> {
                val service = (client as ServiceClient).getService() as ServiceProxy
                val request = target as RemoteRequest
                val parcel = service.obtainRequest()
                ParcelUtils.writeTyped(parcel, request)
                try {
                    // A oneway call returns without a reply, so the result is set to null right
                    // after sending; if transact throws, recycle still runs and setResult is never
                    // reached.
                    service.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
                } finally {
                    parcel.recycle()
                }
                source.setResult(null)
            }
            else -> {
                val request = target as CredentialRequest
                val identityClient = client as IdentityClient
                // The task is not completed in this branch; the completion source is handed to the
                // binder callback written into the parcel.
                val callback = ResultCallback(0, source)
                val service = identityClient.getService() as IdentityService
                val options = f_2(g_2(-1, -1, 0, true), false)
                options.c = false
                val proxy = service as IdentityServiceProxy
                val parcel = Parcel.obtain()
                // The write order token, callback binder, request, options forms the argument
                // layout of transaction code 9.
                parcel.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
                parcel.writeStrongBinder(callback)
                ParcelHelper.writeTyped(parcel, request)
                ParcelHelper.writeTyped(parcel, options)
                proxy.transactOneway(parcel, 9)
            }
        }
    }

    override fun getCallback(event: WakeupEvent?, error: Failure?) {
        // An error or a null event drops the callback silently.
        if (error == null && event != null) {
            // Nothing to forward when the event carries no content
            if (TextUtils.isEmpty(event.message as String?) && TextUtils.isEmpty(event.data as String?)) {
                return
            }
            (target as WakeupPlugin).channel.invokeMethod("onWakeupNotification", WakeupPlugin.toArguments(event))
        }
    }

    override fun loadFrame(bytes: ByteArray, offset: Int, length: Int, options: OutputOptions, output: Consumer<CuesWithTiming>) {
        val data = target as ParsableByteArray
        // This limits reads to bytes[offset, offset + length) and starts at offset. For example,
        // offset=4 and length=20 reads bytes 4 through 23.
        data.reset(length + offset, bytes)
        data.setPosition(offset)
        val cues = ArrayList<Cue>()
        // Each pass reads one top-level box of 8-byte header (size, type) plus body; a header
        // shorter than 8 bytes fails the check.
        while (data.bytesLeft() > 0) {
            Checks.checkCondition(data.bytesLeft() >= 8, "Incomplete Mp4Webvtt Top Level box header found.")
            // Starts as the full box size including the header, so subtracting 8 leaves the body
            // length.
            var remaining = data.readInt()
            // 'vttc' box
            if (data.readInt() == 1987343459) {
                remaining -= 8
                var text: CharSequence? = null
                var builder: CueBuilder? = null
                // For example, a box of size 40 leaves 32; a child of size 20 uses 8 for its
                // header and 12 for its payload, leaving 12 for more children.
                while (remaining > 0) {
                    Checks.checkCondition(remaining >= 8, "Incomplete vtt cue box header found.")
                    val boxSize = data.readInt()
                    val boxType = data.readInt()
                    remaining -= 8
                    val payloadSize = boxSize - 8
                    // The payload is decoded as UTF-8 straight from the backing array at the
                    // current position, then skipped so the next child header is read next.
                    val payload = String(data.data, data.position, payloadSize, StandardCharsets.UTF_8)
                    data.skipBytes(payloadSize)
                    remaining -= payloadSize
                    // 'sttg' box: cue settings
                    if (boxType == 1937011815) {
                        val info = CueInfoBuilder()
                        CueParser.parseSettings(payload, info)
                        builder = info.toCueBuilder()
                        // Settings replace any earlier builder in the same box; the last settings
                        // child wins.
                        continue
                    }
                    // 'payl' box: cue text
                    if (boxType == 1885436268) {
                        text = CueParser.parseText(null, payload.trim { it <= ' ' }, Collections.EMPTY_LIST)
                    }
                }
                // A box with no text child still emits a cue, with empty text.
                if (text == null) {
                    text = ""
                }
                val cue: Cue
                if (builder != null) {
                    builder.text = text
                    // Alignment from settings is cleared before building.
                    builder.alignment = null
                    cue = builder.build()
                } else {
                    val info = CueInfoBuilder()
                    info.text = text
                    cue = info.toCueBuilder().build()
                }
                cues.add(cue)
                continue
            }
            // Any other box type is skipped whole: size minus the 8 header bytes already read.
            remaining -= 8
            data.skipBytes(remaining)
        }
        // All cues found in the buffer go out together in one call.
        output.accept(CuesWithTiming(-9223372036854775807L, -9223372036854775807L, cues))
    }

    fun applyState(flag: Int, enabled: Boolean) {
        val flags = target as FlagSet
        // A false value leaves the set unchanged; nothing is ever removed here.
        if (enabled) {
            flags.add(flag)
        }
    }

    fun onSessionFailed(error: Exception) {
        (target as PendingTask).active = false
    }

    override val priority: Int get() = 2

    fun addLayoutListener(component: Any, classRef: d_2, activity: Activity, consumer: LayoutConsumer): ListenerRegistration {
        val handler = ConsumerHandler(classRef, consumer)
        // The listener is a dynamic proxy implementing the Consumer interface loaded from target,
        // so target must be a ClassLoader; calls on the proxy go to the handler.
        val proxy = Proxy.newProxyInstance(target as ClassLoader, arrayOf<Class<*>>(consumerClass()), handler)
        // Both window-layout methods are found by reflection on the runtime class of component.
        component.javaClass.getMethod("addWindowLayoutInfoListener", Activity::class.java, consumerClass()).invoke(component, activity, proxy)
        val method = component.javaClass.getMethod("removeWindowLayoutInfoListener", consumerClass())
        // The registration keeps the same proxy instance so removal unregisters exactly what was
        // added.
        return ListenerRegistration(method, component, proxy)
    }

    /**
     * Delivers the availability stored at construction to each listener passed in.
     */
    override fun i(listener: Any?) {
        (listener as AvailabilityListener).onAvailability(target as LocationAvailability)
    }

    val config: SessionConfig? get() = null

    override fun invokeCallback(args: CallbackArgs): Any? = (target as MultiFunction).invoke(args)

    val source: SessionSource get() = target as SessionSource

    val uuid: UUID get() = Uuids.DEFAULT

    fun getVersionCode() = 1

    fun trace(tag: String?, event: LogEvent?) {
    }

    override fun onCanceled() {
        val token = target as CancelToken
        try {
            val proxy = token as CancelTokenProxy
            val parcel = proxy.obtainParcel()
            try {
                // Transaction code 2 is sent oneway with the parcel from the proxy, which is
                // recycled in every case.
                proxy.remote.transact(2, parcel, null, IBinder.FLAG_ONEWAY)
            } finally {
                parcel.recycle()
            }
        } catch (unused: RemoteException) {
        }
    }

    /**
     * Hands ownership of the stream to the caller once; later calls return null because target is
     * cleared.
     */
    fun takeInputStream(): InputStream? {
        val stream = target as InputStream?
        target = null
        return stream
    }

    fun reportAudioError(error: Exception) {
        Logs.error("Audio sink error", error)
        val eventDispatcher = (target as AudioRenderer).eventDispatcher
        // With no handler, the error is only logged and never dispatched.
        val handler = eventDispatcher.handler as Handler?
        if (handler != null) {
            handler.post(DispatchTask(eventDispatcher, error, 8))
        }
    }

    fun resetListeners(value: ScopedHolder) {
        val result = target as LazyResult
        // The value is stored before waiters resume, so each resumed waiter can read it.
        result.value = value
        val iterator = (result.waiters as LinkedList<*>).iterator()
        // Waiters resume in insertion order, then the list is emptied so none resumes twice.
        while (iterator.hasNext()) {
            (iterator.next() as Waiter).resume()
        }
        (result.waiters as LinkedList<*>).clear()
        result.state = null
    }

    fun onStart(listener: SessionListener?) {}

    fun canHandle(name: String?) = false

    fun runAction() {
        (target as Action).invoke()!!
    }

    /**
     * Loads the interface afresh on each call through target, which must be a ClassLoader.
     */
    @Throws(ClassNotFoundException::class)
    fun consumerClass(): Class<*> {
        return (target as ClassLoader).loadClass("java.util.function.Consumer")
    }
}
