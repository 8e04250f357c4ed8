/*
 * Routes many unrelated callback interfaces through one class. Each instance holds a target object
 * and a numeric kind, and each callback casts the target to the type its branch expects, so a kind
 * paired with the wrong target fails with a ClassCastException when the callback runs. Some
 * callbacks pick a branch by kind. The HTTP send, insets, backfill, Bluetooth channel, key
 * response and zoom callbacks read the target without looking at kind. State lives in the targets,
 * such as the Bluetooth receiver flags, the pending bond replies and the cached insets.
 */
package app.bridge

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.camera.camera2.internal.O_2
import app.bluetooth.BluetoothBridge
import app.camera.CameraStateHolder
import app.channel.ChannelState
import app.codec.QueryCoordinator
import app.codec.QueryResult
import app.compat.InsetsListener
import app.compat.WindowInsetsWrapper
import app.config.ErrorLogger
import app.dispatch.EventDispatcher
import app.document.BackfillOffset
import app.document.DocumentPath
import app.document.StoredDocument
import app.encoding.EncodingException
import app.event.EventInvoker
import app.graphics.EdgeInsets
import app.insets.InsetsState
import app.insets.InsetsTarget
import app.json.EncoderConfig
import app.json.JsonEncoder
import app.media2.TagLogger
import app.metrics.Metrics
import app.model.ModelState
import app.mutation.MutationOverlay
import app.mutation.PatchOperation
import app.net.TransportRequest
import app.payload.PayloadBatch
import app.payload.ResponseParser
import app.scanner.ScanResultHandler
import app.session.SessionState
import app.state.ServiceRegistry
import app.state.ViewState
import app.stream.EventSink
import app.stream.EventStreamHandler
import app.transport.TransportConfig
import app.util.DebugLog
import app.util.ResultSupplier
import app.util.ValueApplier
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.i0_2
import com.google.firebase.firestore.l0_2
import com.google.firebase.firestore.m0_2
import com.google.firebase.firestore.r_2
import com.google.firebase.firestore.t0_2
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import dev.steenbakker.mobile_scanner.MobileScanner
import dev.steenbakker.mobile_scanner.MobileScannerHandler
import io.flutter.embedding.android.KeyboardManager
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.ScheduledFuture
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

