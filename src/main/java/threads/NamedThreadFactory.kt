package threads

import java.util.concurrent.ThreadFactory

/**
 * 线程创建.
 *
 * @property name 线程名
 * @property daemon 守护进程
 */
internal class NamedThreadFactory(
    private val name: String,
    private val daemon: Boolean,
) : ThreadFactory {

    /**
     * Every thread gets the same name. Daemon threads do not keep the JVM alive.
     */
    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable, name).also { it.isDaemon = daemon }
}
