/*
 * Holds six untyped arguments and a task number, and run() casts the arguments back to the types
 * that task expects, so each caller must put values in the slots its task reads. Task 0 decodes
 * image bytes and re-encodes them as PNG into a file. It then puts a content URI for that file on
 * the clipboard and answers a MethodChannel.Result. Tasks 2 and 3 work as a pair around a shared
 * CountDownLatch and ConcurrentHashMap: each task-2 instance stores one fetch result and counts
 * the latch down, while the task-3 instance waits on the latch and then passes the gathered map to
 * the coordinator.
 */
package app.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.processing.SurfaceEdge
import androidx.camera.core.processing.concurrent.DualSurfaceProcessorNode
import androidx.core.content.FileProvider

import support.Streams

import fetch.FetchCoordinator
import fetch.FetchRequest
import fetch.FetchResults

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

/** Runs one of several six-argument tasks, chosen by [taskId]. */
class ClipboardRunnable : Runnable {
    /**
     * Selects the branch in run(); any value other than 0 to 3 goes to the Firestore branch.
     */
    val taskId: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?
    val sixth: Any?

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, sixth: Any?, taskId: Int) {
        this.taskId = taskId
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.sixth = sixth
    }

    /**
     * Builds the waiting task 3; the parameter order differs from the slot order, with the result
     * stored in sixth and the map in third, matching the casts in branch 3.
     */
    constructor(latch: CountDownLatch, coordinator: FetchCoordinator, result: MethodChannel.Result, map: ConcurrentHashMap<*, *>, key: String, set: Set<*>) {
        this.taskId = 3
        this.first = latch
        this.second = coordinator
        this.third = map
        this.fourth = key
        this.fifth = set
        this.sixth = result
    }

    override fun run() {
        when (this.taskId) {
            0 -> {
                // These casts throw ClassCastException if the slots were filled for another task
                // number.
                val bytes = this.first as ByteArray
                val file = this.second as File
                val imageProvider = this.third as ImageClipboardPlugin
                val contentResolver = this.fourth as ContentResolver
                val clipboardManager = this.fifth as ClipboardManager
                val result = sixth as MethodChannel.Result
                val bitmap: Bitmap
                val outputStream: ByteArrayOutputStream
                val fileOutputStream: FileOutputStream
                try {
                    // A null from decodeByteArray fails the non-null assignment or the compress
                    // call, and the catch reports it as a write failure.
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    outputStream = ByteArrayOutputStream()
                    // PNG is lossless, so the quality value 100 does not change the output; the
                    // whole encoded image is held in memory before the file is touched.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    // Opening the file last means a decode or encode failure never creates or
                    // truncates the target file.
                    fileOutputStream = FileOutputStream(file)
                } catch (e: Exception) {
                    result.error("Error", "Failed to write image", e.message)
                    return
                }

                try {
                    outputStream.writeTo(fileOutputStream)
                } catch (e: Throwable) {
                    // Close the file before reporting the failure.
                    try {
                        // closeAfterFailure receives the original error, and the rethrow lands in
                        // the catch below, so the reply carries the message of whichever exception
                        // reaches it.
                        Streams.closeAfterFailure(fileOutputStream, e)
                        throw e
                    } catch (closeError: Exception) {
                        result.error("Error", "Failed to write image", closeError.message)
                        return
                    }
                }
                try {
                    // The file is closed before its URI is published, so a reader of the clipboard
                    // sees the complete PNG.
                    fileOutputStream.close()
                    val context = imageProvider.context

                    // The URI comes from a FileProvider whose authority is the package name plus
                    // ".provider"; getUriForFile throws for a file outside that provider's
                    // configured paths, and the catch reports it.
                    clipboardManager.setPrimaryClip(
                        ClipData.newUri(
                            contentResolver, "image.png", FileProvider.getUriForFile(
                                context,
                                context.packageName + ".provider",
                                file
                            )
                        )
                    )
                    // Success carries no payload.
                    result.success(null)
                } catch (e: Exception) {
                    result.error("Error", "Failed to write image", e.message)
                }
            }
            1 -> {
                DualSurfaceProcessorNode.b(this.first as DualSurfaceProcessorNode, this.second as CameraInternal, this.third as CameraInternal,
                    this.fourth as SurfaceEdge, this.fifth as SurfaceEdge, sixth as MutableMap.MutableEntry<*, *>)
            }
            2 -> {
                val coordinator = this.first as FetchCoordinator
                val request = this.second as FetchRequest
                val requestIds = this.third as Set<*>
                val sqlConstraint = this.fourth as String
                val fetchCompletionFutures = this.fifth as ConcurrentHashMap<Any, Any>
                val outstandingFetches = this.sixth as CountDownLatch
                try {
                    // Each task-2 instance stores its fetch under its own request key, and several
                    // may run at once, which is why the map is concurrent.
                    fetchCompletionFutures[request] = coordinator.fetch(request, requestIds, sqlConstraint)
                } finally {
                    // Counting down in finally keeps the waiting task 3 from blocking forever when
                    // fetch throws; a failed request then simply has no entry in the map.
                    outstandingFetches.countDown()
                }
            }
            3 -> {
                val outstandingFetches = first as CountDownLatch
                val coordinator = second as FetchCoordinator
                val result = this.sixth as MethodChannel.Result
                val fetchCompletionFutures = this.third as ConcurrentHashMap<*, *>
                val sqlConstraint = this.fourth as String
                val requestIds = this.fifth as Set<*>
                // Blocks this thread until the latch reaches zero, that is, until as many task-2
                // runs as the latch's initial count have finished.
                outstandingFetches.await()
                // The map is passed as it stands, together with the constraint, the id set and the
                // constant 0.
                coordinator.complete(result, FetchResults(fetchCompletionFutures, sqlConstraint, requestIds, 0))
            }
            else -> {
                // The casts are nullable, so any of these slots may hold null for this branch.
                FlutterFirebaseFirestorePlugin.F(this.first as GeneratedAndroidFirebaseFirestore.InternalGetOptions?,
                    this.second as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp?, this.third as String?,
                    this.fourth as Boolean?, this.fifth as GeneratedAndroidFirebaseFirestore.InternalQueryParameters?,
                    this.sixth as GeneratedAndroidFirebaseFirestore.Result<*>?)
            }
        }
    }
}
