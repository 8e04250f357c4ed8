package com.zallenor.im.push_services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.agora.FeedbackController
import app.agora.LoadCompleteDispatcher
import com.zallenor.im.MainActivity
import com.zallenor.im.R
import images.RotationDispatcher
import java.io.File

/**
 * The incoming-call ring, started by HCMService: action "start" shows the call notification from
 * the push's extras in the foreground, rings and vibrates; action "stop" ends all of it.
 */
class NotificationService : Service() {

    companion object {
        /** The number the app's notifications carry; HCMService counts it up. */
        var badgeCount = 0

        /** True while a call rings: message notifications then take the silent channel. */
        var silenced = false

        const val CHANNEL_ID = "CALL_NOTIFICATION"
        const val NOTIFICATION_ID = 5
    }

    @JvmField
    var soundLoaded = false
    /** The ring while it lasts: its sound pool and the vibration. */
    var feedback: FeedbackController? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "start" -> start(intent)
            "stop" -> {
                stopRing()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        val channel = NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH)
        channel.setSound(null, null) // the ring is this service's own
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
        // Opening it hands the call's extras to the Flutter UI.
        val open = Intent(this, MainActivity::class.java).putExtras(intent)
        val pendingIntent = PendingIntent.getActivity(
            this, NOTIFICATION_ID, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val title = intent.getStringExtra("title") ?: intent.getStringExtra("caller") ?: ""
        val icon = File(filesDir.parentFile, "app_flutter/download/${intent.getStringExtra("icon")}")
        val largeIcon = BitmapFactory.decodeFile(icon.path)
            ?: RotationDispatcher(this, intent.getStringExtra("chat_id")?.toIntOrNull() ?: 0, title, 15).createBitmap()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notificaftion)
            .setContentTitle(title)
            .setContentText(intent.getStringExtra("body"))
            .setSubText(intent.getStringExtra("caller"))
            .setLargeIcon(largeIcon)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        if (feedback != null) return // already ringing
        silenced = true
        val ring = FeedbackController(this)
        feedback = ring
        val pool = SoundPool.Builder().setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()).build()
        ring.soundPool = pool
        pool.setOnLoadCompleteListener(LoadCompleteDispatcher(this, 1))
        ring.soundId = pool.load(this, R.raw.ringtone, 1)
        ring.vibrate()
    }

    /** The ring sound is loaded: it plays, looping, until "stop". */
    fun onSoundLoaded() {
        val ring = feedback ?: return
        ring.streamId = ring.soundPool!!.play(ring.soundId, 1f, 1f, 1, -1, 1f)
        ring.states[ring.soundId] = true
    }

    private fun stopRing() {
        feedback?.stopAll()
        feedback?.soundPool?.release()
        feedback = null
        soundLoaded = false
        silenced = false
    }

    override fun onDestroy() {
        stopRing()
        super.onDestroy()
    }
}
