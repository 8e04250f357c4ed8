/*
 * Splits handleState into hooks: an EndState's value goes to onSpecialState and any other state's
 * value to onPlainState. createResult supplies the returned StepResult.
 */
package app.pipeline

import app.config.StepResult

abstract class StateAwareLink(kind: Int) : AbstractChannelLink(kind) {

    abstract fun onPlainState(value: Any?)

    abstract fun onSpecialState(value: Any?)

    abstract fun createResult(): StepResult

    // Subclasses are only notified of the state's value when export is set
    final override fun handleState(state: CallSession, export: Boolean): StepResult {
        val value = state.value
        if (export) {
            if (state is EndState) {
                onSpecialState(value)
            } else {
                onPlainState(value)
            }
        }
        // createResult is called even when export is false and no hook ran.
        return createResult()
    }
}
