package app.backpress

import coroutines.ContextElementImpl
import io.sentry.Integration
import io.sentry.flutter.SentryFlutterPlugin
import java.util.Objects
import preferences.PreferenceSnapshot
import store.LocalStore

// Shared implementation of several single-argument callbacks, selected by [kind].
class MultiFunction(@JvmField val kind: Int) : (Any?) -> Any? {

    // Variant used by [LocalStore]; the store itself is not kept.
    constructor(store: LocalStore) : this(6)

    override fun invoke(value: Any?): Any? {
        return when (kind) {
            0 -> true
            1 -> {
                Objects.toString(value)
                // The string is discarded and the result is Unit.
                Unit
            }
            // Gives at least two lowercase hex digits, e.g. 10 -> "0a", 255 -> "ff". Non-integer
            // values throw.
            2 -> String.format("%02x", value)
            // True only for null.
            3 -> value == null
            4 -> SentryFlutterPlugin.a(value as Integration)
            5 -> value as? ContextElementImpl
            else -> {
                PreferenceSnapshot(true)
            }
        }
    }
}
