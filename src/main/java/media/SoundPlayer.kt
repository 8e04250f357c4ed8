package media

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import app.agora.LoadCompleteDispatcher
import com.example.im_camera.R

/**
 * The camera screen's sounds (res/raw), loaded into a SoundPool; a play asked for before the load
 * ends runs when LoadCompleteDispatcher reports it loaded.
 */
class SoundPlayer(private val context: Context) {

    @JvmField
    val entries = ArrayList<PacketCategory>()

    var soundPool: SoundPool? = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
        .apply { setOnLoadCompleteListener(LoadCompleteDispatcher(this@SoundPlayer, 2)) }

    val handler = Handler(Looper.getMainLooper())
    var playbackTask: Runnable? = null
    var mediaPlayer: MediaPlayer? = null

    private fun entryFor(sound: Int): PacketCategory = synchronized(entries) {
        entries.firstOrNull { it.sound == sound } ?: PacketCategory(sound).also { entries.add(it) }
    }

    fun load(sound: Int) {
        val entry = entryFor(sound)
        synchronized(entry) {
            if (entry.state == 0) {
                entry.state = 1
                entry.soundId = soundPool?.load(context, sound, 1) ?: 0
            }
        }
    }

    /**
     * Plays the sound now when loaded, else once its load ends.
     */
    fun play(sound: Int, unused: Any?) {
        val entry = entryFor(sound)
        synchronized(entry) {
            when (entry.state) {
                0 -> {
                    entry.state = 2
                    entry.soundId = soundPool?.load(context, sound, 1) ?: 0
                }
                1 -> entry.state = 2
                3 -> play(entry)
            }
        }
    }

    fun play(entry: PacketCategory) {
        entry.streamId = soundPool?.play(entry.soundId, 1f, 1f, 0, 0, 1f) ?: 0
    }

    companion object {
        @JvmField val countdown = R.raw.countdown
        @JvmField val startRecording = R.raw.start_recording
        @JvmField val shutter = R.raw.shutter
        @JvmField val stopRecording = R.raw.stop_recording
        @JvmField val timerSound = R.raw.timer
    }
}
