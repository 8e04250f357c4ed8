/*
 * restoreState must run once, before the owner reaches STARTED, and keeps the nested bundle stored
 * under the fixed key. saveState merges that restored bundle with each provider's fresh output, so
 * entries whose keys are never re-registered still survive later saves.
 */
package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import app.config.BundleFactory
import app.media2.BundleReader
import registry.SavedStateRegistryCore

/**
 * Restores and saves the state held by a saved-state registry.
 */
class SavedStateController(
    val registry: SavedStateRegistryCore
) {

    val bundleHandler = SavedStateBundleHandler(registry)

    fun restoreState(bundle: Bundle?) {
        val owner = registry.owner
        // Attaches here if that has not happened yet, before the lifecycle and double-restore
        // checks run.
        if (!registry.attached) {
            registry.performAttach()
        }
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            throw IllegalStateException("performRestore cannot be called when owner is " + owner.lifecycle.currentState)
        }
        if (registry.restored) {
            throw IllegalStateException("SavedStateRegistry was already restored.")
        }
        registry.restoredState =
            if (bundle != null && bundle.containsKey("androidx.lifecycle.BundlableSavedStateRegistry.key")) {
                BundleReader.read(bundle, "androidx.lifecycle.BundlableSavedStateRegistry.key")
            } else {
                null
            }
        registry.restored = true
    }

    fun saveState(bundle: Bundle) {
        val outState = BundleFactory.create()
        val restoredState = registry.restoredState
        if (restoredState != null) {
            outState.putAll(restoredState)
        }
        synchronized(registry.lock) {
            // Providers are written after the restored entries, so a provider's fresh bundle
            // replaces a stale restored one under the same key.
            for ((key, provider) in registry.providers) {
                outState.putBundle(key, provider.saveState())
            }
        }
        // An empty result writes nothing and leaves the key absent, which restoreState later reads
        // as null state.
        if (!outState.isEmpty) {
            bundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", outState)
        }
    }
}
