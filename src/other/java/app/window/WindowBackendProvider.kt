/*
 * Chooses the layout backend and wraps it in a FoldingValue. The extension backend from
 * WindowExtensionsSupplier is used when one loads; otherwise a single shared LegacyBackend is
 * built once under a lock and reused.
 */
package app.window

import android.content.Context
import app.window.adapter.LayoutBackend
import app.window.core.Version
import app.window.legacy.LegacyBackend
import app.window.legacy.LegacyCompat
import app.window.legacy.LegacyVersionReader

object WindowBackendProvider {
    /**
     * The lazy caches the supplier's result, including null, so extension loading is tried only
     * once.
     */
    private val backendLazy = lazy(WindowExtensionsSupplier)

    fun getBackend(context: Context): FoldingValue {
        var backend: LayoutBackend? = backendLazy.value
        if (backend == null) {
            // The instance is checked again after taking the lock so that two racing callers do
            // not both build a legacy backend.
            if (LegacyBackend.instance == null) {
                val lock = LegacyBackend.lock
                lock.lock()
                try {
                    if (LegacyBackend.instance == null) {
                        var compat: LegacyCompat? = null
                        try {
                            val version = LegacyVersionReader.read()
                            if (version != null) {
                                val minimum = Version.MINIMUM
                                // Only a legacy version at or above the minimum is tried, and the
                                // compat object is also kept only if it reports support.
                                if (version.bigInteger >= minimum.bigInteger) {
                                    val candidate = LegacyCompat(context)
                                    if (candidate.isSupported()) {
                                        compat = candidate
                                    }
                                }
                            }
                        } catch (t: Throwable) {
                            // legacy support stays unavailable
                        }
                        // The backend is stored even when compat stays null, so a failed or
                        // unsupported probe is not repeated.
                        LegacyBackend.instance = LegacyBackend(compat)
                    }
                } finally {
                    lock.unlock()
                }
            }
            backend = LegacyBackend.instance!!
        }

        return FoldingValue(backend)
    }
}
