/*
 * Reacts to CameraX video recording events by updating the recording screen of the activity held
 * by the given CameraController. A Start event switches the activity into recording mode, and each
 * Status event rewrites the elapsed-time label and stops recording once the activity's limit is
 * reached. A Finalize event can play a stop sound, restores the controls and then either shows an
 * error toast or hands the output URI back through the activity. The event is stored on the
 * controller as its last record event before any of this runs.
 */
package app.window

import android.view.View
import android.widget.Toast
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import app.camera.ui.CameraController
import helpers.ViewStateHelper
import media.SoundPlayer
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Kind 2 treats target as CameraController and the event as VideoRecordEvent.
 */
internal class EventConsumer(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : Consumer<Any?> {
    override fun accept(event: Any?) {
        // The when over kind has only an else branch, so every instance handles video events
        // whatever its kind is.
        when (kind) {
            else -> {
                target as CameraController
                event as VideoRecordEvent
                target.lastRecordEvent = event
                val activity = target.activity
                when (event) {
                    is VideoRecordEvent.Start -> {
                        activity.enterRecordingUiMode()
                    }
                    is VideoRecordEvent.Status -> {
                        // Converting to seconds truncates, so 59.9 seconds of recorded time counts
                        // as 59.
                        TimeUnit.NANOSECONDS.toSeconds(event.recordingStats.recordedDurationNanos).toInt().let { recordingTime: Int ->

                            // update timer
                            activity.videoRecCurrTimer.text = StringBuilder(8).run {
                                // For 3725 seconds, h is 1, m is 2 and s is 5, giving "01:02:05".
                                // Under an hour the hour field is the literal "00:", and 100 hours
                                // or more prints three hour digits.
                                val h = recordingTime / 3600
                                val m = recordingTime % 3600 / 60
                                val s = recordingTime % 60
                                if (recordingTime >= 3600) append(String.format(Locale.getDefault(), "%02d", h)).append(":")
                                else append("00:")
                                append(String.format(Locale.getDefault(), "%02d", m)).append(":")
                                append(String.format(Locale.getDefault(), "%02d", s))
                                toString()
                            }

                            // auto stop recording
                            if (recordingTime >= activity.maxRecordingSeconds) activity.cameraController?.stopRecording()
                        }
                    }
                    is VideoRecordEvent.Finalize -> {
                        // play sound at the end of recording
                        if (target.preferences.prefs.getBoolean("sound", true) && !target.isMuted()) (target.mediaSound.payload as SoundPlayer).play(SoundPlayer.stopRecording, null)

                        // show the scroll bar, enable the camera toggle and close icon again
                        activity.horizontalScroll.visibility = View.VISIBLE
                        ViewStateHelper.enable(activity.toggleCamera)
                        ViewStateHelper.enable(activity.iconClose)
                        // Clearing the selected state returns the shutter to its idle look after
                        // the stop.
                        activity.shutter.isSelected = false

                        // hasError alone can still carry ERROR_NONE, so the code checks the code
                        // again before showing a toast.
                        if (event.hasError()) {
                            val error = event.error
                            if (error != VideoRecordEvent.Finalize.ERROR_NONE) {
                                // Insufficient storage gets its own toast text, and every other
                                // error code gets the other one.
                                if (error != VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE) {
                                    Toast.makeText(activity, 2131886541, Toast.LENGTH_LONG).show()
                                } else {
                                    Toast.makeText(activity, 2131886538, Toast.LENGTH_LONG).show()
                                }
                            }
                        } else {
                            // Only a recording that ended without error passes its output URI to
                            // the activity.
                            val uri = event.outputResults.outputUri
                            activity.returnResult(uri)
                        }
                    }
                }
            }
        }
    }
}
