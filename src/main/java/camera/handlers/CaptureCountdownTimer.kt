/*
 * Counts down to a photo on CameraActivity, showing the remaining seconds on each tick and
 * capturing when it finishes. The public constructor fixes mode 0 and a one-second interval, and
 * both callbacks ignore other modes. The shared finishedState flag gates the sounds. While the
 * flag is true and the "sound" preference is on (default true), each tick plays the countdown
 * sound. The first tick at or under 2001 ms plays the timer sound instead and clears the flag,
 * which silences every later tick.
 */
package camera.handlers

import android.os.CountDownTimer
import app.media2.PreferencesProvider
import com.example.im_camera.camera.activities.CameraActivity
import kotlin.jvm.internal.Ref
import media.SoundPlayer
import java.util.concurrent.TimeUnit

/**
 * mode 0 drives the photo countdown on a CameraActivity.
 */
class CaptureCountdownTimer private constructor(
    private val mode: Int,
    private val finishedState: Ref.BooleanRef,
    private val target: Any,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        if (mode != 0) return
        
        // toSeconds truncates, so adding 1 rounds up the display. For example, 2500 ms gives 2 + 1
        // = "3", and 999 ms gives 0 + 1 = "1".
        val rawTime = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1
        val secondsText = rawTime.toString()

        val activity = target as CameraActivity
        activity.timerText.setText(secondsText)

        if (finishedState.element && PreferencesProvider.get(activity).prefs.getBoolean("sound", true)) {
            if (millisUntilFinished <= 2001L) {
                (activity.mediaSoundHelper.payload as SoundPlayer).play(SoundPlayer.timerSound, null)
                finishedState.element = false
            } else {
                (activity.mediaSoundHelper.payload as SoundPlayer).play(SoundPlayer.countdown, null)
            }
        }
    }

    override fun onFinish() {
        when (mode) {
            0 -> {
                val activity = target as CameraActivity
                // The activity's countdown is cancelled before the photo is taken. `!!` throws if
                // no controller is set.
                activity.cancelCountdown()
                activity.cameraController!!.capturePhoto()
            }
        }
    }

    constructor(activity: CameraActivity, finishedState: Ref.BooleanRef, millisInFuture: Long) : this(
        mode = 0,
        finishedState = finishedState,
        target = activity,
        millisInFuture = millisInFuture,
        countDownInterval = 1000L
    )
}
