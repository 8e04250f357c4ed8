package camera.handlers

import android.content.SharedPreferences
import android.os.CountDownTimer
import app.dispatch4.CollectionUtils
import app.media2.ErrorMapper
import app.media2.PreferencesProvider
import com.example.im_camera.camera.activities.CameraActivity
import kotlin.jvm.internal.Ref
import result.ResultHelper
import sound.SoundPlayer
import signin.bridge.GoogleSignInReply
import java.util.concurrent.TimeUnit

/**
 * mode 0 drives the photo countdown on a CameraActivity; mode 1 is a one-shot delay that replies
 * to a GoogleSignInReply.
 */
class CaptureCountdownTimer private constructor(
    private val mode: Int,
    private val finishedState: Ref.BooleanRef,
    private val target: Any,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // Only the photo countdown has per-second work.
        if (mode != 0) return
        
        // Rounds up for display: 2400 ms left gives 2 + 1, shown as "3".
        val rawTime = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1
        val secondsText = rawTime.toString()

        val activity = target as CameraActivity
        activity.timerText.setText(secondsText)

        // In mode 0 the flag means sounds are still wanted; it is cleared after the final sound so
        // nothing plays after it.
        val isFinishedFlag = finishedState.element

        if (isFinishedFlag && (PreferencesProvider.of(activity).prefs as SharedPreferences).getBoolean("sound", true)) {
            // Once 2001 ms or less remain, the final-second sound plays instead of the tick.
            if (millisUntilFinished <= 2001L) {
                val player = activity.mediaSoundHelper.value
                (player as SoundPlayer).play(SoundPlayer.COUNTDOWN_LAST, null)
                finishedState.element = false
            } else {
                val player = activity.mediaSoundHelper.value
                (player as SoundPlayer).play(SoundPlayer.COUNTDOWN_TICK, null)
            }
        }
    }

    override fun onFinish() {
        when (mode) {
            0 -> {
                val activity = target as CameraActivity
                // The countdown is cancelled before the photo is taken.
                activity.cancelCountdown()
                activity.cameraController!!.takePhoto()
            }
            else -> {
                val flagElement = finishedState.element
                // The flag makes the reply happen at most once, even if onFinish is reached again.
                if (flagElement) return
                
                finishedState.element = true
                val signInReply = target as GoogleSignInReply
                val truncatedStateNumber = false
                val resultTruncatedState = signInReply.reply
                val resultHelper = ResultHelper.exceptionOrNull(truncatedStateNumber)
                if (resultHelper != null) {
                    val exception = ErrorMapper.wrapError(resultHelper)
                    resultTruncatedState.reply(exception)
                } else {
                    val mappedResult = CollectionUtils.listOf(truncatedStateNumber)
                    resultTruncatedState.reply(mappedResult)
                }
            }
        }
    }

    /**
     * A single 5 s interval, so this one only waits and then replies in onFinish.
     */
    constructor(finishedState: Ref.BooleanRef, reply: GoogleSignInReply) : this(
        mode = 1,
        finishedState = finishedState,
        target = reply,
        millisInFuture = 5000L,
        countDownInterval = 5000L
    )

    /**
     * Ticks every second, so the displayed seconds change once per tick.
     */
    constructor(activity: CameraActivity, finishedState: Ref.BooleanRef, millisInFuture: Long) : this(
        mode = 0,
        finishedState = finishedState,
        target = activity,
        millisInFuture = millisInFuture,
        countDownInterval = 1000L
    )
}
