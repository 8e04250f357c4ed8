/*
 * Maps a single-argument callback onto one of several small handlers, chosen by an integer kind
 * fixed when the dispatcher is built. Each handler receives its target as a lambda, so the target
 * is cast only when the handler calls it. The handlers cancel or complete futures, post values to
 * a handler thread, emit log lines, mask redacted matches, finish a single-result emitter, test
 * transition names and close a data store.
 */
package app.dispatch3

import android.os.Handler
import android.view.View
import app.camera.future.CameraProviderFuture
import app.common.PendingCounter
import app.datastore.FinalState
import app.datastore.StoreConnection
import app.datastore.StoreImpl
import app.registry.RemoteViewRegistry
import app.rx.SingleObserver
import app.rx.Subscriber
import app.rx.disposable.Disposable
import app.rx.dispose.DisposedState
import app.rx.emitter.EmitterImpl
import app.tasks.ValueTask
import com.blackbox.plog.pLogs.redaction.MaskType
import com.blackbox.plog.pLogs.redaction.RedactionRule
import java.util.concurrent.CancellationException
import redaction.LogRedactor

internal class CallbackDispatcher(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : (Any?) -> Any? {
    /**
     * Any kind outside 0 to 7 falls through to closeStore, and a wrong argument type fails at the
     * cast with ClassCastException.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> cancelFuture({ target as CameraProviderFuture }, arg as Throwable?)
        1 -> postValue({ target as RemoteViewRegistry }, (arg as Number).toDouble())
        2 -> emitLine({ target as Subscriber }, arg as String)
        3 -> maskMatch({ target as MaskType }, arg as MatchResult)
        4 -> replaceMatch({ target as RedactionRule }, arg as MatchResult)
        5 -> completeWork({ target as EmitterImpl }, arg as Boolean)
        6 -> hasTransitionName({ target as Collection<*> }, arg as Map.Entry<*, *>)
        7 -> completeFuture({ target as androidx.work.j_2 }, arg as Throwable?)
        else -> closeStore({ target as StoreImpl }, arg as Throwable?)
    }
}

private fun cancelFuture(future: () -> CameraProviderFuture, error: Throwable?) {
    // The error argument is ignored, and passing false cancels without interrupting a running
    // task.
    future().cancel(false)
}

/**
 * Posting a ValueTask means the value is applied later on the thread of the registry's handler,
 * not on the caller's thread.
 */
private fun postValue(registry: () -> RemoteViewRegistry, value: Double) {
    val target = registry()
    (target.handler as Handler).post(ValueTask(target, value))
}

private fun emitLine(subscriber: () -> Subscriber, message: String) {
    subscriber().onNext(message)
}

private fun maskMatch(type: () -> MaskType, match: MatchResult) = LogRedactor.mask(match.value, type())

/**
 * A rule with a non-null replacement uses it as is; otherwise the matched text is masked with the
 * rule's own mask type.
 */
private fun replaceMatch(get: () -> RedactionRule, match: MatchResult) =
    get().replacement ?: LogRedactor.mask(match.value, get().maskType)

private fun completeWork(emitter: () -> EmitterImpl, ok: Boolean) {
    if (ok) {
        val pending = PendingCounter.count
        // The shared counter is decremented only while positive, so it never drops below zero.
        if (pending > 0) {
            PendingCounter.count = pending - 1
        }
        val target = emitter()
        val result = androidx.work.m_2(androidx.work.f_2.b)
        // deliver the result only once, then release the previous resource
        if (target.get() !== DisposedState.DISPOSED) {
            // Swapping in DISPOSED makes onSuccess run at most once even when two callers race
            // past the first check.
            val previous = target.getAndSet(DisposedState.DISPOSED) as Disposable?
            if (previous !== DisposedState.DISPOSED) {
                try {
                    (target.downstream as SingleObserver).onSuccess(result)
                } finally {
                    // The previous resource is disposed in finally, so it is released even if
                    // onSuccess throws.
                    previous?.dispose()
                }
            }
        }
    }
}

private fun hasTransitionName(registered: () -> Collection<*>, entry: Map.Entry<*, *>): Boolean {
    val names = registered()
    val view = entry.value as View
    // Returns true only when the entry's value, which must be a View, has a transitionName present
    // in the collection.
    return names.contains(view.transitionName)
}

private fun completeFuture(future: () -> androidx.work.j_2, error: Throwable?) {
    val target = future()
    when {
        // A null error means success, so the future must already be done or require throws
        // IllegalArgumentException.
        error == null -> require(target.a.isDone)
        error is CancellationException -> target.a.cancel(true)
        else -> target.a.setException(error.cause ?: error)
    }
}

private fun closeStore(store: () -> StoreImpl, error: Throwable?) {
    val holder = store()
    // publish the final state on failure
    error?.let { holder.stateCache.update(FinalState(it)) }
    // close the connection only if it was opened
    if (holder.connectionLazy.isInitialized()) (holder.connectionLazy.value as StoreConnection).close()
}
