/*
 * Keeps back-press callbacks for lifecycle owners in a BackEventDispatcher that is built lazily.
 * addCallback wraps a callback in a disabled handler, pushes it to the front of the dispatcher's
 * handler stack and ties it to the owner's lifecycle. registerCallbacks connects the platform back
 * dispatcher on API 33 and up.
 */
package app.backpress

import android.os.Build
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import navigation.BackInvokedInput

class BackCallbackRegistry(
    val onBackPressedRunnable: Runnable,
) {
    /**
     * The dispatcher is built on first access, so constructing the registry creates no dispatcher.
     */
    val dispatcherHolder: Lazy<BackEventDispatcher> = lazy { BackEventDispatcher(onBackPressedRunnable) }
    val dispatcher: BackEventDispatcher
        get() = dispatcherHolder.value

    fun addCallback(owner: LifecycleOwner, onBackPressedCallback: BackPressedCallback) {
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            return
        }

        val handler = onBackPressedCallback.createNavigationEventHandler(BackCallbackInfo(owner, onBackPressedCallback))
        handler.setEnabled(false)

        val navigationDispatcher = dispatcher.navigationDispatcher
        // add returns false for a handler already in the set, so a duplicate is neither restacked
        // nor rebound.
        if (navigationDispatcher.handlers.add(handler)) {
            val processor = navigationDispatcher.processor
            require(handler.dispatcher == null) { "Handler '$handler' is already registered with a dispatcher" }
            // addFirst puts the newest handler at the front, ahead of earlier ones.
            processor.handlerStack.addFirst(handler)
            handler.dispatcher = navigationDispatcher
            processor.onHandlersChanged()
        }

        val observer = HandlerLifecycleObserver(handler, this, lifecycle)
        lifecycle.addObserver(observer)
        onBackPressedCallback.addCloseable(observer)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun registerCallbacks(dispatcher: OnBackInvokedDispatcher) {
        this.dispatcher.navigationDispatcher.addPrioritizedInput(BackInvokedInput(dispatcher, PRIORITY_ACTIVITY), 1)
        this.dispatcher.navigationDispatcher.addPrioritizedInput(BackInvokedInput(dispatcher, PRIORITY_SYSTEM), 0)
    }
}


private const val PRIORITY_ACTIVITY = 0


private const val PRIORITY_SYSTEM = 1_000_000
