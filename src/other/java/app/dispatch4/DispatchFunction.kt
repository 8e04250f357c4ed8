/*
 * Packs many small unrelated functions into one class so a single type can serve as each lambda.
 * Each call casts the stored value, and usually the argument, to the types its kind expects, does
 * one action and returns that action's result, Unit or null. A mismatched kind and value fail with
 * ClassCastException, so the constructor arguments must agree. The two secondary constructors fix
 * the kind to 3 and 12, keeping only the key or the completion source and ignoring their other
 * argument.
 */
package app.dispatch4

import activity.ActivityRef
import android.Manifest
import android.content.Context
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.MutablePreferences
import app.camera.ActivityBinding
import app.camera.PermissionState
import app.dispatch.DispatchRunnable
import app.dispatch2.ValueSupplier
import app.media2.ErrorMapper
import app.rtc.DataStreamEntry
import channel.ChannelResult
import errors.ErrorInfo
import executor.ExecutorHolder
import executor.ExecutorTask
import firestore.query.ChannelConfig
import firestore.query.RequestHandler
import naming.NameHolder
import plugin.PluginConfig
import prefs.SharedPrefsOptions
import segment.CompletionOptions
import segment.CompletionSource
import signin.bridge.GoogleSignInReply
import task.TaskHolder
import task.TaskRunnable
import java.util.Locale
import kotlin.jvm.internal.Ref

// One function object shared by several call sites; [kind] selects the behaviour.
internal class DispatchFunction(
    private val value: Any?,
    private val kind: Int
) : (Any?) -> Any? {

    /**
     * Only key is kept; invoking the result later writes that key into whatever preferences are
     * passed in.
     */
    constructor(options: SharedPrefsOptions, key: String) : this(key, 3)

    /**
     * options is dropped, and the resulting function completes source with null whatever it is
     * called with.
     */
    constructor(source: CompletionSource, options: CompletionOptions) : this(source, 12)

    override fun invoke(input: Any?): Any? = when (kind) {
        // An element identical to the held object prints as a placeholder rather than calling its
        // own toString, which could otherwise recurse.
        0 -> if (input === value) "(this Collection)" else input.toString()
        1 -> {
            val config = value as ChannelConfig
            ChannelResult(config.channel)
        }
        2 -> {
            val activityRef = value as ActivityRef
            val handler = input as RequestHandler
            handler.handle(activityRef)
        }
        3 -> {
            val key = value as String
            val preferences = input as MutablePreferences
            // The key is stored under the shared preference key before store runs, and this branch
            // returns null rather than Unit.
            preferences[SharedPrefsOptions.key] = key
            SharedPrefsOptions.store(preferences, key)
            null
        }
        4 -> {
            val values = value as ArrayList<String>
            val item = input as String
            values.add(item)
            Unit
        }
        5 -> {
            val holder = value as NameHolder
            val name = input as String
            // Posting only on a real change means a repeated identical name causes no extra posted
            // work.
            if (name != holder.name) {
                holder.name = name
                holder.handler?.post(DispatchRunnable(holder, 19))
            }
            Unit
        }
        6 -> {
            // Entries match when their stream values are equal.
            val lhs = input as Map.Entry<*, *>
            (lhs.value as DataStreamEntry) == (value as DataStreamEntry)
        }
        7 -> {
            val supplier = value as ValueSupplier
            // The input is ignored; the supplier's result is returned as is.
            supplier()
        }
        8 -> {
            val activityBinding = value as ActivityBinding
            val permissionState = input as PermissionState
            // The !! throws if the binding has no activity yet, so this must run only after one is
            // attached.
            permissionState.attach(activityBinding.activity!!)
            Unit
        }
        9 -> {
            val signIn = value as GoogleSignInReply

            // Each permission maps to a lowercase category, unknown ones are dropped and both
            // location permissions give location, so [CAMERA, ACCESS_FINE_LOCATION,
            // ACCESS_COARSE_LOCATION, INTERNET] yields [camera, location, location].
            val categories = (input as List<*>).mapNotNull {
                when (it as String) {
                    Manifest.permission.ACCESS_FINE_LOCATION -> "LOCATION".lowercase(Locale.ROOT)
                    Manifest.permission.ACCESS_COARSE_LOCATION -> "LOCATION".lowercase(Locale.ROOT)
                    Manifest.permission.CAMERA -> "CAMERA".lowercase(Locale.ROOT)
                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> "STORAGE".lowercase(Locale.ROOT)
                    Manifest.permission.RECORD_AUDIO -> "RECORD_AUDIO".lowercase(Locale.ROOT)
                    else -> null
                }
            }
            val reply = signIn.reply
            val errorResult = Result.success(categories).exceptionOrNull()
            if (errorResult != null) {
                reply.reply(ErrorMapper.map(errorResult))
            } else {
                // The category list is sent wrapped as the single element of another list.
                reply.reply(listOf(categories))
            }
        }
        10 -> {
            val isEmpty = value as Ref.BooleanRef
            // The answer goes out through the shared ref rather than the return value.
            isEmpty.element = (input as List<*>).isEmpty()
            Unit
        }
        11 -> {
            val holder = value as ExecutorHolder
            val error = input as ErrorInfo
            // The error is handed to the holder's executor instead of being handled on the calling
            // thread, and execute's return value is passed back.
            holder.executor()
                .execute(ExecutorTask(holder, error, 1))
        }
        12 -> {
            val source = value as CompletionSource
            source.complete(null)
            Unit
        }
        13 -> {
            val holder = value as TaskHolder
            val error = input as ErrorInfo
            holder.executor()
                .execute(TaskRunnable(holder, error, 0))
        }
        else -> {
            // Every kind not matched above lands here, each call building a fresh one-item
            // migration list.
            val config = value as PluginConfig
            val context = input as Context
            listOf(SharedPreferencesMigration(context, config.name))
        }
    }
}
