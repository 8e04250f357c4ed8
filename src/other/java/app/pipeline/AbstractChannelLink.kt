/*
 * Keeps the StepMode passed to setNext and returns it from both next() and getChannel(); kind does
 * not change what is stored.
 */
package app.pipeline

abstract class AbstractChannelLink(val kind: Int) : PipelineStep {
    /**
     * Because this is lateinit, reading it before setNext throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var next: StepMode

    override fun setNext(mode: StepMode) {
        if (kind == 0) {
            next = mode
        } else {
            next = mode
        }
    }

    fun next(): StepMode = next

    override fun getChannel(): StepMode = next

    override fun release() {
    }

    private fun discard() {
    }

    private fun reset() {
    }
}
