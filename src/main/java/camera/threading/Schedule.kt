package camera.threading

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private val executor: ExecutorService = Executors.newSingleThreadExecutor()

/**
 * Runs the block on the camera screen's background thread, one block after another.
 */
fun schedule(block: () -> Unit) {
    executor.execute(block)
}
