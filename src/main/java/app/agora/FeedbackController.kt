/*
 * Gives haptic and sound feedback: vibrate looks up the system vibrator on first use, caches it
 * and plays a one-shot waveform, while stopAll cancels vibration, stops the tracked sound stream
 * and records that sound as stopped in states.
 */
package app.agora

import android.content.Context
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import vibration.VibrationPatterns

class FeedbackController(val context: Context) {
    var vibrator: android.os.Vibrator? = null
    var soundPool: SoundPool? = null
    val states = LinkedHashMap<Int, Boolean>()
    @JvmField var loaded = false
    var soundId = 0
    var streamId = 0

    fun vibrate() {
        if (vibrator == null) {
            // API 31+ exposes the vibrator through VibratorManager
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                manager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        }
        // Copying the mutable property into a local lets the null check smart-cast it.
        val v = vibrator
        if (v != null && v.hasVibrator()) {
            // A repeat index of -1 plays the waveform once without looping.
            v.vibrate(VibrationEffect.createWaveform(VibrationPatterns.WAVEFORM, -1))
        }
    }

    fun stopAll() {
        vibrator?.cancel()
        soundPool?.stop(streamId)
        // The entry is written even when no sound is playing, so it uses the key 0 while soundId
        // is still unset.
        states[soundId] = false
    }
}
