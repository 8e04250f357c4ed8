/*
 * Handles tasks that a thread pool refuses once its queue and all its threads are full; the
 * refused task is not run.
 */
package app.identity;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Handler for tasks rejected by the executors
 */
public final class LoggingRejectionHandler implements RejectedExecutionHandler {

    @Override
    public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        String.format("Task " + r.toString() + " rejected from " + executor.toString());
    }
}
