/*
 * Tracks activity lifecycle in one of two modes, fixed by the constructor used. Mode 0 counts
 * started activities on a shared AppExceptionHandler and remembers the latest one. Mode 1 reads
 * notification data from each created activity's intent, skips message ids already seen, and logs
 * an open event when the data enables it. The other callbacks do nothing in either mode.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import app.config.AnalyticsLogger
import com.blackbox.plog.utils.AppExceptionHandler
import markers.SampleMarker
import services.ServiceRegistry
import java.util.ArrayDeque

/**
 * Activity lifecycle callbacks that either track started activities for an [AppExceptionHandler]
 * (mode 0) or log notification opens from activity intents (mode 1).
 */
internal class ActivityLifecycleListener private constructor(
    private val state: Any,
    private val mode: Int
) : Application.ActivityLifecycleCallbacks {

    /**
     * In mode 0, state is the handler whose counters this listener updates.
     */
    constructor(handler: AppExceptionHandler) : this(handler, 0)

    /**
     * In mode 1, state is a deque of seen message ids with initial capacity 10; nothing in this
     * class removes ids, so it grows with each new one.
     */
    constructor() : this(ArrayDeque<String>(10), 1)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        when (mode) {
            0 -> {
            }
            else -> {
                val intent = activity.intent ?: return
                @Suppress("UNCHECKED_CAST")
                val deque = state as ArrayDeque<String>

                // Message ids already seen end the callback early
                val notificationData = try {
                    intent.extras?.let { extras ->
                        val messageId = extras.getString(GOOGLE_MESSAGE_ID_KEY)
                            ?: extras.getString(MESSAGE_ID_KEY)
                        if (!TextUtils.isEmpty(messageId)) {
                            if (deque.contains(messageId)) {
                                null
                            } else {
                                deque.add(messageId!!)
                                extras.getBundle(NOTIFICATION_DATA_KEY)
                            }
                        } else {
                            // Without a message id there is nothing to remember, so the same data
                            // is logged again for every activity that carries it.
                            extras.getBundle(NOTIFICATION_DATA_KEY)
                        }
                    }
                } catch (_: RuntimeException) {
                    // A RuntimeException while reading the extras is treated as no notification
                    // data.
                    null
                } ?: return

                // The event is logged only when the enabled flag equals the string 1; a missing
                // key gives null and nothing is logged.
                if ("1" == notificationData.getString(NOTIFICATION_ENABLED_KEY)) {
                    if ("1" == notificationData.getString(NOTIFICATION_TC_KEY) &&
                        ServiceRegistry.getInstance().get(SampleMarker::class.java) != null
                    ) {
                        // Conversion tracking belongs to the registered marker service, whose type
                        // is not here; the open is still logged below.
                    }
                    AnalyticsLogger.logEvent(notificationData, NOTIFICATION_OPEN_EVENT)
                }
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        when (mode) {
            0 -> {
                val appExceptionHandler = state as AppExceptionHandler
                // With two activities started and then one stopped, startCount goes 0, 1, 2, 1,
                // and lastStartedActivity stays the second one.
                appExceptionHandler.startCount += 1
                appExceptionHandler.lastStartedActivity = activity
            }
            else -> {
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        when (mode) {
            0 -> {
            }
            else -> {
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        when (mode) {
            0 -> {
            }
            else -> {
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        when (mode) {
            0 -> {
                val appExceptionHandler = state as AppExceptionHandler
                appExceptionHandler.startCount -= 1
                // The reference is cleared only when no started activity remains; the <= 0 check
                // also covers a stop with no matching start.
                if (appExceptionHandler.startCount <= 0) {
                    appExceptionHandler.lastStartedActivity = null
                }
            }
            else -> {
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        when (mode) {
            0 -> {
            }
            else -> {
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        when (mode) {
            0 -> {
            }
            else -> {
            }
        }
    }

    private companion object {
        const val GOOGLE_MESSAGE_ID_KEY = "google.message_id"
        const val MESSAGE_ID_KEY = "message_id"
        const val NOTIFICATION_DATA_KEY = "gcm.n.analytics_data"
        const val NOTIFICATION_ENABLED_KEY = "google.c.a.e"
        const val NOTIFICATION_TC_KEY = "google.c.a.tc"
        const val NOTIFICATION_OPEN_EVENT = "_no"
    }
}
