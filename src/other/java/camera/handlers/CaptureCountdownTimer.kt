/*
 * Runs a one-shot five-second timer that answers a GoogleSignInReply when it finishes. The only
 * constructor sets mode 1 and an interval equal to the whole duration, so the work happens in
 * onFinish. The shared finishedState flag makes the reply go out at most once across everything
 * holding the same flag.
 */
package camera.handlers

import android.os.CountDownTimer
import app.dispatch4.CollectionUtils
import app.media2.ErrorMapper
import kotlin.jvm.internal.Ref
import result.ResultHelper
import signin.bridge.GoogleSignInReply

/**
 * mode 1 is a one-shot delay that replies to a GoogleSignInReply.
 */
class CaptureCountdownTimer private constructor(
    private val mode: Int,
    private val finishedState: Ref.BooleanRef,
    private val target: Any,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onFinish() {
        when (mode) {
            else -> {
                // If the flag is already set, a reply has been sent, so nothing happens. Otherwise
                // the flag is set before replying.
                if (finishedState.element) return
                
                finishedState.element = true
                val signInReply = target as GoogleSignInReply
                val result = false
                val reply = signInReply.reply
                // If ResultHelper yields an error, ErrorMapper wraps it and the reply carries it.
                // Otherwise the reply carries the result wrapped in a list by CollectionUtils.
                val error = ResultHelper.exceptionOrNull(result)
                if (error != null) {
                    val exception = ErrorMapper.wrapError(error)
                    reply.reply(exception)
                } else {
                    val mappedResult = CollectionUtils.listOf(result)
                    reply.reply(mappedResult)
                }
            }
        }
    }

    constructor(finishedState: Ref.BooleanRef, reply: GoogleSignInReply) : this(
        mode = 1,
        finishedState = finishedState,
        target = reply,
        millisInFuture = 5000L,
        countDownInterval = 5000L
    )

}
