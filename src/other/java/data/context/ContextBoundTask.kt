package data.context

import android.content.Context
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

import platform.PlatformDelegate

import tasks.BaseTask

import handlers.HandlerCallback

class ContextBoundTask(val context: Context) : BaseTask() {

    /**
     * These must be assigned before first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var delegate: PlatformDelegate
    lateinit var executor: Executor
    lateinit var cancellationSignal: CancellationSignal

    // The callback is set up with a handler on the main looper
    val handlerCallback: HandlerCallback = HandlerCallback(
        this,
        Handler(Looper.getMainLooper()),
        2
    )
}
