/*
 * ActionDispatcher has one invoke() that casts target to the type its kind expects and runs the
 * matching branch of a when, returning that branch's value. Some branches compute a value: a
 * share-provider authority, a set, a Bluetooth adapter, a window position or a stage list with a
 * key ordering. The others act and return o_2.a. The largest branch saves a captured image: it
 * writes transcoded bytes to a temporary file, optionally rewrites its EXIF data, then renames it
 * into the files directory and reports through saver.f or saver.a. A target of the wrong type for
 * its kind fails at the cast with ClassCastException.
 */
package app.dispatch2

import Ea.d_2
import Kb.o_2
import L7.q_2
import Lb.k
import Lb.m_2
import Lb.n_2
import Lb.x
import N7.D
import N7.E_2
import N7.F_2
import N7.G_2
import N7.U_2
import N7.V_2
import N7.w_2
import Pa.c0_2
import Zb.a_2
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.view.WindowManager
import androidx.camera.camera2.internal.O_2
import androidx.camera.core.internal.compat.workaround.ExifRotationAvailability
import androidx.lifecycle.T_2
import androidx.lifecycle.d0_2
import com.google.firebase.firestore.m0_2
import app.media2.U3_2
import app.backpress.A_2
import app.backpress.y
import io.flutter.util.PathUtils
import io.sentry.flutter.SafeReplayRecorderCallbacks
import io.sentry.flutter.SentryFlutterPlugin
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import q4.h_2

/**
 * Runs one of several deferred actions on [target]; [kind] selects the action.
 */
