package app.config

import android.content.Context
import com.blackbox.plog.pLogs.impl.PLogImpl
import com.blackbox.plog.pLogs.workers.LogsPublishWorker
import com.blackbox.plog.utils.PLogUtils
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit

object LogPublisher {
    /**
     * Counts every enqueue for the life of the process; nothing in this object resets it.
     */
    var enqueuedCount: Int = 0
    
    /**
     * Enqueues a WorkManager job to publish a log message
     * @param context Application context
     * @param logMsg Message to be published
     */
    fun enqueuePublishWork(context: Context, logMsg: String) {
        // Create constraints - only run when connected to a network
        val contentUriTriggers = LinkedHashSet<Nothing>()
        val networkType = androidx.work.q_2.CONNECTED
        // Only a connected network is required; the other constraint flags are off.
        val constraints = androidx.work.d_2(
            networkType,
            false,
            false,
            false,
            false,
            -1L,
            -1L,
            contentUriTriggers.toSet()
        )

        // Build the work request
        val builder = A5.e_2(LogsPublishWorker::class.java)
        (builder.b as X2.p_2).j = constraints
        // The configured delay is in seconds; 30 becomes 30000 ms.
        val initialDelay = P3.b_2.g
        (builder.b as X2.p_2).g = TimeUnit.SECONDS.toMillis(initialDelay)
        // Rejects a delay that would overflow a Long when added to the current time.
        if (Long.MAX_VALUE - System.currentTimeMillis() <= (builder.b as X2.p_2).g) {
            throw IllegalArgumentException("The given initial delay is too large and will cause an overflow!")
        }
        val inputValues = HashMap<String, Any?>()
        inputValues[LogsPublishWorker.KEY_LOG_MESSAGE] = logMsg
        val inputData = androidx.work.f_2(inputValues)
        androidx.work.f_2.b(inputData)
        (builder.b as X2.p_2).e = inputData
        val publishWorkRequest = builder.g()

        // Enqueue the work
        P2.n_2.b(context).a(publishWorkRequest)
        enqueuedCount++
    }

    /**
     * Publishes a log message
     * @param message Message to publish
     */
    fun publishLog(message: String) {
        // Nothing is published or queued when P3.b_2.a is false, P3.b_2.c is empty, or the message
        // is empty.
        if (!P3.b_2.a || P3.b_2.c.isEmpty() || message.isEmpty()) {
            return
        }

        // Without a context the message is dropped silently.
        PLogImpl.context?.let { context ->
            // Check network connectivity
            if (!PLogUtils.isConnected(context)) {
                // If not connected, enqueue work for execution when network is available
                enqueuePublishWork(context, message)
                return
            }

            // The publisher's connection state decides whether to publish now
            if (J7.g0_2.e == null) {
                // Created lazily and shared; buildPublishRequest uses the same instance.
                J7.g0_2.e = J7.g0_2(3)
            }
            val manager = J7.g0_2.e
            // Only an explicit false defers the message, so a null manager falls through to
            // publishing now.
            if (manager?.b == false) {
                // If the publisher is not connected, enqueue work for later
                enqueuePublishWork(context, message)
                return
            }

            // Build the publish task and subscribe to it
            val pubWork = buildPublishRequest(context, message)
            // A task that could not be built drops the message instead of queuing it.
            if (pubWork != null) {
                b6.y.a(
                    pubWork.e(Db.f_2.c).b(bb.b_2.a()),
                    P3.a_2.b,
                    L3.d_2.d,
                    P3.a_2.c
                )
            }
        }
    }
    
    /**
     * Builds the publish task for a log message, or null when it can't be built
     */
    fun buildPublishRequest(context: Context, message: String): lb.c_2? {
        try {
            // Without receivers no task can be built.
            val receivers = P3.b_2.k ?: return null
            if (J7.g0_2.e == null) {
                J7.g0_2.e = J7.g0_2(3)
            }
            val mqttManager = J7.g0_2.e ?: return null
            
            // Build publishing task
            return lb.c_2(
                Q3.a_2(
                    mqttManager,
                    message,
                    P3.b_2.d,
                    receivers,
                    P3.b_2.c,
                    context
                ),
                0
            )
                
        } catch (e: Exception) {
            // The stack trace is collected only when P3.b_2.j is set. Every failure returns null.
            if (P3.b_2.j) {
                PLogUtils.getStackTrace(e)
            }
            return null
        }
    }
}
