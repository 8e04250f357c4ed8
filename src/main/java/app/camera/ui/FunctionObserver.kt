/*
 * Adapts a CameraStateCallback to a lifecycle Observer by forwarding each value to it; equals and
 * hashCode follow the wrapped callback, so two adapters around the same callback compare equal.
 */
package app.camera.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver(
    val handler: CameraStateCallback
) : Observer<Any?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = handler

    override fun hashCode(): Int {
        return handler.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return handler == other.getFunctionDelegate()
        }
        return false
    }

    override fun onChanged(value: Any?) {
        handler(value)
    }
}