class ActionDispatcher(@JvmField val target: Any?, @JvmField val kind: Int) : a_2 {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // Authority of the share FileProvider, based on the package name.
                val share = target as d_2
                // A null c falls back to b as the Context whose package name forms the authority.
                val activity = share.c as Activity?
                O_2.k((activity ?: share.b as Context).packageName, ".flutter.share_provider")
            }
            1 -> {
                // Each entry of c is mapped through h(); the resulting set, sized from the list,
                // is filled by m_2.I and returned.
                val params = (target as N7.q_2).c
                val list = ArrayList<Any?>(params.size)
                for (param: q_2 in params) {
                    list.add(param.h())
                }
                val set = HashSet<Any?>(x.c(n_2.c(list, 12)))
                m_2.I(list, set)
                set
            }
            2 -> T_2.e(target as d0_2)
            3 -> {
                // Restarts the app from its launch activity.
                val activity = target as Activity
                val launchIntent = activity.packageManager
                    .getLaunchIntentForPackage(activity.packageName)
                // This clears only the package restriction; the component set by
                // getLaunchIntentForPackage still picks the activity.
                launchIntent?.setPackage(null)
                // setFlags replaces any flags the launch intent already had.
                launchIntent?.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(launchIntent)
                // Branches that only act return o_2.a as their result.
                o_2.a
            }
            4 -> {
                val systemService = (target as c9.e_2).a.getSystemService(Context.BLUETOOTH_SERVICE)
                // The safe cast makes this branch yield null when the service is not a
                // BluetoothManager.
                val manager = systemService as? BluetoothManager
                manager?.adapter
            }
            5 -> {
                // The window position comes straight from the layout params' x and y.
                val params = (target as c0_2).e as WindowManager.LayoutParams
                Point(params.x, params.y)
            }
            6 -> {
                // Makes sure the ordering ends with the document key ("__name__").
                val query = target as m0_2
                val result = Mb.c_2(10)
                var hasKeyOrder = false
                // Stages of type D or E_2 get the default ordering U_2.d inserted before the first
                // of them unless a U_2 stage came earlier. For example, a filter followed by a D
                // stage becomes filter, U_2.d, D.
                for (item: V_2 in query.c) {
                    if (item !is D && item !is E_2) {
                        if (item is U_2) {
                            var stage: U_2 = item
                            val orders = stage.c
                            // An order counts as the key order only when its field is a w_2 whose
                            // e is "__name__".
                            val keyIndex = orders.indexOfFirst { (it.a as? w_2)?.e == "__name__" }
                            if (keyIndex < 0) {
                                // With no key order, a new U_2 is built whose orders are the old
                                // ones plus an ascending order on w_2.g; its b carries over.
                                val sorted = m_2.A(k.b(orders), G_2(w_2.g, F_2.ASCENDING)).toTypedArray()
                                stage = U_2(sorted, stage.b)
                            }
                            result.add(stage)
                            // Any U_2 stage sets the flag, even one already holding the key order,
                            // so no later U_2.d is added.
                            hasKeyOrder = true
                            continue
                        }
                        result.add(item)
                        continue
                    }
                    if (!hasKeyOrder) {
                        result.add(U_2.d)
                        hasKeyOrder = true
                    }
                    result.add(item)
                }
                // A query with no U_2, D or E_2 stage gets U_2.d appended at the end.
                if (!hasKeyOrder) {
                    result.add(U_2.d)
                }
                n_2.b(result)
            }
            7 -> y(target as A_2)
            8 -> SentryFlutterPlugin.Companion.b(target as SafeReplayRecorderCallbacks)
            9 -> {
                val saver = target as h_2
                val format = saver.b
                val metadata = saver.c
                val image = saver.a
                // A format of type s4.e_2 ends the branch with NullPointerException before any
                // file is created.
                if (format is s4.e_2) {
                    throw NullPointerException()
                }

                // Write the image to a temporary file first.
                var file: File?
                try {
                    file = File.createTempFile("SimpleCamera", ".tmp")
                } catch (e: IOException) {
                    // After this report file stays null, so both later steps are skipped and the
                    // branch still returns o_2.a.
                    saver.a(q4.f_2.FILE_IO_FAILED, "Error saving temp file", e)
                    file = null
                }
                if (file != null) {
                    var error: Exception? = null
                    var failure: q4.f_2? = null
                    var message: String? = null
                    try {
                        // The image is transcoded by q4.k.a with saver.d; use closes the stream
                        // before the EXIF steps reopen the file.
                        FileOutputStream(file).use { it.write(q4.k.a(image, saver.d)) }
                        if (saver.e) {
                            val exif = J0.h_2(file)
                            val bytes = q4.k.b(image)
                            // U3_2.a receives EXIF data read from the raw image bytes together
                            // with the file's EXIF object.
                            U3_2.a(J0.h_2(ByteArrayInputStream(bytes)), exif)
                            // The rotation is written into the EXIF data only when
                            // shouldUseExifOrientation reports false for this image.
                            if (!ExifRotationAvailability().shouldUseExifOrientation(image)) {
                                exif.F(image.imageInfo.rotationDegrees)
                            }
                            if (metadata.isReversedHorizontal) {
                                // A horizontal mirror swaps orientation pairs 1 and 2, 3 and 4, 5
                                // and 6, 7 and 8; any other value becomes 0.
                                val flipped = when (exif.e(1, "Orientation")) {
                                    1 -> 2
                                    2 -> 1
                                    3 -> 4
                                    4 -> 3
                                    5 -> 6
                                    6 -> 5
                                    7 -> 8
                                    8 -> 7
                                    else -> 0
                                }
                                exif.K("Orientation", flipped.toString())
                            }
                            if (metadata.isReversedVertical) {
                                // A vertical mirror swaps 1 and 4, 2 and 3, 5 and 8, 6 and 7. Both
                                // flips apply in turn, so 1 becomes 2, then 3.
                                val flipped = when (exif.e(1, "Orientation")) {
                                    1 -> 4
                                    2 -> 3
                                    3 -> 2
                                    4 -> 1
                                    5 -> 8
                                    6 -> 7
                                    7 -> 6
                                    8 -> 5
                                    else -> 0
                                }
                                exif.K("Orientation", flipped.toString())
                            }
                            val location = metadata.location
                            if (location != null) {
                                exif.L(location)
                            }
                            // G() runs only after every attribute change above.
                            exif.G()
                        }
                    } catch (e: IOException) {
                        error = e
                        failure = q4.f_2.FILE_IO_FAILED
                        message = "Failed to write temp file"
                    } catch (e: IllegalArgumentException) {
                        error = e
                        failure = q4.f_2.FILE_IO_FAILED
                        message = "Failed to write temp file"
                    } catch (e: q4.j_2) {
                        error = e
                        // DECODE_FAILED is reported as CROP_FAILED, and a name outside the three
                        // listed throws h3.d_2(4) instead of reporting.
                        when (e.a.name) {
                            "ENCODE_FAILED" -> {
                                failure = q4.f_2.ENCODE_FAILED
                                message = "Failed to encode Image"
                            }
                            "DECODE_FAILED" -> {
                                failure = q4.f_2.CROP_FAILED
                                message = "Failed to crop Image"
                            }
                            "UNKNOWN" -> {
                                failure = q4.f_2.UNKNOWN
                                message = "Failed to transcode Image"
                            }
                            else -> throw h3.d_2(4)
                        }
                    }
                    // On failure the temporary file is deleted and file is cleared, so the move
                    // step below never runs.
                    if (failure != null) {
                        saver.a(failure, message, error)
                        file.delete()
                        file = null
                    }
                }

                // Move the temporary file into the app's files directory.
                if (file != null) {
                    var uri: Uri? = null
                    var failure: q4.f_2? = null
                    // This default message stays in place when an IOException or
                    // IllegalArgumentException is caught.
                    var message: String? = "Failed to write destination file."
                    var error: Exception? = null
                    try {
                        val filesDir = PathUtils.getFilesDir(saver.h)
                        // The name comes from the current time in milliseconds; an existing file
                        // with that name is deleted first.
                        val destination = File(filesDir, "IMG_" + System.currentTimeMillis() + ".jpg")
                        if (destination.exists()) {
                            destination.delete()
                        }
                        if (!file.renameTo(destination)) {
                            failure = q4.f_2.FILE_IO_FAILED
                            message = "Failed to rename file."
                        } else {
                            uri = Uri.fromFile(destination)
                            message = null
                        }
                    } catch (e: IOException) {
                        error = e
                        failure = q4.f_2.FILE_IO_FAILED
                    } catch (e: IllegalArgumentException) {
                        error = e
                        failure = q4.f_2.FILE_IO_FAILED
                    } finally {
                        // After a successful rename the temporary path no longer exists, so this
                        // delete finds nothing to remove.
                        file.delete()
                    }
                    if (uri != null) {
                        // Success hands the destination's file URI to saver.f; otherwise saver.a
                        // gets the failure, message and any exception.
                        saver.f.invoke(uri)
                    } else {
                        saver.a(failure!!, message, error)
                    }
                }
                o_2.a
            }
            10 -> {
                val owner = target as r2.f_2
                // owner.lifecycle.a receives an r2.a_2 built from the owner and 0.
                owner.lifecycle.a(r2.a_2(owner, 0))
                o_2.a
            }
            else -> {
                (target as r4.k).i()
                // Any kind outside 0 to 10 reaches this branch, which calls i() on target as r4.k
                // before returning o_2.a.
                o_2.a
            }
        }
    }
}
