/*
 * Bundles four unrelated deferred jobs behind one Callable, picked by kind and run with three
 * captured values. Kind 0 starts a retrying transaction on the client's async queue and returns
 * its task at once. Kind 1 reads two work-database results for a string, and kind 2 runs a
 * transaction stream handler with a wrapped transaction. Any other kind submits a wrapped callable
 * to a thread pool.
 */
package app.codec;

import androidx.work.impl.WorkDatabase;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.t0_2;
import com.google.firebase.firestore.u0_2;

import app.async.ExecutorProvider;
import app.async.ExponentialBackoffRetry;
import app.async.RetryStrategy;
import app.dispatch.StateRunnable;
import app.executor.ThreadPoolHolder;
import app.executor.WrappedTask;
import app.listeners.AggregationCompleteListener;
import app.menu.ExecutionToken;
import app.remote.RemoteStore;
import app.work.WorkDatabaseHolder;

import io.flutter.plugins.firebase.firestore.streamhandler.TransactionStreamHandler;

import java.util.ArrayList;
import java.util.concurrent.Callable;

// Runs one of several deferred calls, selected by kind, with three captured values.
public final class TransactionCallable implements Callable {

    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Kind is the last argument here, unlike the two-value callable, so argument order differs
     * between the two.
     */
    public TransactionCallable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                FirestoreClient firestoreClient = (FirestoreClient) first;
                u0_2 transactionOptions = (u0_2) second;
                AggregationCompleteListener aggregationCompleteListener = (AggregationCompleteListener) third;

                FirestoreComponents components = (FirestoreComponents) firestoreClient.components;
                ExecutorProvider executorProvider =
                        (ExecutorProvider) firestoreClient.asyncQueue;
                RemoteStore remoteStore = components.remoteStore;

                // The state holds what each attempt needs: completion source, queue, remote store,
                // update function and attempt budget.
                RetryTransactionState retryTransactionState = new RetryTransactionState();
                TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                retryTransactionState.taskSource = taskCompletionSource;
                retryTransactionState.asyncQueue = executorProvider;
                retryTransactionState.remoteStore = remoteStore;
                retryTransactionState.updateFunction = aggregationCompleteListener;
                retryTransactionState.attemptsRemaining = transactionOptions.a;
                RetryStrategy retryStrategy = RetryStrategy.RETRY_TRANSACTION;
                ExponentialBackoffRetry backoffRetry =
                        new ExponentialBackoffRetry(executorProvider, retryStrategy, 1000L, 60000L);
                retryTransactionState.backoff = backoffRetry;
                // Cut by one before the first run, so the budget counts attempts left after this
                // one: an option value of 5 leaves 4.
                retryTransactionState.attemptsRemaining--;
                StateRunnable stateRunnable = new StateRunnable(retryTransactionState, 2);
                // The first attempt is scheduled through the backoff rather than run inline, so
                // the task is returned before any attempt finishes.
                backoffRetry.backoffAndRun(stateRunnable);
                return taskCompletionSource.getTask();
            }
            case 1: {
                WorkDatabaseHolder workDatabaseHolder = (WorkDatabaseHolder) first;
                ArrayList arrayList = (ArrayList) second;
                String str = (String) third;
                WorkDatabase workDatabase = workDatabaseHolder.workDatabase;
                // Appends K's results into the caller's list, then returns a separate lookup from
                // t() for the same string.
                arrayList.addAll(workDatabase.u().K(str));
                return workDatabase.t().h(str);
            }
            case 2: {
                FirebaseFirestore firebaseFirestore = (FirebaseFirestore) first;
                io.flutter.plugins.firebase.firestore.streamhandler.b_2 valueHolder =
                        (io.flutter.plugins.firebase.firestore.streamhandler.b_2) second;
                TransactionEventSink transactionEventSink = (TransactionEventSink) third;
                // Sink and Firestore instance are wrapped into one transaction object passed with
                // the holder's values a and b.
                t0_2 wrappedTransaction =
                        new t0_2(transactionEventSink, firebaseFirestore);
                return TransactionStreamHandler.c(
                        valueHolder.a, valueHolder.b, wrappedTransaction);
            }
            default: {
                ThreadPoolHolder threadPoolHolder = (ThreadPoolHolder) first;
                Callable callable = (Callable) second;
                ExecutionToken token = (ExecutionToken) third;
                // The return value is whatever the executor's submit gives back, not the
                // callable's own result.
                return threadPoolHolder.executor.submit(new WrappedTask(1, callable, token));
            }
        }
    }
}