// Shared callback adapter; [kind] selects which branch handles a callback and how [target] is read.
class DispatchHandler(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) :
    Continuation<Any?, Any?>,
    OnCompleteListener<Any?>,
    EventStreamHandler,
    ValueApplier,
    ResultSupplier,
    EventInvoker,
    MethodChannel.MethodCallHandler,
    OnSuccessListener<Any?>,
    ZoomSuggestionOptions.ZoomCallback,
    InsetsListener,
    KeyEventChannel.EventResponseHandler,
    BasicMessageChannel.MessageHandler<Any?> {

    /**
     * Discards registry and keeps only target and kind, so registry has no effect on any callback.
     */
    constructor(registry: ServiceRegistry?, target: Any?, kind: Int) : this(target, kind)

    /**
     * Keeps only model as the target and fixes kind to 6, discarding registry, session, error and
     * flag. No branch names kind 6, so invoke reaches its else branch and copies modelState.model
     * into the ViewState.
     */
    constructor(
        registry: ServiceRegistry?,
        session: SessionState?,
        model: ModelState?,
        error: IOException?,
        flag: Boolean
    ) : this(model, 6)

    override fun consume(timestamp: Long, events: EventSink) {
        // Every kind needs a ChannelState target and writes to the same state.sink. Kind 20 goes
        // through dispatch, and all other kinds go through dispatchRaw.
        val state: ChannelState = this.target as ChannelState
        when (this.kind) {
            20 -> EventDispatcher.dispatch(timestamp, events, state.sink)
            else -> EventDispatcher.dispatchRaw(timestamp, events, state.sink)
        }
    }

    override fun apply(value: Any?): Any {
        when (this.kind) {
            // Kind 12 lets the QueryCoordinator decide and accepts a null document. Every other
            // kind casts to a non-null StoredDocument, so a null value throws there.
            12 -> {
                val coordinator: QueryCoordinator = this.target as QueryCoordinator
                val document = value as StoredDocument?
                return coordinator.matches(document)
            }
            else -> {
                val query: m0_2 = this.target as m0_2
                val document = value as StoredDocument
                // The document is wrapped in a one-element list, and the result is true exactly
                // when the collection returned for that list is non-empty.
                return !(query.a(listOf(document)) as Collection<*>).isEmpty()
            }
        }
    }

    /**
     * Posts one gzip-compressed JSON batch and turns the outcome into a result built from a status
     * code, an optional redirect URL and a next-request delay in milliseconds. Failures while
     * connecting or writing the body map to fixed codes. Reading the response happens outside the
     * try, so an IOException there reaches the caller, as the Throws annotation declares.
     */
    @Throws(IOException::class)
    fun send(request: TransportRequest): com.google.crypto.tink.shaded.protobuf.d_2 {
        val config: TransportConfig = this.target as TransportConfig
        val url: URL = request.url as URL
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is a fixed 30 seconds, while the read timeout comes from the
        // TransportConfig target.
        connection.setConnectTimeout(30000)
        connection.setReadTimeout(config.readTimeout)
        connection.setDoOutput(true)
        // Redirects are not followed here, so 301, 302 and 307 reach the branch below and are
        // handed back with their Location.
        connection.setInstanceFollowRedirects(false)
        connection.setRequestMethod("POST")
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // A null key leaves the header out instead of sending an empty value.
        val apiKey = request.apiKey as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The nested use blocks close the gzip stream first, which writes its trailer, and
            // then the connection's output stream.
            connection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val dataEncoder = config.dataEncoder
                    val payload = request.payload as PayloadBatch
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val encoderConfig = dataEncoder.config as EncoderConfig
                    val encoder = JsonEncoder(
                        writer,
                        encoderConfig.objectEncoders,
                        encoderConfig.valueEncoders,
                        encoderConfig.fallbackEncoder,
                        encoderConfig.ignoreNullValues
                    )
                    encoder.encode(payload)
                    encoder.finish()
                    // Flushing moves buffered JSON text onward before the use blocks close the
                    // gzip stream. The BufferedWriter created above is never closed itself.
                    encoder.jsonWriter.flush()
                }
            }
        } catch (e: ConnectException) {
            // A refused connection or an unresolved host maps to 500, with no URL and a zero
            // delay. Both exception types are IOException subclasses, so these catches must stay
            // above the IOException catch, or that one would take them.
            TagLogger.error("CctTransportBackend")
            return com.google.crypto.tink.shaded.protobuf.d_2(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0L)
        } catch (e: UnknownHostException) {
            TagLogger.error("CctTransportBackend")
            return com.google.crypto.tink.shaded.protobuf.d_2(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0L)
        } catch (e: EncodingException) {
            TagLogger.error("CctTransportBackend")
            // An encoding failure maps to 400, and so does any other IOException while sending.
            // Both use no URL and a zero delay.
            return com.google.crypto.tink.shaded.protobuf.d_2(HttpURLConnection.HTTP_BAD_REQUEST, null, 0L)
        } catch (e: IOException) {
            TagLogger.error("CctTransportBackend")
            return com.google.crypto.tink.shaded.protobuf.d_2(HttpURLConnection.HTTP_BAD_REQUEST, null, 0L)
        }
        // This is the first call that waits on the server, and it sits outside the try, so its
        // IOException propagates.
        val responseCode = connection.getResponseCode()
        TagLogger.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        TagLogger.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // 301, 302 and 307 are redirects answered with the Location header.
        return if (responseCode != HttpURLConnection.HTTP_MOVED_TEMP && responseCode != HttpURLConnection.HTTP_MOVED_PERM && responseCode != 307) {
            // Any other status that is not a redirect, for example 404 or 503, is returned as is,
            // with no URL and a zero delay, and its body is not read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                com.google.crypto.tink.shaded.protobuf.d_2(responseCode, null, 0L)
            } else {
                connection.getInputStream().use { inputStream ->
                    val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) GZIPInputStream(inputStream) else inputStream
                    stream.use {
                        // Only nextRequestMillis is taken from the parsed body, and it becomes the
                        // delay in the 200 result.
                        val nextRequestMillis = ResponseParser.parse(BufferedReader(InputStreamReader(it))).nextRequestMillis
                        com.google.crypto.tink.shaded.protobuf.d_2(responseCode, null, nextRequestMillis)
                    }
                }
            }
        } else {
            // The Location header value is parsed into the URL carried by the redirect result.
            val location = connection.getHeaderField("Location")
            com.google.crypto.tink.shaded.protobuf.d_2(responseCode, URL(location), 0L)
        }
    }

    /**
     * Recomputes the combined insets on every callback. Targets are updated only when the visible
     * set or the visibility-ignoring set differs from the cached one, so a repeated identical
     * callback stops after the comparison.
     */
    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsWrapper
    ): WindowInsetsWrapper {
        val state: InsetsState = this.target as InsetsState
        val targets = state.targets
        val impl = insets.impl
        // 519 and 64 are the inset type masks that are combined.
        val systemInsets = EdgeInsets.combine(impl.getInsets(519), impl.getInsets(64))
        // The ignoring-visibility variants of the same two masks give a set that hiding or showing
        // those insets leaves unchanged.
        val stableInsets = EdgeInsets.combine(impl.getInsetsIgnoringVisibility(519), impl.getInsetsIgnoringVisibility(64))
        if (systemInsets != state.systemInsets || stableInsets != state.stableInsets) {
            // The cache is updated before any target is notified, so a callback raised during
            // applyInsets compares against the new values.
            state.systemInsets = systemInsets
            state.stableInsets = stableInsets
            // Targets are visited from last to first. With three targets the order is index 2, 1,
            // 0, and each gets both sets before its applyInsets call.
            for (index in targets.size - 1 downTo 0) {
                val insetsTarget = targets[index] as InsetsTarget
                insetsTarget.systemInsets = systemInsets
                insetsTarget.stableInsets = stableInsets
                insetsTarget.applyInsets()
            }
        }
        // The insets are returned unchanged, so this listener does not consume them.
        return insets
    }

    /**
     * Runs one pass over collection groups against a shared document budget taken from the target
     * and returns how much of that budget was used. Each round gets a group from indexManager and
     * gathers its documents and overlays, using the stored offset and the remaining budget. It
     * then records the changed documents and writes a new offset for the group. The loop stops
     * when the budget is spent, when no group comes back, or when a group repeats. For example,
     * with a budget of 50, a first group with 30 changed documents and then a repeated group, the
     * method returns 50 - 20 = 30.
     */
    override fun get(): Int {
        val backfiller = this.target as com.google.firebase.firestore.local.e_2
        val persistence = backfiller.c
        val indexManager = persistence.b.b
        // Groups handled in this pass. A group returned a second time ends the loop, so one call
        // never processes the same group twice.
        val processedCollections = HashSet<String>()
        val maxDocuments = backfiller.e
        var remaining = maxDocuments
        while (remaining > 0) {
            val collectionGroup = indexManager.c()
            if (collectionGroup == null || processedCollections.contains(collectionGroup)) {
                break
            }
            DebugLog.debug("IndexBackfiller", "Processing collection: %s", collectionGroup)
            val collectionIndexManager = persistence.b.b
            val localDocuments = backfiller.d.b.f
            val offset = collectionIndexManager.h(collectionGroup)
            val documents = (localDocuments.b as com.google.firebase.firestore.local.E_2).b(collectionGroup, offset, remaining)
            // Overlays are fetched only when the documents read leave budget over. A budget of 50
            // with 50 documents read leaves 0, so an empty map is used instead.
            val overlays: Map<DocumentPath, MutationOverlay> =
                if (remaining - documents.size > 0) {
                    (localDocuments.d as com.google.firebase.firestore.local.b_2).d(offset.batchId, remaining - documents.size, collectionGroup)
                } else {
                    HashMap()
                }
            // Starts at -1, so with no overlays the value passed on stays -1.
            var largestBatchId = -1
            for (overlay in overlays.values) {
                // A document that was already read keeps its entry. An overlay adds an entry only
                // for a missing key: a patch takes the stored document for that key, and any other
                // operation takes an invalid document built for that key.
                if (!documents.containsKey(overlay.operation.key)) {
                    val operation = overlay.operation
                    val key = operation.key
                    documents[key] =
                        if (operation is PatchOperation) {
                            (localDocuments.b as com.google.firebase.firestore.local.E_2).e(key)
                        } else {
                            StoredDocument.createInvalid(key)
                        }
                }
                // Every overlay counts toward the largest batch id, including those whose key was
                // already present.
                largestBatchId = Math.max(largestBatchId, overlay.batchId)
            }
            localDocuments.o(overlays, documents.keys)
            val batchResult = com.google.firebase.firestore.local.h_2.a(largestBatchId, localDocuments.h(documents, overlays, Collections.emptySet()))
            val changedDocuments = batchResult.b
            collectionIndexManager.f(changedDocuments)
            // The offset only moves forward. A changed document replaces it only when its offset
            // compares greater, so with no changed documents the stored read time and path are
            // kept.
            var latestOffset = offset
            val iterator = changedDocuments.iterator()
            while (iterator.hasNext()) {
                val candidate = BackfillOffset.fromDocument((iterator.next() as Map.Entry<*, *>).value as StoredDocument)
                if (candidate.compareTo(latestOffset) > 0) {
                    latestOffset = candidate
                }
            }
            // Math.max keeps the batch id from dropping below the one already stored for this
            // group.
            val newOffset = BackfillOffset(latestOffset.readTime, latestOffset.documentPath, Math.max(batchResult.a, offset.batchId))
            DebugLog.debug("IndexBackfiller", "Updating offset: %s", newOffset)
            collectionIndexManager.d(collectionGroup, newOffset)
            remaining -= changedDocuments.size()
            processedCollections.add(collectionGroup)
        }
        // Budget used is the starting budget minus whatever remains after the last round.
        return maxDocuments - remaining
    }

    /**
     * Each kind writes a different ViewState field from its target. Kind 4 sets cameraState, which
     * may be null; kind 5 adds to running totals; every other kind copies the model.
     */
    override fun invoke(value: Any?) {
        when (this.kind) {
            4 -> {
                val cameraState = this.target as CameraStateHolder?
                (value as ViewState).cameraState = cameraState
            }
            5 -> {
                val metrics: Metrics = this.target as Metrics
                val state: ViewState = value as ViewState
                // These are additions, not assignments. Calling kind 5 twice with a primaryValue
                // of 3 and a secondaryValue of 4 raises primaryTotal by 6 and secondaryTotal by 8.
                state.primaryTotal += metrics.primaryValue
                state.secondaryTotal += metrics.secondaryValue
            }
            else -> {
                val modelState: ModelState = this.target as ModelState
                val state: ViewState = value as ViewState
                state.currentModel = modelState.model
            }
        }
    }

    /**
     * Kinds 1 to 3 act on the target without reading the task, so they behave the same whether it
     * succeeded, failed or was cancelled. Kinds 16, 28 and the rest pass the task on together with
     * their target.
     */
    override fun onComplete(task: Task<Any?>) {
        when (this.kind) {
            1 -> ServiceStarter.release(this.target as Intent)
            2 -> (this.target as CompletionHolder).taskSource.trySetResult(null)
            // cancel(false) stops a scheduled run that has not started but does not interrupt one
            // that is already running.
            3 -> (this.target as ScheduledFuture<*>).cancel(false)
            16 -> MobileScanner.f(this.target as BarcodeScanner, task)
            28 ->
                FlutterFirebaseCorePlugin.h(
                    this.target as GeneratedAndroidFirebaseCore.VoidResult, task)
            else -> FlutterFirebaseCorePlugin.o(this.target as GeneratedAndroidFirebaseCore.Result, task)
        }
    }

    /**
     * Forwards the framework's handled flag unchanged to the stored callback. Kind plays no part
     * here.
     */
    override fun onFrameworkResponse(handled: Boolean) {
        (this.target as KeyboardManager.Responder.OnKeyEventHandledCallback).onKeyEventHandled(handled)
    }

    /**
     * Kind 26 routes the message to the GenerateInterfaces target, and every other kind routes it
     * to the MultiFactoResolverHostApi target. The reply is passed along so that the callee
     * answers it.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (this.kind) {
            26 ->
                GeneratedAndroidFirebaseAuth.GenerateInterfaces.a(
                    this.target as GeneratedAndroidFirebaseAuth.GenerateInterfaces,
                    message,
                    reply,
                )
            else ->
                GeneratedAndroidFirebaseAuth.MultiFactoResolverHostApi.b(
                    this.target as GeneratedAndroidFirebaseAuth.MultiFactoResolverHostApi,
                    message,
                    reply,
                )
        }
    }

    /**
     * Serves the Bluetooth channel by method name and answers through result, with notImplemented
     * for unknown names. Flags on the bridge track each receiver's registration, so a receiver is
     * registered only while its flag is false and unregistered only while it is true.
     * connectDevice can leave the reply stored in pendingBonds instead of answering at once.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val bridge: BluetoothBridge = this.target as BluetoothBridge
        val pendingBonds = bridge.pendingBonds
        val bondReceiver = bridge.bondReceiver
        val scanReceiver = bridge.scanReceiver
        val context = bridge.context
        when (call.method) {
            "getPairedDevices" -> {
                val adapter = bridge.bluetoothAdapter()
                // A missing adapter and a SecurityException on the bonded set both answer with the
                // empty list rather than an error.
                var devices: List<Map<String, Any?>> = emptyList()
                if (adapter == null) {
                    result.success(devices)
                } else {
                    try {
                        val bondedDevices = adapter.bondedDevices
                        devices = bondedDevices.map { device ->
                            val address = device.address
                            var name: String? = null
                            // A SecurityException on the name alone keeps the device in the list,
                            // with a null name.
                            try {
                                name = device.name
                            } catch (e: SecurityException) {
                            }
                            mapOf(
                                "address" to address,
                                "name" to name,
                                "bondState" to device.bondState
                            )
                        }
                    } catch (e: SecurityException) {
                    }
                    result.success(devices)
                }
            }
            "startScan" -> {
                val adapter = bridge.bluetoothAdapter()
                // A disabled adapter is treated like a missing one and gets the BT_OFF error.
                if (adapter == null || !adapter.isEnabled) {
                    result.error("BT_OFF", "蓝牙未开启", null)
                } else {
                    if (!bridge.scanReceiverRegistered) {
                        context.registerReceiver(
                            scanReceiver,
                            IntentFilter(BluetoothDevice.ACTION_FOUND))
                        bridge.scanReceiverRegistered = true
                    }
                    // Any running discovery is cancelled first. The reply is the boolean from
                    // startDiscovery, so false means discovery did not start.
                    if (adapter.isDiscovering) {
                        adapter.cancelDiscovery()
                    }
                    result.success(adapter.startDiscovery())
                }
            }
            "stopScan" -> {
                // stopScan always answers true, even with no adapter or when unregistering throws,
                // and it clears the flag in both cases.
                bridge.bluetoothAdapter()?.cancelDiscovery()
                if (bridge.scanReceiverRegistered) {
                    try {
                        context.unregisterReceiver(scanReceiver)
                    } catch (e: Exception) {
                    }
                    bridge.scanReceiverRegistered = false
                }
                result.success(true)
            }
            "connectDevice" -> {
                // A missing address argument becomes the empty string and is rejected the same way
                // as an empty one.
                val address = call.argument<String>("address") ?: ""
                if (address.isEmpty()) {
                    result.error("INVALID_ADDRESS", "address 为空", null)
                } else {
                    try {
                        val adapter = bridge.bluetoothAdapter()
                        // getRemoteDevice throws IllegalArgumentException for a malformed address,
                        // and the outer catch turns that into CONNECT_FAILED.
                        val device = adapter?.getRemoteDevice(address)
                        if (device == null) {
                            result.error("DEVICE_NOT_FOUND", "未找到设备: $address", null)
                        } else {
                            // An already bonded device is answered with true at once, and no
                            // receivers are registered.
                            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                                result.success(true)
                            } else {
                                val currentAdapter = bridge.bluetoothAdapter()
                                if (currentAdapter != null && currentAdapter.isDiscovering) {
                                    bridge.bluetoothAdapter()?.cancelDiscovery()
                                }
                                if (!bridge.pairingReceiverRegistered) {
                                    // A failed registration is ignored and leaves the flag false,
                                    // so the next connect attempt tries again.
                                    try {
                                        context.registerReceiver(
                                            bridge.pairingReceiver,
                                            IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST))
                                        bridge.pairingReceiverRegistered = true
                                    } catch (e: Exception) {
                                    }
                                }
                                if (!bridge.bondReceiverRegistered) {
                                    context.registerReceiver(
                                        bondReceiver,
                                        IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                                    bridge.bondReceiverRegistered = true
                                }
                                // The reply is stored under the address before createBond runs. On
                                // the success path it is not answered in this method.
                                pendingBonds[address] = result
                                val bondStarted = device.createBond()
                                // When createBond returns false, the stored reply is removed, and
                                // so is the bond receiver if no other bonds are pending. The
                                // current bond state then decides the answer.
                                if (!bondStarted) {
                                    pendingBonds.remove(address)
                                    if (pendingBonds.isEmpty() && bridge.bondReceiverRegistered) {
                                        try {
                                            context.unregisterReceiver(bondReceiver)
                                        } catch (e: Exception) {
                                        }
                                        bridge.bondReceiverRegistered = false
                                    }
                                    bridge.cleanUp()
                                    when (device.bondState) {
                                        // A device already bonding gets its reply stored again and
                                        // the bond receiver re-registered, so the call waits just
                                        // as if createBond had succeeded. A bonded device answers
                                        // true, and any other state gives BOND_START_FAILED.
                                        BluetoothDevice.BOND_BONDING -> {
                                            pendingBonds[address] = result
                                            if (!bridge.bondReceiverRegistered) {
                                                context.registerReceiver(
                                                    bondReceiver,
                                                    IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                                                bridge.bondReceiverRegistered = true
                                            }
                                        }
                                        BluetoothDevice.BOND_BONDED -> result.success(true)
                                        else -> result.error("BOND_START_FAILED",
                                            "无法启动配对流程", null)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception undoes the pending entry the same way a false createBond
                        // does, then answers CONNECT_FAILED with the exception's message.
                        pendingBonds.remove(address)
                        if (pendingBonds.isEmpty() && bridge.bondReceiverRegistered) {
                            try {
                                context.unregisterReceiver(bondReceiver)
                            } catch (e1: Exception) {
                            }
                            bridge.bondReceiverRegistered = false
                        }
                        bridge.cleanUp()
                        result.error("CONNECT_FAILED", e.message, null)
                    }
                }
            }
            "disconnectDevice" -> {
                // An absent address becomes the empty string, which getRemoteDevice rejects by
                // throwing into the catch below.
                val address = call.argument<String>("address") ?: ""
                try {
                    val adapter = bridge.bluetoothAdapter()
                    val device = adapter?.getRemoteDevice(address)
                    if (device != null) {
                        // removeBond is not public API, so it is called by reflection.
                        val removeBond = device.javaClass.getMethod(
                            "removeBond", *emptyArray())
                        removeBond.invoke(device, *emptyArray())
                    }
                    result.success(true)
                } catch (e: Exception) {
                    // Errors are swallowed and answered with true as well, so this method answers
                    // true in every case.
                    result.success(true)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Kind 15 passes the value to the ScanResultHandler target. Other kinds cast the target to
     * dev.steenbakker.mobile_scanner.b_2 instead.
     */
    override fun onSuccess(value: Any?) {
        when (this.kind) {
            15 ->
                MobileScanner.c(
                    this.target as ScanResultHandler,
                    value,
                )
            else -> {
                MobileScanner.m(
                    this.target as dev.steenbakker.mobile_scanner.b_2,
                    value,
                )
            }
        }
    }

    /**
     * Forwards the requested ratio to the MobileScannerHandler target and returns its answer as
     * is.
     */
    override fun setZoom(zoomRatio: Float): Boolean {
        return MobileScannerHandler.f(this.target as MobileScannerHandler, zoomRatio)
    }

    /**
     * Each kind turns the finished task into a new value or throws. Throwing from then makes the
     * continuation's task fail with that exception.
     */
    override fun then(task: Task<Any?>): Any? {
        return when (this.kind) {
            0 -> {
                // Passing IOException::class.java makes getResult rethrow a failed task's
                // IOException directly. A null bundle is reported as SERVICE_NOT_AVAILABLE.
                val bundle = task.getResult(IOException::class.java) as Bundle?
                if (bundle == null) {
                    throw IOException("SERVICE_NOT_AVAILABLE")
                }
                // Returns registration_id, or else the value under unregistered. With neither
                // present, an error of RST becomes INSTANCE_ID_RESET, any other error text is
                // thrown as is, and no error at all falls back to SERVICE_NOT_AVAILABLE.
                var registrationId = bundle.getString("registration_id")
                if (registrationId == null) {
                    registrationId = bundle.getString("unregistered")
                    if (registrationId == null) {
                        val error = bundle.getString("error")
                        if ("RST" == error) {
                            throw IOException("INSTANCE_ID_RESET")
                        }
                        if (error != null) {
                            throw IOException(error)
                        }
                        throw IOException("SERVICE_NOT_AVAILABLE")
                    }
                }
                registrationId
            }
            8 -> {
                val documentRef: com.google.firebase.firestore.p_2 =
                    this.target as com.google.firebase.firestore.p_2
                // The result may be null. The last flag is true only for a non-null document with
                // local changes.
                val document = task.getResult() as StoredDocument?
                r_2(
                    documentRef.b,
                    documentRef.a,
                    document,
                    true,
                    document != null && document.hasLocalChanges(),
                )
            }
            9 -> {
                val query: i0_2 = this.target as i0_2
                val firestore: FirebaseFirestore = query.b
                l0_2(
                    i0_2(query.a, firestore),
                    task.getResult() as QueryResult,
                    firestore,
                )
            }
            else -> {
                val firestore: FirebaseFirestore = (this.target as t0_2).b
                // A failed task rethrows its own exception, so the caller sees the original error.
                if (!task.isSuccessful()) {
                    throw task.getException()!!
                } else {
                    val documents = task.getResult() as List<*>
                    // The lookup must yield exactly one document. Any other count is reported as a
                    // mismatch and ends with an exception.
                    if (documents.size != 1) {
                        ErrorLogger.fail("Mismatch in docs returned from document lookup.")
                        throw NullPointerException()
                    } else {
                        val document = documents[0] as StoredDocument
                        // A found document is passed with its contents, and a missing one is
                        // passed with null for the document. Any other state is reported as
                        // unexpected and ends with an exception.
                        if (document.isFound()) {
                            r_2(
                                firestore,
                                document.key,
                                document,
                                false,
                                false,
                            )
                        } else if (document.isMissing()) {
                            r_2(
                                firestore,
                                document.key,
                                null,
                                false,
                                false,
                            )
                        } else {
                            ErrorLogger.fail(
                                O_2.m(
                                    StringBuilder("BatchGetDocumentsRequest returned unexpected document type: "),
                                    StoredDocument::class.java))
                            throw NullPointerException()
                        }
                    }
                }
            }
        }
    }
}
