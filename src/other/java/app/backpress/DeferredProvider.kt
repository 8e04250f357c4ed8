/*
 * Returns an activity-scoped object chosen by kind. 0 reports the activity fully drawn and returns
 * Unit, and 1 builds ActivityDefaults. 2 adds a fresh navigation input to the activity's
 * dispatcher, and 3 builds a SavedStateViewModelFactory from the intent extras. Any other value
 * makes a BackCallbackRegistry. Each call makes a new object.
 */
package app.backpress

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.SavedStateViewModelFactory
import navigation.DefaultNavigationInput

// Supplies one of several activity-scoped values, selected by [kind].
class DeferredProvider(
    @JvmField val activity: FragmentActivity,
    @JvmField val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (kind) { 
            0 -> {
                // There is no return here, so kind 0 ends at the final return Unit.
                activity.reportFullyDrawn()
            }
            1 -> return ActivityDefaults.create(activity)
            2 -> {
                val input = DefaultNavigationInput()
                activity.navigationEventDispatcher.addInput(input)
                return input
            }
            3 -> {
                return SavedStateViewModelFactory(
                    activity.application,
                    activity,
                    activity.intent?.extras,
                )
            }
            else -> {
                val registry = BackCallbackRegistry(activity::onBackPressed)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // LifecycleRegistry expects observers to be added on the main thread. From any
                    // other thread the registration is posted there, so the registry can be
                    // returned before its observer exists.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        activity.lifecycle.addObserver(
                            LifecycleEventObserver { _, event ->
                                if (event == Lifecycle.Event.ON_CREATE) {
                                    // Platform callbacks are registered at ON_CREATE. Below API 33
                                    // no observer is added at all.
                                    registry.registerCallbacks(activity.onBackInvokedDispatcher)
                                }
                            }
                        )
                    } else {
                        Handler(Looper.getMainLooper()).post {
                            activity.lifecycle.addObserver(
                                LifecycleEventObserver { _, event ->
                                    if (event == Lifecycle.Event.ON_CREATE) {
                                        registry.registerCallbacks(activity.onBackInvokedDispatcher)
                                    }
                                }
                            )
                        }
                    }
                }
                return registry
            }
        }
        return Unit
    }
}
